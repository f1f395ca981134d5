/*
 * Shows `MenuEntry` items as rows holding an icon and a title, reusing row views through a holder.
 * The adapter keeps its own reference to the list it hands to ArrayAdapter, so getCount, getItem
 * and getView all read that same list. getCount returns 0 if reading the size throws, and getItem
 * returns null past the end.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.beacon.MenuEntry;

import java.util.ArrayList;

public class CropSelectorAdapter extends ArrayAdapter<MenuEntry> {

    private final ArrayList<MenuEntry> items;
    private final LayoutInflater inflater;

    public CropSelectorAdapter(Context context, ArrayList<MenuEntry> items) {
        super(context, R.layout.crop_selector, items);
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        int count = 0;
        try {
            // A null list makes size() throw; the catch turns that into a count of 0.
            count = items.size();
        } catch (Exception e) {
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        CropViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.crop_selector, parent, false);
            holder = new CropViewHolder();
            holder.iconView = view.findViewById(R.id.iv_icon);
            holder.nameView = view.findViewById(R.id.tv_name);
            view.setTag(holder);
        } else {
            holder = (CropViewHolder) view.getTag();
        }

        MenuEntry entry = items.get(position);
        // The icon is only set when present, so a recycled row whose entry has no icon keeps the
        // previous row's image.
        if (entry != null && entry.icon != null)
            holder.iconView.setImageDrawable(entry.icon);

        // A null entry shows an empty title instead of failing.
        holder.nameView.setText(entry != null ? entry.title : "");

        return view;
    }

    @Override
    public MenuEntry getItem(int position) {
        // Positions past the end return null; a negative position is not guarded.
        if (items != null && items.size() > position)
            return items.get(position);
        return null;
    }

    class CropViewHolder {
        ImageView iconView;
        TextView nameView;
    }
}
