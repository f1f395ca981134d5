/*
 * Backs a list of mixed beacon records of five types held in one ordered list. Each addOrUpdate
 * method replaces an existing record of the same type whose key field matches case-insensitively,
 * or appends the record if none matches, and then refreshes the list. Keys differ per type: label
 * for ScanConfig, MAC address for MinewBeacon, vendor for SensorInfo, status for ModuleInfo and
 * location for ConfigData. Rows are inflated once, recycled through a ViewHolder stored as the
 * view tag, and filled by a type switch that maps each record's fields onto the same six text
 * views.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvinor.cloud.R;
import com.minew.beaconset.MinewBeacon;

import beacon.model.ConfigData;
import beacon.model.ModuleInfo;
import beacon.model.ScanConfig;
import beacon.model.SensorInfo;

import java.util.ArrayList;
import java.util.List;

public class BeaconListAdapter extends BaseAdapter {
	/**
	 * Holds records of any of the five types; an update keeps the record's position, so rows don't
	 * jump when a record refreshes.
	 */
	private final List<Object> items = new ArrayList<Object>();
	private final LayoutInflater inflater;

	public BeaconListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Matching compares only against other ScanConfig items, so a record of another type with an
	 * equal field value is never replaced.
	 */
	public void addOrUpdateLuxBeacon(ScanConfig scanConfig) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i) instanceof ScanConfig) {
				if (((ScanConfig) items.get(i)).label.equalsIgnoreCase(scanConfig.label)) {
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
		// Positions double as IDs, so an ID names a slot, not a record.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available; otherwise the holder saved in the
		// tag is reused instead of repeating the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cpbeacon, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bind(getItem(position));
		return convertView;
	}

	/**
	 * Applies a batch: every existing MinewBeacon with a matching MAC address is replaced, and a
	 * beacon with no match is appended. A beacon added earlier in the same batch is matched by
	 * later ones, so duplicate MACs within one batch end up in a single row.
	 */
	public void addOrUpdateMinewBeacons(List<MinewBeacon> beacons) {
		for (MinewBeacon beacon:beacons) {
			boolean isNew = true;
            for (int idx = 0; idx < items.size(); ++idx) {
                if (items.get(idx) instanceof MinewBeacon) {
					if (((MinewBeacon) items.get(idx)).getMacAddress().equalsIgnoreCase(beacon.getMacAddress())) {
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
		// One refresh after the whole batch covers the appends, which don't notify on their own.
		notifyDataSetChanged();
	}

	public void addOrUpdateCPIBeacon(SensorInfo sensorInfo) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i) instanceof SensorInfo) {
				if (((SensorInfo) items.get(i)).vendor.equalsIgnoreCase(sensorInfo.vendor)) {
					items.set(i, sensorInfo);
					notifyDataSetChanged();
					return;
				}
			}
		}
		items.add(sensorInfo);
		notifyDataSetChanged();
	}

	public void addOrUpdateCPLB(ModuleInfo moduleInfo) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i) instanceof ModuleInfo) {
				if (((ModuleInfo) items.get(i)).status.equalsIgnoreCase(moduleInfo.status)) {
					items.set(i, moduleInfo);
					notifyDataSetChanged();
					return;
				}
			}
		}
		items.add(moduleInfo);
		notifyDataSetChanged();
	}

	public void addOrUpdateCPEddystoneUID(ConfigData configData) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i) instanceof ConfigData) {
				if (((ConfigData) items.get(i)).location.equalsIgnoreCase(configData.location)) {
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
			idText = v.findViewById(R.id.id_tv);
			majorText = v.findViewById(R.id.major_tv);
			minorText = v.findViewById(R.id.minor_tv);
			macText = v.findViewById(R.id.mac_addr_tv);
			batteryText = v.findViewById(R.id.bat_lv_tv);
			firmwareText = v.findViewById(R.id.fm_ver_tv);
		}

		/**
		 * Every branch sets the visibility of all three rows that can be hidden, because a
		 * recycled view may still carry the visibility set for another type. The labels are fixed
		 * whatever field fills them, e.g. a ScanConfig's label appears under "Mac Address". An
		 * item of none of the five types leaves the view's previous text in place.
		 */
		void bind(Object item) {
			if (item instanceof SensorInfo) {
				minorText.setVisibility(View.VISIBLE);
				majorText.setVisibility(View.VISIBLE);
				firmwareText.setVisibility(View.VISIBLE);
				idText.setText("UUID : " + ((SensorInfo)item).serial);
				majorText.setText("Major : " + ((SensorInfo)item).batch);
				minorText.setText("Minor : " + ((SensorInfo)item).year);
				macText.setText("Mac Address : " + ((SensorInfo)item).vendor);
				batteryText.setText("Battery : " + ((SensorInfo)item).swVersion + "%");
				firmwareText.setText("Firmware Ver. : " + ((SensorInfo)item).model);
			} else if (item instanceof ModuleInfo) {
				// ModuleInfo shows no major or minor value, so those rows are hidden.
				minorText.setVisibility(View.GONE);
				majorText.setVisibility(View.GONE);
				firmwareText.setVisibility(View.VISIBLE);
				idText.setText("HWID : " + ((ModuleInfo)item).name);
				macText.setText("Mac Address : " + ((ModuleInfo)item).status);
				batteryText.setText("Battery : " + ((ModuleInfo)item).code + "%");
				firmwareText.setText("Firmware Ver. : " + ((ModuleInfo)item).version);

			} else if (item instanceof ConfigData) {
				minorText.setVisibility(View.GONE);
				majorText.setVisibility(View.VISIBLE);
				firmwareText.setVisibility(View.VISIBLE);
				idText.setText("Namespace Id : " + ((ConfigData)item).deviceId);
				majorText.setText("Instance id : " + ((ConfigData)item).model);
				macText.setText("Mac Address : " + ((ConfigData)item).location);
				batteryText.setText("Battery : " + ((ConfigData)item).interval + "%");
				firmwareText.setText("Firmware Ver. : " + ((ConfigData)item).firmware);

			} else if (item instanceof MinewBeacon) {
				minorText.setVisibility(View.VISIBLE);
				majorText.setVisibility(View.VISIBLE);
                // MinewBeacon rows hide the firmware line and don't set its text.
                firmwareText.setVisibility(View.GONE);
				idText.setText("UUID : " + ((MinewBeacon)item).getUuid());
				majorText.setText("Major : " + ((MinewBeacon)item).getMajor() + "");
				minorText.setText("Minor : " + ((MinewBeacon)item).getMinor());
				macText.setText("Mac Address : " + ((MinewBeacon)item).getMacAddress());
				batteryText.setText("Battery : " + ((MinewBeacon)item).getBattery() + "%");
			} else if (item instanceof ScanConfig) {
				minorText.setVisibility(View.VISIBLE);
				majorText.setVisibility(View.VISIBLE);
				firmwareText.setVisibility(View.VISIBLE);
				idText.setText("UUID : " + ((ScanConfig)item).name);
				majorText.setText("Major : " + ((ScanConfig)item).duration);
				minorText.setText("Minor : " + ((ScanConfig)item).interval);
				macText.setText("Mac Address : " + ((ScanConfig)item).label);
				batteryText.setText("Battery : " + ((ScanConfig)item).timeout + "%");
				firmwareText.setText("Cap : " + ((ScanConfig)item).threshold + "%");
			}
		}
	}
}
