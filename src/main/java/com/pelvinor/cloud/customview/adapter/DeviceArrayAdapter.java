/*
 * List adapter that shows one row per device, with an icon, name, MAC address, type text, bind
 * status and a bind-state button background. The constructor loads the "devType" array from
 * ref_data.txt for icon lookups and keeps its own copy of the devices, narrowed by the requested
 * type. getCount, getItem and getView all work on that copy, not on the list given to the
 * superclass.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.beacon.DeviceResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class DeviceArrayAdapter extends ArrayAdapter<DeviceResponse.DeviceItem> {

    private List<DeviceResponse.DeviceItem> devices;
    private final Context context;
    private final LayoutInflater inflater;
    private JsonArray deviceTypes;

    public DeviceArrayAdapter(Context context, List<DeviceResponse.DeviceItem> devices, String type) {
        super(context, R.layout.device_listitem, devices);

        this.context = context;
        inflater = LayoutInflater.from(context);
        // Any failure to parse the file or to find a "devType" array leaves deviceTypes null, and
        // every icon URL is then empty.
        String refDoc = StorageUtils.readFileToString(AppPaths.filesDir + "ref_data.txt");
        try {
            JsonParser parser = new JsonParser();
            deviceTypes = parser.parse(refDoc).getAsJsonObject().get("devType").getAsJsonArray();
        }catch(Exception e){
        }
        // Copying means the filtering below leaves the caller's list unchanged.
        this.devices = new ArrayList<DeviceResponse.DeviceItem>(devices);

        // Narrow the list according to the requested device type
        if(type != null){
            this.devices = new ArrayList<DeviceResponse.DeviceItem>();
            List<DeviceResponse.DeviceItem> tempList = new ArrayList<DeviceResponse.DeviceItem>(devices);
            // For "b" or "d", only unassigned "i" devices remain: a device is dropped when its
            // type is not "i" or it has any assignment. For "i", every "i" device is dropped and
            // the rest remain. Any other type keeps the whole list.
            if ((type.equals("b") || type.equals("d"))) {
                for (int i = 0; i < devices.size(); i++) {
                    if (!devices.get(i).deviceType.equals("i") || devices.get(i).assignedTo.size() > 0) {
                        // Removal happens on the copy while the loop indexes the original list, so
                        // the indices stay valid.
                        tempList.remove(devices.get(i));
                    }
                }
            }else if(type.equals("i")){
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).deviceType.equals("i")){
                        tempList.remove(devices.get(i));
                    }
                }
            }
            this.devices = tempList;
        }
    }

    @Override
    public int getCount() {
        return (devices != null ? devices.size() : 0);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        DeviceViewHolder holder;
        // A new row is inflated and its views looked up only once. A recycled row brings its
        // holder back through the view tag.
        if (view == null) {
            view = inflater.inflate(R.layout.device_listitem, parent, false);
            holder = new DeviceViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.macView = (TextView) view.findViewById(R.id.mac);
            holder.descView = (TextView) view.findViewById(R.id.beacon_desc);
            holder.typeView = (TextView) view.findViewById(R.id.bind_device_type);
            holder.iconView = (ImageView) view.findViewById(R.id.icon);
            holder.bindButton = (Button) view.findViewById(R.id.bindBtn);
            view.setTag(holder);
        } else {
            holder = (DeviceViewHolder) view.getTag();
        }

        DeviceResponse.DeviceItem device = devices.get(position);

        if (device != null) {
            boolean isBind = false;
            // An assigned device of type "b" uses the icon code "bi"; every other device uses its
            // own type code.
            if(device.assignedTo != null && device.assignedTo.size() > 0 && device.deviceType.equals("b")){
                isBind = true;
            }

            String url = getIconUrlForType( isBind ? "bi" : device.deviceType);

            Glide.with(context).load(url).into(holder.iconView);


            holder.nameView.setText(device.description);
            holder.macView.setText(device.macAddress);
            if (device.deviceType.equals("b") || device.deviceType.equals("d")) {
                holder.typeView.setText(getContext().getResources().getString(device.deviceType.equals("b") ? R.string.device_bind_type_box : R.string.device_bind_type_usb));
                if (device.assignedTo.size() > 0) {
                    // For an ibeaconId such as "x_12_34,y", the first comma-separated part is
                    // split on "_", which gives "12a-34a".
                    holder.descView.setText(device.ibeaconId.split(",")[0].split("_")[1]+"a-"+device.ibeaconId.split(",")[0].split("_")[2]+"a");
                    holder.bindButton.setBackgroundResource(R.drawable.bind_icon);
                } else {
                    holder.descView.setText(getContext().getResources().getString(R.string.device_bind_status_disconnected));
                    holder.bindButton.setBackgroundResource(R.drawable.not_bind_icon);
                }
            } else if (device.deviceType.equals("i")) {
                holder.typeView.setText(getContext().getResources().getString(R.string.device_bind_type_beacon));
                holder.descView.setText(getContext().getResources().getString(R.string.device_bind_status_disconnected));
                holder.bindButton.setBackgroundResource(R.drawable.not_bind_icon);
            }
        }

        return view;
    }

    @Override
    public DeviceResponse.DeviceItem getItem(int position) {
        // A position at or past the end gives null instead of throwing.
        if (devices != null && devices.size() > position)
            return devices.get(position);
        return null;
    }

    private class DeviceViewHolder {
        TextView nameView;
        TextView macView;
        TextView descView;
        TextView typeView;
        ImageView iconView;
        Button bindButton;
    }

    /**
     * Returns the "icon" of the first entry whose "code" equals type, or "" when no entry matches.
     */
    private String getIconUrlForType(String type) {
        // Reference data may be missing or unreadable
        if (deviceTypes == null) {
            return "";
        }
        for (JsonElement devType : deviceTypes) {
            JsonObject dev = devType.getAsJsonObject();
            if (dev.get("code").getAsString().equals(type)) {
                // When the API base URL is the cn URL, every ".com" in the icon URL becomes ".cn".
                if (CloudApi.baseUrl.equals(AppPaths.cmsCnUrl)) {
                    return dev.get("icon").getAsString().replace(".com", ".cn");
                } else {
                    return dev.get("icon").getAsString();
                }
            }
        }
        return "";
    }
}
