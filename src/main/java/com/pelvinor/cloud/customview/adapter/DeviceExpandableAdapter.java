/*
 * Drives an expandable list with exactly one group, which holds the assignment targets of a single
 * device. Under that group, child 0 is always an "add" row, and children 1 to n map to `asignTo`
 * entries 0 to n-1, which is why the getChild, getChildId and getChildView methods subtract one.
 * The two-argument constructor also loads the device-type reference data that getBindIconUrl uses
 * for the icon in each child row. With the one-argument constructor, `device` and `deviceTypes`
 * stay null, so the group has no children.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.response.test.DeviceDetailResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class DeviceExpandableAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private DeviceDetailResponse.DeviceDetail device = null;
    private final LayoutInflater inflater;
    /**
     * Null when the reference data was not loaded or failed to parse; getBindIconUrl checks for
     * this.
     */
    private JsonArray deviceTypes;

    public DeviceExpandableAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public DeviceExpandableAdapter(Context context, DeviceDetailResponse.DeviceDetail device) {

        this.context = context;
        this.device = device;
        inflater = LayoutInflater.from(context);

        String refDoc = StorageUtils.readFileToString(AppPaths.filesDir + "ref_data.txt");
        try {
            JsonParser parser = new JsonParser();
            // A parse failure is swallowed and leaves `deviceTypes` null.
            deviceTypes = parser.parse(refDoc).getAsJsonObject().get("devType").getAsJsonArray();
        }catch(Exception e){
        }
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (device != null) {
            // The extra child is the "add" row at position 0.
            return device.asignTo.size() + 1;
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public DeviceDetailResponse.AssignTarget getChild(int groupPosition, int childPosition) {
        // Child 0 has no AssignTarget, so callers must pass a child position of 1 or more.
        if (device != null)
            return device.asignTo.get(childPosition - 1);
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The "add" row gets id -1, and the others get their index in `asignTo`.
        return childPosition - 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;

        GroupViewHolder viewHolder;
        if (view == null) {
            viewHolder = new GroupViewHolder();
            view = inflater.inflate(R.layout.bind_parent, parent, false);
            viewHolder.titleButton = (Button) view.findViewById(R.id.beacon);
            // The title button neither takes clicks nor takes focus, so the group row handles the
            // tap itself.
            viewHolder.titleButton.setClickable(false);
            viewHolder.titleButton.setFocusable(false);

            view.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) view.getTag();
        }

        if (device != null) {
            // Device types "b" and "d" get the beacon title; every other type gets the box title.
            if (device.type.equals("b") || device.type.equals("d"))
                viewHolder.titleButton.setText(R.string.b_beacon_page_title);
            else
                viewHolder.titleButton.setText(R.string.b_box_page_title);
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;

        // The first child is the "add" row, the others are the bound devices
        if (childPosition == 0) {
            // Child rows are inflated fresh on every call instead of being recycled, since the
            // "add" row and the device rows use different layouts.
            view = inflater.inflate(R.layout.bind_add, parent, false);
        } else {

            view = inflater.inflate(R.layout.device_listitem, parent, false);

            ImageView iconView = (ImageView) view.findViewById(R.id.icon);

            String url = getBindIconUrl();

            Glide.with(context).load(url).into(iconView);

            TextView nameView = (TextView) view.findViewById(R.id.name);
            // childPosition - 1 maps the row to its `asignTo` entry, skipping the "add" row.
            nameView.setText(device.asignTo.get(childPosition - 1).description);
            nameView.setClickable(false);
            nameView.setFocusable(false);

            TextView macView = (TextView) view.findViewById(R.id.mac);
            macView.setText(device.asignTo.get(childPosition - 1).ibeaconId);


            TextView deviceTypeView = (TextView) view.findViewById(R.id.bind_device_type);
            deviceTypeView.setText(device.type.equals("i") ? "DragBox" : "DragBeacon");

            TextView beaconDesc = (TextView) view.findViewById(R.id.beacon_desc);
            // Each child row shows the parent device's own MAC, not the target's.
            beaconDesc.setText(device.mac);


            Button button = (Button) view.findViewById(R.id.bindBtn);
            button.setBackgroundResource(R.drawable.bind_icon);
            button.setClickable(false);
            button.setFocusable(false);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class GroupViewHolder {
        Button titleButton;
    }

    private String getBindIconUrl() {
        // Reference data may be missing or unreadable
        if (deviceTypes == null) {
            return "";
        }
        for (JsonElement devType : deviceTypes) {
            JsonObject dev = devType.getAsJsonObject();
            // The first device type whose code is "bi" supplies the icon. For the server named by
            // cmsCnUrl, every ".com" in its icon URL becomes ".cn".
            if (dev.get("code").getAsString().equals("bi")) {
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
