/*
 * Binds Profile items to square grid cells built from playlist_details_listitem. When upload
 * options are on, positions 0, 1 and 2 become the camera, gallery and FAQ tiles with captions,
 * whatever Profile is stored there, and every later position shows a media thumbnail; when they
 * are off, every position shows a thumbnail. The cell size is worked out once in the constructor
 * from DialogHelper's screen width. Which delete overlays appear depends on the static edit-mode
 * flag in DeviceListFragment2 and on each Profile's selected state.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.view.DeviceListFragment2;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Adapter class that takes a list of Profile objects and displays them as square cells,
 * optionally preceded by the camera, gallery and FAQ upload options.
 */
public class MediaUploadAdapter extends ArrayAdapter<Profile> {
    private final LayoutInflater inflater;
    /**
     * Built once per adapter, so a screen width that changes after construction is not picked up.
     */
    private final RelativeLayout.LayoutParams itemLayoutParams;
    private final ArrayList<Profile> items;
    private final boolean showUploadOptions;
    private final Context context;

    public MediaUploadAdapter(Context context, ArrayList<Profile> items, boolean showUploadOptions) {
        super(context, R.layout.playlist_details_listitem, items);
        this.items = items;
        this.showUploadOptions = showUploadOptions;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Each side is a third of the screen width minus 10 dp, so three cells fit across. For
        // example, with screenWidth 1080 and dpToPx(10) returning 30, a cell is 330 by 330 pixels.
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
            holder.image = convertView.findViewById(R.id.image);
            holder.name = convertView.findViewById(R.id.name);
            holder.deleteIcon = convertView.findViewById(R.id.delete_icon);
            holder.deleteBg = convertView.findViewById(R.id.delete_bg);
            // The params are applied only when a cell is first inflated; recycled cells keep the
            // ones they already have.
            holder.deleteBg.setLayoutParams(itemLayoutParams);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions at or beyond the list size skip all binding.
        if(position < items.size()){
            Profile item = items.get(position);
            if (item != null) {
                // The null check above runs first, so an option tile still needs a non-null
                // Profile at its position; if that Profile is null, the tile is left unbound.
                if (showUploadOptions) {
                    switch (position) {
                        case 0:
                            Glide.with(context).load(R.drawable.upload_camera).into(holder.image);
                            // The transparent background replaces the white one a thumbnail sets,
                            // because cells are recycled between tiles and thumbnails.
                            holder.image.setBackgroundColor(Color.TRANSPARENT);
                            holder.name.setVisibility(View.VISIBLE);
                            holder.name.setText(R.string.media_camera);
                            break;
                        case 1:
                            Glide.with(context).load(R.drawable.upload_album).into(holder.image);
                            holder.image.setBackgroundColor(Color.TRANSPARENT);
                            holder.name.setVisibility(View.VISIBLE);
                            holder.name.setText(R.string.media_gallery);
                            break;
                        case 2:
                            Glide.with(context).load(R.drawable.upload_faq).into(holder.image);
                            holder.image.setBackgroundColor(Color.TRANSPARENT);
                            holder.name.setVisibility(View.VISIBLE);
                            holder.name.setText(R.string.media_faq);
                            break;
                        // Builds the URL from prefix plus drag only when both are non-null, and
                        // otherwise loads the source value. The white background and hidden
                        // caption undo what an option tile set on a recycled cell.
                        default:
                            holder.image.setBackgroundColor(Color.WHITE);
                            Glide
                                    .with(context)
                                    .load(item.getPrefix() != null && item.getDrag() != null ?
                                            item.getPrefix() + item.getDrag() : item.getSource())
                                    .into(holder.image);
                            holder.name.setVisibility(View.GONE);
                            break;

                    }
                } else {
                    holder.image.setBackgroundColor(Color.WHITE);
                    Glide
                            .with(context)
                            .load(item.getPrefix() != null && item.getDrag() != null ?
                                    item.getPrefix() + item.getDrag() : item.getSource())
                            .into(holder.image);
                    holder.name.setVisibility(View.GONE);
                }
            }

            // The delete background appears only in edit mode and only from position 3 on, and
            // this rule applies whether or not upload options are on. The static flag is read at
            // bind time, so toggling it shows only on cells bound after the change.
            holder.deleteBg.setVisibility((DeviceListFragment2.isEditMode && position > 2) ? View.VISIBLE : View.GONE);
            // Each cell's delete icon follows its own Profile's selected state.
            holder.deleteIcon.setVisibility(item != null && item.isSelected() ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    static class ViewHolder
    {
        TextView name;
        ImageView image;
        ImageView deleteIcon;
        RelativeLayout deleteBg;
    }
}
