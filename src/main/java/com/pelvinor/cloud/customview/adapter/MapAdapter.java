/*
 * Binds each MenuAction to a choose_maps_item row. Glide loads the action's iconRes into the icon,
 * and the label is set as text in one of two colors depending on whether the action is enabled.
 * Rows are reused through a ViewHolder kept in the view's tag.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.beacon.MenuAction;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class MapAdapter extends ArrayAdapter<MenuAction> {

    private final LayoutInflater inflater;
    private final ArrayList<MenuAction> items;
    private final Context context;

    public MapAdapter(Context context, ArrayList<MenuAction> items) {
        super(context, R.layout.crop_selector, items);
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.choose_maps_item, parent, false);

            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.iv_icon);
            holder.label = convertView.findViewById(R.id.tv_name);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        MenuAction item = items.get(position);

        // Runs even when the item is null and passes a null model, so the recycled icon gets a new
        // request instead of being skipped; the label below is likewise set to empty text.
        Glide.with(context).load(item != null ? item.iconRes : null).into(holder.icon);
        holder.label.setText(item != null ? item.label : "");
        // Enabled actions get the fixed hex color; disabled or null items are gray.
        holder.label.setTextColor(item != null && item.enabled ? Color.parseColor("#9d1f60") : Color.GRAY);

        return convertView;
    }

    static class ViewHolder
    {
        TextView label;
        ImageView icon;
    }
}
