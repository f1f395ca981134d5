/*
 * Binds each MapMarker to a location_listitem row with the marker's name and, only when its count
 * is positive, the count as text. Rows are recycled through a ViewHolder stored in the tag, so the
 * count view's visibility is reset on every bind.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.beacon.MapMarker;

import java.util.ArrayList;

public class LocationAdapter extends ArrayAdapter<MapMarker> {
    private final LayoutInflater inflater;
    private final ArrayList<MapMarker> items;

    public LocationAdapter(Context context, ArrayList<MapMarker> items) {
        super(context, R.layout.location_listitem, items);
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.location_listitem, parent, false);

            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.name);
            holder.countView = convertView.findViewById(R.id.num);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both views are tagged with the current position on each bind, so a recycled row carries
        // its new position.
        holder.nameView.setTag(position);
        holder.countView.setTag(position);

        MapMarker item = items.get(position);
        if (item != null) {
            holder.nameView.setText(item.getName());

            // A count of 0 or less hides the count view; a count of 3 shows "3". Adding an empty
            // string turns the int into text, because setText(int) would read the number as a
            // resource id.
            if(item.getCount() > 0) {
                holder.countView.setVisibility(View.VISIBLE);
                holder.countView.setText(item.getCount() + "");
            } else {
                holder.countView.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    static class ViewHolder
    {
        TextView nameView;
        TextView countView;
    }
}
