/*
 * Shows `DetailedEntry` names as list rows, with an arrow or a delete marker depending on
 * selection and on the mode set in EventListFragment. Each bind tags the name, delete icon, arrow
 * and background views with the row position, so click handlers can find the entry. Rows past the
 * end of the list are returned without rebinding.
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
import com.pelvinor.cloud.beacon.DetailedEntry;
import com.pelvinor.cloud.view.EventListFragment;

import java.util.ArrayList;

public class EventListAdapter extends ArrayAdapter<DetailedEntry> {

    private final ArrayList<DetailedEntry> events;
    private final LayoutInflater inflater;

    public EventListAdapter(Context context, ArrayList<DetailedEntry> events) {
        super(context, R.layout.event_listitem, events);
        this.events = events;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        EventViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.event_listitem, parent, false);
            holder = new EventViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.deleteIconView = (ImageView) view.findViewById(R.id.delete_icon);
            holder.arrowView = (ImageView) view.findViewById(R.id.arrow);
            holder.deleteBgView = (LinearLayout) view.findViewById(R.id.del_bg);
            view.setTag(holder);
        } else {
            holder = (EventViewHolder) view.getTag();
        }

        // A position past the end returns the view unchanged, possibly still showing a recycled
        // row's content.
        if (position < events.size()) {
            // Each bind refreshes the position tags, since a recycled view may carry an older
            // position.
            holder.nameView.setTag(Integer.valueOf(position));
            holder.deleteIconView.setTag(Integer.valueOf(position));
            holder.arrowView.setTag(Integer.valueOf(position));
            holder.deleteBgView.setTag(Integer.valueOf(position));

            DetailedEntry entry = events.get(position);
            if (entry != null)
                holder.nameView.setText(entry.getName());

            // Selection decides whether the delete icon shows.
            if (entry != null && entry.isSelected()) {
                holder.deleteIconView.setVisibility(View.VISIBLE);
                holder.deleteBgView.setVisibility(View.GONE);
            } else {
                holder.deleteIconView.setVisibility(View.GONE);
                holder.deleteBgView.setVisibility(View.VISIBLE);
            }

            // This check runs after the selection check, so the mode has the final say over the
            // delete background. In multi-select mode the arrow is hidden and the background
            // shows; otherwise the arrow shows and the background is hidden.
            if (EventListFragment.multiSelectMode) {
                holder.arrowView.setVisibility(View.GONE);
                holder.deleteBgView.setVisibility(View.VISIBLE);
            } else {
                holder.arrowView.setVisibility(View.VISIBLE);
                holder.deleteBgView.setVisibility(View.GONE);
            }

        }
        return view;
    }

    static class EventViewHolder {
        TextView nameView;
        ImageView deleteIconView;
        ImageView arrowView;
        LinearLayout deleteBgView;
    }
}
