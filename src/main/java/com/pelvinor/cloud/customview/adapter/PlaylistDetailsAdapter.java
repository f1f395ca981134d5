/*
 * Binds each Profile to a square cell showing its media thumbnail, with a delete background in
 * edit mode and a delete icon on selected items. The cell size is worked out once in the
 * constructor from DialogHelper's screen width. Edit mode comes from a static flag in
 * PlaylistDetailsFragment that is read at bind time.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.view.PlaylistDetailsFragment;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PlaylistDetailsAdapter extends ArrayAdapter<Profile> {

    private final LayoutInflater inflater;
    private final ArrayList<Profile> items;
    private final Context context;
    private final RelativeLayout.LayoutParams itemLayoutParams;

    public PlaylistDetailsAdapter(Context context, ArrayList<Profile> items) {
        super(context, R.layout.playlist_details_listitem, items);
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // Each side is a third of the screen width minus 10 dp; with screenWidth 1080 and
        // dpToPx(10) returning 30, a cell is 330 by 330 pixels.
        itemLayoutParams = new RelativeLayout.LayoutParams((DialogHelper.screenWidth / 3) - DialogHelper.dpToPx(10), (DialogHelper.screenWidth / 3) - DialogHelper.dpToPx(10));
        itemLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.playlist_details_listitem, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon);
            holder.deleteBg = (RelativeLayout) convertView.findViewById(R.id.delete_bg);
            // Applied only when a cell is first inflated; recycled cells keep these params.
            holder.deleteBg.setLayoutParams(itemLayoutParams);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        Profile item = items.get(position);
        if (item != null) {
            // Loads prefix plus drag when both are present, and otherwise the source value.
            Glide.with(context).load(item.getPrefix() != null && item.getDrag() != null ? item.getPrefix() + item.getDrag() : item.getSource()).into(holder.image);
        }
        // Unlike the upload grid, every position gets the delete background in edit mode.
        holder.deleteBg.setVisibility(PlaylistDetailsFragment.isEditMode ? View.VISIBLE : View.GONE);
        // The delete icon follows the Profile's selected state, and a null Profile hides it.
        holder.deleteIcon.setVisibility(item != null && item.isSelected() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    private class ViewHolder
    {
        ImageView image;
        ImageView deleteIcon;
        RelativeLayout deleteBg;
    }
}
