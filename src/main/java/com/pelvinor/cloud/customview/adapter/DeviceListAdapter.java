/*
 * Lists cloud device records, optionally filtered by a type code, and shows each with a remote
 * icon, a name, a MAC address, a type label and a binding status. The constructor loads a
 * reference-data file into refData once, and iconUrlForCode later looks up icon URLs in it, so a
 * missing or malformed file just yields empty icon URLs. The adapter keeps its own copy of the
 * list, so later changes to the caller's list are not seen.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.beacon.DeviceResponse;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.StorageUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	private final Context context;
	private List<DeviceResponse.DeviceItem> devices;
	private final LayoutInflater inflater;
	private JsonArray refData;

	public DeviceListAdapter(Context context, List<DeviceResponse.DeviceItem> allDevices, String deviceType) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		String refDataJson = StorageUtils.readFileToString(AppPaths.filesDir + "ref_data.txt");
		try {
			// Expects a JSON object with a devType array; any parse failure leaves refData null.
			refData = new JsonParser().parse(refDataJson).getAsJsonObject().get("devType").getAsJsonArray();
		} catch (Exception e) {
			// Invalid devices data
		}
		devices = new ArrayList<DeviceResponse.DeviceItem>(allDevices);
		// A null deviceType keeps every device; otherwise filtering starts from a full copy and
		// removes entries from it.
		if (deviceType != null) {
			devices = new ArrayList<DeviceResponse.DeviceItem>();
			List<DeviceResponse.DeviceItem> temp = new ArrayList<DeviceResponse.DeviceItem>(allDevices);
			// For b or d, everything is removed except type-i devices with no assignment, e.g.
			// from an unassigned i, an assigned i and a b, only the unassigned i remains.
			if (deviceType.equals("b") || deviceType.equals("d")) {
				for (DeviceResponse.DeviceItem item : allDevices) {
					if (item.deviceType.equals("i")) {
						List<Object> assigned = item.assignedTo;
						if (assigned == null || assigned.size() <= 0) continue;
					}
					temp.remove(item);
				}
			} else if (deviceType.equals("i")) {
				for (DeviceResponse.DeviceItem item : allDevices) {
					if (item.deviceType.equals("i")) {
						temp.remove(item);
					}
				}
			}
			devices = temp;
		}
	}

	/* private view holder class */
	private class ViewHolder {
		ImageView icon;
		TextView nameText;
		TextView macText;
		TextView descText;
		TextView typeText;
		Button bindButton;
	}

	@Override
	public int getCount() {
		if(devices != null){
			return devices.size();
		}
		else return 0; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.device_listitem, parent, false);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.macText = (TextView) convertView.findViewById(R.id.mac);
			holder.descText = (TextView) convertView.findViewById(R.id.beacon_desc);
			holder.typeText = (TextView) convertView.findViewById(R.id.bind_device_type);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.bindButton = (Button) convertView.findViewById(R.id.bindBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final DeviceResponse.DeviceItem data = devices.get(position);
		if (data != null) {
			// Only an assigned box (type b) uses the bi icon code; other devices use their own
			// type code.
			boolean assigned = data.assignedTo != null && data.assignedTo.size() > 0 && data.deviceType.equals("b");
			String iconUrl = iconUrlForCode(assigned ? "bi" : data.deviceType);
			com.bumptech.glide.Glide.with(context).load(iconUrl).into(holder.icon);
			
			holder.nameText.setText(data.description);
			holder.macText.setText(data.macAddress);
			
			if (data.deviceType.equals("b") || data.deviceType.equals("d")) {
				String type = context.getResources().getString(data.deviceType.equals("b") ? R.string.device_bind_type_box : R.string.device_bind_type_usb);
				holder.typeText.setText(type);
				if (data.assignedTo.size() > 0) {
					// Shows parts 1 and 2 of the first comma-separated ibeaconId entry, split on
					// underscores, each followed by "a", e.g. "x_12_34,y" gives "12a-34a".
					holder.descText.setText(data.ibeaconId.split(",")[0].split("_")[1]+"a-"+data.ibeaconId.split(",")[0].split("_")[2]+"a");
					holder.bindButton.setBackgroundResource(R.drawable.bind_icon);
				} else {
					holder.descText.setText(context.getResources().getString(R.string.device_bind_status_disconnected));
					holder.bindButton.setBackgroundResource(R.drawable.not_bind_icon);
				}
			} else if (data.deviceType.equals("i")) {
				holder.typeText.setText(context.getResources().getString(R.string.device_bind_type_beacon));
				holder.descText.setText(context.getResources().getString(R.string.device_bind_status_disconnected));
				holder.bindButton.setBackgroundResource(R.drawable.not_bind_icon);
			}
		}
		return convertView;
	}

	@Override
	public DeviceResponse.DeviceItem getItem(int pos) {
		// Positions at or past the end return null instead of throwing.
		if (devices != null && devices.size() > pos) {
			return devices.get(pos);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Get URL of device icon for given device type from reference data
	 * @param deviceType Device code. b: box, bi: box with assigned devices, d: USB, i: beacon
	 * @return URL of device icon
	 */
	private String iconUrlForCode(String deviceType) {
		// Reference data may be missing or unreadable
		if (refData == null) {
			return "";
		}
		// Returns the icon of the first entry whose code matches, or an empty string if none does;
		// when CloudApi.baseUrl equals AppPaths.cmsCnUrl, each ".com" in the icon URL becomes
		// ".cn".
		for (JsonElement obj : refData) {
			if (obj.getAsJsonObject().get("code").getAsString().equals(deviceType)) {
				if (CloudApi.baseUrl.equals(AppPaths.cmsCnUrl)) {
					return obj.getAsJsonObject().get("icon").getAsString().replace(".com", ".cn");
				} else {
					return obj.getAsJsonObject().get("icon").getAsString();
				}
			}
		}
		return "";
	}
}
