/*
 * Shows each string of an array as a select_dialog_item row and gives the row at the chosen
 * position a highlight background. The selected position is fixed when the adapter is built, so a
 * different selection needs a new adapter.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvinor.cloud.R;

/**
 * Adapter class that takes an array of Strings and highlights the selected one.
 */
public class SelectDialogAdapter extends ArrayAdapter<String> {
    private final LayoutInflater inflater;
    private final String[] values;
    /**
     * A value outside the array's range, such as -1, highlights no row.
     */
    private final int selectedPosition;

    public SelectDialogAdapter(Context context, String[] values, int selectedPosition) {
        super(context, R.layout.select_dialog_item, values);
        this.values = values;
        this.inflater = LayoutInflater.from(context);
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null)
            convertView = inflater.inflate(R.layout.select_dialog_item, parent, false);

        if (values != null) {
            // Looked up on every bind, because this adapter keeps no view holder.
            TextView label = (TextView) convertView.findViewById(R.id.name);
            label.setText(values[position]);
            if (position == selectedPosition) {
                label.setBackgroundColor(Color.parseColor("#eee1e8"));
            } else {
                // Reset explicitly, because a recycled row may still carry the highlight from the
                // selected position.
                label.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            return null;
        }

        return convertView;
    }

}
