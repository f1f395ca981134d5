/*
 * Feeds a pairing picker that lists either broadcast interval values or transmit power values,
 * switched at runtime by setMode, and highlights the row whose value equals selectedValue. Mode 1
 * shows every BroadcastInterval; any other mode shows txPowerValues, which setMode fills with all
 * TxPower values for mode 2 or three fixed levels for mode 3. Rows are labelled by getValue(),
 * while item IDs come from getCode().
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvinor.cloud.R;

import lib.beacon.sdk.ble.config.tools.ValueLookup.BroadcastInterval;
import lib.beacon.sdk.ble.config.tools.ValueLookup.TxPower;

public class PairingDialogAdapter extends BaseAdapter {
	private final BroadcastInterval[] timingValues = BroadcastInterval.values();
	private TxPower[] txPowerValues = TxPower.values();
	private int mode = 1; // 1: timing values, 2: all tx power values, 3: three tx power levels
	/**
	 * Compared with getValue() of each row, not with its code or position.
	 */
	private int selectedValue = 1;
	private final LayoutInflater inflater;

	public PairingDialogAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Any mode other than 1 counts txPowerValues, whatever that array currently holds.
		return mode == 1 ? timingValues.length : txPowerValues.length;
	}

	@Override
	public Object getItem(int position) {
		if (mode == 1) {
			if (position >= 0 && position < timingValues.length) {
				return timingValues[position];
			} else {
				return null;
			}
		} else {
			if (position >= 0 && position < txPowerValues.length) {
				return txPowerValues[position];
			} else {
				return null;
			}
		}
	}

	@Override
	public long getItemId(int position) {
		if (mode == 1) {
			if (position < 0 || position >= timingValues.length) {
				return -1;
			}
			// IDs are the enum codes, and -1 for out-of-range positions.
			return timingValues[position].getCode();
		} else {
			if (position < 0 || position >= txPowerValues.length) {
				return -1;
			}
			return txPowerValues[position].getCode();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_dialog_pairing_list, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bind(getItem(position));
		return convertView;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
		// Other modes leave txPowerValues as it was, so e.g. setting mode 4 after mode 3 still
		// shows the three levels.
		if (this.mode == 3) {
			this.txPowerValues = new TxPower[3];
			this.txPowerValues[0] = TxPower.TX_0DBM;
			this.txPowerValues[1] = TxPower.TX_N8DBM;
			this.txPowerValues[2] = TxPower.TX_N12DBM;
		} else if (this.mode == 2) {
			this.txPowerValues = TxPower.values();
		}
		notifyDataSetChanged();
	}

	public void setSelectedValue(int selectedValue) {
		this.selectedValue = selectedValue;
		notifyDataSetChanged();
	}

	public int getSelectedValue() {
		return selectedValue;
	}

	class ViewHolder {
		private final TextView valueText;

		ViewHolder(View v) {
			valueText = v.findViewById(R.id.tv);
		}

		void bind(Object item) {
			if (item instanceof BroadcastInterval) {
				valueText.setText(((BroadcastInterval) item).getValue() + " ms");
				if (((BroadcastInterval)item).getValue() == selectedValue) {
					// Green marks the selected row; the else branch resets recycled views to
					// white.
					valueText.setBackgroundColor(Color.GREEN);
				} else {
					valueText.setBackgroundColor(Color.WHITE);
				}
			} else if (item instanceof TxPower) {
				// Mode 3 adds the labels (L), (M) and (S) after the dBm value of the three levels.
				valueText.setText(((TxPower) item).getValue() + " dBm" + (mode == 3 ? txPowerSuffix((TxPower) item) : ""));
				if (((TxPower)item).getValue() == selectedValue) {
					valueText.setBackgroundColor(Color.GREEN);
				} else {
					valueText.setBackgroundColor(Color.WHITE);
				}
			} else {
				// A null item from an out-of-range position blanks the row.
				valueText.setText("");
			}
		}

		String txPowerSuffix(TxPower txPower) {
			if (txPower == TxPower.TX_0DBM) return "(L)";
			else if (txPower == TxPower.TX_N8DBM) return "(M)";
			else if (txPower == TxPower.TX_N12DBM) return "(S)";
			else return "(N/A)";
		}
	}
}
