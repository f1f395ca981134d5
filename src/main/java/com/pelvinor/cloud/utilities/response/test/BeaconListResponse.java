/*
 * Gson model of a beacon listing, where the devices object wraps an items list of BeaconItem
 * entries.
 */
package com.pelvinor.cloud.utilities.response.test;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BeaconListResponse extends BaseResponse {
    @SerializedName("devices")
    public BeaconListData devices;

    public class BeaconListData {
        @SerializedName("items")
        public List<BeaconItem> items;
    }

    public static class BeaconItem {
        @SerializedName("mac")
        public String mac;

        @SerializedName("ibeacon_id")
        public String ibeaconId;

        @SerializedName("description")
        public String description;

        /**
         * These two fields have no SerializedName, so Gson maps them by field name, and they stay
         * null when the keys are absent.
         */
        public String alias = null;
        public String notes = null;
    }
}
