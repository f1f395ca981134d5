/*
 * Keeps a full list of report image items and a filtered copy of it, and draws rows from the
 * filtered copy with a thumbnail, a description and a creation time. setItems, setFilter and
 * clearFilter all go through applyFilter, which rebuilds the filtered list from the full one and
 * notifies the list, so items and filter can be set in either order. Thumbnail and text sizes are
 * worked out once, from the screen height, in the constructor.
 */
package com.pelvinor.cloud.customview.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.model.MediaResponse;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class that takes a list of report image items and displays those whose description matches the filter.
 */
public class OperationReportAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * The unfiltered source list; only setItems replaces it.
     */
    private List<MediaResponse.ImageItem> allItems;
    /**
     * The list that getCount, getItem and getView read; applyFilter rebuilds it from allItems each
     * time.
     */
    private List<MediaResponse.ImageItem> filteredItems;
    private String filter;
    private int thumbSize;
    private float textSize;

    public OperationReportAdapter(Context context) {
        // When the context is not an Activity, no display is read and thumbSize and textSize stay
        // at their default of 0.
        if(context instanceof Activity) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // A screen 2000 pixels tall gives 500-pixel thumbnails and a text size of about 22.7
            // (500 / 22f), which setTextSize reads as scaled pixels.
            thumbSize = size.y/4;
            textSize = thumbSize/22f;
        }

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.allItems = new ArrayList<>();
        this.filteredItems = new ArrayList<>();
        this.filter = "";
    }

    public void setItems(List<MediaResponse.ImageItem> items) {
        allItems.clear();
        // Copies the caller's list, so later changes to that list have no effect until setItems is
        // called again.
        allItems = new ArrayList<>(items);
        applyFilter();
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_operation_report, parent, false);

            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.report_iv);
            ViewGroup.LayoutParams params = holder.image.getLayoutParams();
            // Writes the square size straight into the image's existing layout params when the row
            // is first inflated.
            params.width = params.height = thumbSize;
            holder.description = convertView.findViewById(R.id.desc_tv);
            holder.description.setTextSize(textSize);
            holder.description.setTextColor(ContextCompat.getColor(context, R.color.cyphy_purple));
            holder.timeCreated = convertView.findViewById(R.id.time_created_tv);
            holder.timeCreated.setTextSize(textSize);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem returns null past the end of the filtered list, and this branch then hides all
        // three views instead of throwing.
        MediaResponse.ImageItem item = getItem(position);
        if (item != null) {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(context).load(item.prefix + item.image).into(holder.image);
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(item.description);
            holder.timeCreated.setVisibility(View.VISIBLE);
            holder.timeCreated.setText("Created at: " + item.createdDate);
        } else {
            holder.image.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);
            holder.timeCreated.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public MediaResponse.ImageItem getItem(int position) {
        return filteredItems.size() > position ? filteredItems.get(position) : null;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        applyFilter();
    }

    public void clearFilter() {
        this.filter = "";
        applyFilter();
    }

    private void applyFilter() {
        filteredItems.clear();
        // A null or empty filter keeps every item. Otherwise the match is a case-sensitive
        // substring test on the description, so "Pump" matches "Pump check" but not "pump check".
        if (filter != null && filter.length() > 0) {
            for (MediaResponse.ImageItem item : allItems) {
                if (item.description.contains(filter)) {
                    filteredItems.add(item);
                }
            }
        } else {
            filteredItems = new ArrayList<>(allItems);
        }

        // The list only queries getCount and getView again after this notification, so without it
        // the filtered rows would not appear.
        notifyDataSetChanged();
    }

    static class ViewHolder
    {
        ImageView image;
        TextView description;
        TextView timeCreated;
    }
}
