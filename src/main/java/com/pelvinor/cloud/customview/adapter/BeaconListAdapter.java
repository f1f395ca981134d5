package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvinor.cloud.R;
import com.minew.beaconset.c_2;

import beacon.model.a;
import beacon.model.d_2;
import beacon.model.g_2;
import beacon.model.n;

import java.util.ArrayList;
import java.util.List;

public class BeaconListAdapter extends BaseAdapter {
	private final List<Object> items = new ArrayList<Object>();
	private final LayoutInflater inflater;

	public BeaconListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void addOrUpdateScanConfig(n scanConfig) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i) instanceof n) {
				if (((n) items.get(i)).f.equalsIgnoreCase(scanConfig.f)) {
					items.set(i, scanConfig);
					notifyDataSetChanged();
					return;
				}
			}
		}
		items.add(scanConfig);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cpbeacon, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Object beacon = getItem(position);
		holder.bind(beacon);
		return convertView;
	}

	public void addOrUpdateMinewBeacons(List<c_2> beacons) {
		for (c_2 beacon:beacons) {
			boolean isNew = true;
            for (int idx = 0; idx < items.size(); ++idx) {
                if (items.get(idx) instanceof c_2) {
					if (((c_2) items.get(idx)).c().equalsIgnoreCase(beacon.c())) {
						items.set(idx, beacon);
						isNew = false;
						notifyDataSetChanged();
					}
                }
			}
			if (isNew) {
				items.add(beacon);
			}
		}
		notifyDataSetChanged();
	}

	public void addOrUpdateBeaconItem(d_2 sensorInfo) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i) instanceof d_2) {
				if (((d_2) items.get(i)).g.equalsIgnoreCase(sensorInfo.g)) {
					items.set(i, sensorInfo);
					notifyDataSetChanged();
					return;
				}
			}
		}
		items.add(sensorInfo);
		notifyDataSetChanged();
	}

	public void addOrUpdateHwidItem(g_2 moduleInfo) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i) instanceof g_2) {
				if (((g_2) items.get(i)).d.equalsIgnoreCase(moduleInfo.d)) {
					items.set(i, moduleInfo);
					notifyDataSetChanged();
					return;
				}
			}
		}
		items.add(moduleInfo);
		notifyDataSetChanged();
	}

	public void addOrUpdateCapItem(a configData) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i) instanceof a) {
				if (((a) items.get(i)).f.equalsIgnoreCase(configData.f)) {
					items.set(i, configData);
					notifyDataSetChanged();
					return;
				}
			}
		}
		items.add(configData);
		notifyDataSetChanged();
	}

	class ViewHolder {
		private final TextView idText;
		private final TextView majorText;
		private final TextView minorText;
		private final TextView macText;
		private final TextView batteryText;
		private final TextView firmwareText;

		ViewHolder(View v) {
			idText = (TextView) v.findViewById(R.id.id_tv);
			majorText = (TextView) v.findViewById(R.id.major_tv);
			minorText = (TextView) v.findViewById(R.id.minor_tv);
			macText = (TextView) v.findViewById(R.id.mac_addr_tv);
			batteryText = (TextView) v.findViewById(R.id.bat_lv_tv);
			firmwareText = (TextView) v.findViewById(R.id.fm_ver_tv);
		}

		void bind(Object item) {
			if (item instanceof d_2) {
				minorText.setVisibility(View.VISIBLE);
				majorText.setVisibility(View.VISIBLE);
				firmwareText.setVisibility(View.VISIBLE);
				idText.setText("UUID : " + ((d_2)item).a);
				majorText.setText("Major : " + ((d_2)item).c);
				minorText.setText("Minor : " + ((d_2)item).d);
				macText.setText("Mac Address : " + ((d_2)item).g);
				batteryText.setText("Battery : " + ((d_2)item).f + "%");
				firmwareText.setText("Firmware Ver. : " + ((d_2)item).b);
			} else if (item instanceof g_2) {
				minorText.setVisibility(View.GONE);
				majorText.setVisibility(View.GONE);
				firmwareText.setVisibility(View.VISIBLE);
				idText.setText("HWID : " + ((g_2)item).a);
				macText.setText("Mac Address : " + ((g_2)item).d);
				batteryText.setText("Battery : " + ((g_2)item).c + "%");
				firmwareText.setText("Firmware Ver. : " + ((g_2)item).b);

			} else if (item instanceof a) {
				minorText.setVisibility(View.GONE);
				majorText.setVisibility(View.VISIBLE);
				firmwareText.setVisibility(View.VISIBLE);
				idText.setText("Namespace Id : " + ((a)item).a);
				majorText.setText("Instance id : " + ((a)item).b);
				macText.setText("Mac Address : " + ((a)item).f);
				batteryText.setText("Battery : " + ((a)item).e + "%");
				firmwareText.setText("Firmware Ver. : " + ((a)item).c);

			} else if (item instanceof c_2) {
				minorText.setVisibility(View.VISIBLE);
				majorText.setVisibility(View.VISIBLE);
                firmwareText.setVisibility(View.GONE);
				idText.setText("UUID : " + ((c_2)item).f());
				majorText.setText("Major : " + ((c_2)item).d() + "");
				minorText.setText("Minor : " + ((c_2)item).e());
				macText.setText("Mac Address : " + ((c_2)item).c());
				batteryText.setText("Battery : " + ((c_2)item).b() + "%");
			} else if (item instanceof n) {
				minorText.setVisibility(View.VISIBLE);
				majorText.setVisibility(View.VISIBLE);
				firmwareText.setVisibility(View.VISIBLE);
				idText.setText("UUID : " + ((n)item).a);
				majorText.setText("Major : " + ((n)item).b);
				minorText.setText("Minor : " + ((n)item).c);
				macText.setText("Mac Address : " + ((n)item).f);
				batteryText.setText("Battery : " + ((n)item).e + "%");
				firmwareText.setText("Cap : " + ((n)item).d + "%");
			}
		}
	}
}
