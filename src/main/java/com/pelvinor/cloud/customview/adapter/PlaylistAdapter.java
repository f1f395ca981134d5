/*
 * Binds each ProfileGroup to a playlist_listitem row with its name and first thumbnail, and
 * switches the row between browse and edit looks based on the static editMode flag in
 * PlaylistFragment. In edit mode the arrow is hidden and the delete background is shown, while the
 * delete icon follows the group's selected state. getCount and getItem read the list directly and
 * cope with a null list or a position out of range.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.beacon.ProfileGroup;
import com.pelvinor.cloud.view.PlaylistFragment;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<ProfileGroup> {

    private final LayoutInflater inflater;
    private final ArrayList<ProfileGroup> items;
    private final Context context;

    public PlaylistAdapter(Context context, ArrayList<ProfileGroup> items) {
        super(context, R.layout.playlist_listitem, items);
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.playlist_listitem, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            holder.deleteBg = (LinearLayout) convertView.findViewById(R.id.del_bg);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions past the end of the list skip binding.
        if(position < items.size()){
            ProfileGroup item = items.get(position);
            if (item != null) {
                holder.name.setText(item.getName());
                Glide.with(context).load(item.getFirstThumb()).into(holder.image);
            }
            // Set outside the null check, so a null group still clears a selection mark left on a
            // recycled row.
            holder.deleteIcon.setVisibility(item != null && item.isSelected() ? View.VISIBLE : View.GONE);

            // Read on every bind, so a row changes its look only when it is bound again.
            if(PlaylistFragment.editMode) {
                holder.arrow.setVisibility(View.GONE);
                holder.deleteBg.setVisibility(View.VISIBLE);
            }
            else {
                holder.arrow.setVisibility(View.VISIBLE);
                holder.deleteBg.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public ProfileGroup getItem(int position) {
        // Returns null for a null list or a position past the end, instead of an index exception.
        if(items != null && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    static class ViewHolder
    {
        TextView name;
        ImageView image;
        ImageView deleteIcon;
        ImageView arrow;
        LinearLayout deleteBg;
    }
}
