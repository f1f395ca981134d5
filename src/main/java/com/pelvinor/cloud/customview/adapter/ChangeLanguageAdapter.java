/*
 * Binds each Session in the list to a change_language_listitem row, showing the value from
 * getRefreshToken as the label and a check mark only on sessions whose isLoggedIn is true. Rows
 * are reused through a ViewHolder kept in the view's tag, so each bind has to set every field it
 * changes.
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
import com.pelvinor.cloud.beacon.Session;

import java.util.ArrayList;

/**
 * Adapter class that takes a list of Session objects and displays them with a check mark on the active one.
 */
public class ChangeLanguageAdapter extends ArrayAdapter<Session> {
    private final LayoutInflater inflater;
    private final ArrayList<Session> items;

    public ChangeLanguageAdapter(Context context, ArrayList<Session> items) {
        super(context, R.layout.change_language_listitem, items);
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no recycled row, so a new one is inflated and its
        // child views are looked up once and cached in the holder.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.change_language_listitem, null);

            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.name);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.checked);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Tags the label with its current position on every bind, so a recycled row never keeps
        // the position of the row it showed before.
        holder.label.setTag(position);

        Session item = items.get(position);
        if (item != null) {

            holder.label.setText(item.getRefreshToken());
            // Both branches set the visibility because a recycled row may still show the check
            // mark of the session it displayed earlier.
            if(item.isLoggedIn()) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    static class ViewHolder
    {
        TextView label;
        ImageView checkIcon;
    }
}
