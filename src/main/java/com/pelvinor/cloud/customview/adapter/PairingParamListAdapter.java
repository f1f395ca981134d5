/*
 * Lists pairing parameter choices in one of two fixed modes chosen at construction: dBm keys 3 to
 * 7 shown through OffsetTable.offsets, or interval steps 1 to 10 shown in milliseconds. The row
 * whose raw key or step equals selectedValue is shaded dark gray. The initial value 0 is in
 * neither array, so no row is shaded until setSelectedValue is called.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.utilities.OffsetTable;

public class PairingParamListAdapter extends BaseAdapter {

    // keys into the dBm offset table
    private final int[] dbmValues = new int[] {3, 4, 5, 6, 7};
    // 100ms 1step
    private final int[] msValues = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    private final LayoutInflater inflater;
    // 0: dbm mode, 1: ms mode
    private final int mode;
    private int selectedValue;

    public PairingParamListAdapter(Context context, int mode) {
        inflater = LayoutInflater.from(context);
        this.mode = mode;
    }

    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mode == 0 ? dbmValues.length : msValues.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_pairing_param_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bind(getItem(position), mode, selectedValue);
        return convertView;
    }

    @Override
    public Integer getItem(int position) {
        // Positions must lie inside the current array; the result is the raw key or step, not the
        // displayed text.
        return mode == 0 ? dbmValues[position] : msValues[position];
    }

    public int getSelectedValue() {
        return selectedValue;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView descTv;

        final View itemView;

        ViewHolder(View v) {
            // Fills descTv through the generated ViewHolder binding.
            ButterKnife.bind(this, v);
            itemView = v;
        }

        void bind(Integer value, int mode, int selectedValue) {
            switch (mode) {
            case 0:
                descTv.setText(OffsetTable.offsets.get(value) + " dBm");
                break;

            case 1:
                // Each step is 100 ms, e.g. step 4 shows "400 ms".
                descTv.setText(value * 100 + " ms");
                break;
            }
            // Every bind sets the background, since recycled rows may carry the previous
            // selection's shade.
            itemView.setBackgroundResource(value == selectedValue ? android.R.color.darker_gray : android.R.color.background_light);
        }
    }
}
