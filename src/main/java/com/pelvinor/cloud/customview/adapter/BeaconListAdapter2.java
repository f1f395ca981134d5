/*
 * Backs a list of beacons shown with a battery badge, a distance label and an upload icon.
 * setBeacons copies the given items into the master list `beacons`; setBeacons, setFilter and
 * clearFilter all call applyFilter. applyFilter rebuilds `filteredBeacons`, sorts it by `alias`
 * read as a battery level and then notifies the view. getCount, getItem and getView read only
 * `filteredBeacons`. The constructor reads the device-type reference data once, and
 * getBeaconIconUrl uses it to give every row the same icon URL.
 */
package com.pelvinor.cloud.customview.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.response.test.BeaconListResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BeaconListAdapter2 extends BaseAdapter {

    private final Context context;
    private final List<BeaconListResponse.BeaconItem> beacons;
    /**
     * Replaced as a whole by applyFilter. With an empty filter it is the same list object as
     * `beacons`, so sorting it also reorders the master list.
     */
    private volatile List<BeaconListResponse.BeaconItem> filteredBeacons;
    private final LayoutInflater inflater;
    private final OnBeaconActionListener listener;
    private String filterText;
    /**
     * Starts as an empty array, so if the reference file cannot be parsed, getBeaconIconUrl finds
     * no match and returns "".
     */
    private JsonArray deviceTypes = new JsonArray();

    public BeaconListAdapter2(Context context, OnBeaconActionListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        beacons = new ArrayList<BeaconListResponse.BeaconItem>();
        filteredBeacons = new ArrayList<BeaconListResponse.BeaconItem>();
        this.listener = listener;
        this.filterText = "";
        // Any failure while parsing or while reaching the "devType" array is swallowed below,
        // which leaves `deviceTypes` empty.
        String refDoc = StorageUtils.readFileToString(AppPaths.filesDir + "ref_data.txt");
        try {
            JsonParser parser = new JsonParser();
            deviceTypes = parser.parse(refDoc).getAsJsonObject().get("devType").getAsJsonArray();
        } catch (Exception e) {
        }
    }

    private void applyFilter() {
        // A null or empty filter shows every beacon.
        if (filterText == null || filterText.length() <= 0) {
            filteredBeacons = beacons;
        } else {
            filteredBeacons = new ArrayList<>();
            for (BeaconListResponse.BeaconItem beacon : beacons) {
                // This is a case-sensitive substring match on the MAC. The loop runs outside the
                // try, so an exception here escapes applyFilter.
                if (beacon.mac.contains(filterText))
                    filteredBeacons.add(beacon);
            }
        }
        // Any exception thrown during the sort is swallowed, which leaves the list in whatever
        // order it had reached; notifyDataSetChanged still runs.
        try {
            // Beacons with a battery level come first, highest level first
            Collections.sort(filteredBeacons, new Comparator<BeaconListResponse.BeaconItem>() {
                @Override
                public int compare(BeaconListResponse.BeaconItem c1, BeaconListResponse.BeaconItem c2) {
                    // Ordering by cases: both aliases null gives equal. Only c2 null puts c1
                    // first, and only c1 null puts c2 first. A c2 alias that does not parse puts
                    // c2 first, and a c1 alias that does not parse puts c1 first. Otherwise the
                    // higher number goes first; for example, "80" against "45" gives level2 45 <
                    // level1 80, which returns -1, so "80" leads.
                    String alias1;
                    try {
                        if (c1.alias == null && c2.alias == null) {
                            return 0;
                        } else if (c1.alias != null && c2.alias == null) {
                            return -1;
                        }
                        alias1 = c1.alias;
                    } catch (Exception e) {
                        return 0;
                    }
                    if (alias1 == null) {
                        return 1;
                    }
                    int level2;
                    try {
                        level2 = Integer.parseInt(c2.alias);
                    } catch (Exception e) {
                        return 1;
                    }
                    try {
                        int level1 = Integer.parseInt(c1.alias);
                        if (level2 > level1)
                            return 1;
                        if (level2 < level1)
                            return -1;
                        return 0;
                    } catch (Exception e) {
                        return -1;
                    }
                }
            });
        } catch (Exception e) {

        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredBeacons.size();
    }

    @Override
    public BeaconListResponse.BeaconItem getItem(int position) {
        // Returns null for a position past the end, which getView checks for.
        if (filteredBeacons.size() > position)
            return filteredBeacons.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        BeaconViewHolder holder;
        if (view == null) {
            // The colours, the disabled state and the upload icon never vary by row, so they are
            // set only when a row is first inflated and are reused through the holder.
            view = inflater.inflate(R.layout.battery_listitem, parent, false);
            holder = new BeaconViewHolder();
            holder.nameView = view.findViewById(R.id.name);
            holder.macView = view.findViewById(R.id.mac);
            holder.batteryView = view.findViewById(R.id.battery);
            holder.distanceView = view.findViewById(R.id.distance);
            holder.iconView = view.findViewById(R.id.icon);

            RelativeLayout layout = view.findViewById(R.id.battery_bg);
            holder.batteryBgView = view.findViewById(R.id.battery_bg_iv);

            holder.reportView = view.findViewById(R.id.report_iv);


            Glide.with(context).load(R.drawable.cloud_upload).into(holder.reportView);


            holder.distanceView.setTextColor(Color.BLACK);
            holder.batteryView.setTextColor(Color.WHITE);
            // The row itself is not focusable, enabled or clickable, so of these views only the
            // report icon gets a click listener.
            view.setFocusable(false);
            view.setEnabled(false);
            view.setClickable(false);
            view.setTag(holder);
        } else {
            holder = (BeaconViewHolder) view.getTag();
        }

        final BeaconListResponse.BeaconItem beacon = getItem(position);
        if (beacon != null) {
            // The URL does not depend on the beacon, so every row shows the same icon.
            String url = getBeaconIconUrl();

            Glide.with(context).load(url).into(holder.iconView);

            holder.nameView.setText(beacon.description);
            holder.macView.setText(beacon.mac);
            String batteryLevel = filteredBeacons.get(position).alias;
            if (batteryLevel != null) {

                Glide.with(context).load(R.drawable.battery_pur).into(holder.batteryBgView);

                String batteryLevelText = batteryLevel;
                // The padding keeps the badge text about the same width: "5" becomes " 5% ", "55"
                // becomes " 55%", and "100" becomes "100%". An empty alias still gets the purple
                // badge but shows empty text.
                if (batteryLevel != null && batteryLevel.length() != 0) {
                    if (batteryLevel.length() == 1) {
                        batteryLevelText = " " + batteryLevel + "% ";
                    } else if (batteryLevel.length() == 2) {
                        batteryLevelText = " " + batteryLevel + "%";
                    } else {
                        batteryLevelText = batteryLevel + "%";
                    }
                }
                holder.batteryView.setText(batteryLevelText);
                holder.reportView.setVisibility(View.VISIBLE);
                // The listener is set on every bind because rows are recycled; it captures this
                // row's beacon.
                holder.reportView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onReportClick(beacon);
                        }
                    }
                });
            } else {
                Glide.with(context).load(R.drawable.battery_gray).into(holder.batteryBgView);

                holder.batteryView.setText("     ");
                holder.reportView.setVisibility(View.GONE);
                // Clearing the listener stops a recycled row from reporting a beacon it no longer
                // shows.
                holder.reportView.setOnClickListener(null);
            }

            // The `notes` text fills the distance label; null falls back to blank spaces.
            holder.distanceView.setText(filteredBeacons.get(position).notes != null ? filteredBeacons.get(position).notes : "     ");
        }

        return view;
    }

    public void setBeacons(List<BeaconListResponse.BeaconItem> beacons) {
        // The caller's list is copied rather than kept, so later changes to it do not reach the
        // adapter until setBeacons is called again.
        this.beacons.clear();
        this.beacons.addAll(beacons);
        applyFilter();
    }

    public void setFilter(String filter) {
        filterText = filter;
        applyFilter();
    }

    public void clearFilter() {
        filterText = "";
        applyFilter();
    }

    public interface OnBeaconActionListener {
        void onReportClick(BeaconListResponse.BeaconItem beacon);
    }

    static class BeaconViewHolder {
        TextView distanceView;
        TextView nameView;
        TextView macView;
        TextView batteryView;
        ImageView iconView;
        ImageView reportView;
        ImageView batteryBgView;
    }

    private String getBeaconIconUrl() {
        // The first device type whose code is "i" wins. For the server named by cmsCnUrl, every
        // ".com" in its icon URL becomes ".cn".
        for (JsonElement devType : deviceTypes) {
            JsonObject dev = devType.getAsJsonObject();
            if (dev.get("code").getAsString().equals("i")) {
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
