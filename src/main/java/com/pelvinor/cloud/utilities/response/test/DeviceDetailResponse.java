/*
 * Gson model of a device-detail reply, holding a list of DeviceDetail records. Each record carries
 * a device's network, display, playlist, schedule and beacon settings, mostly as unparsed strings,
 * plus nested playlist references and assignment targets. The overrides repeat BaseResponse's code
 * checks with public access, so callers outside the package can test the code. isValid gives the
 * same answer as isRequestSuccessful.
 */
package com.pelvinor.cloud.utilities.response.test;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceDetailResponse extends BaseResponse {
    @SerializedName("device")
    public final List<DeviceDetail> device = new ArrayList<>();

    /**
     * Same test as the base method, widened to public.
     */
    @Override
    public boolean isNoResponse() {
        return code == null;
    }

    @Override
    public boolean isUserNoExist() {
        return "02041".equals(code);
    }

    @Override
    public boolean isRequestSuccessful() {
        return "0".equals(code);
    }

    @Override
    public boolean isRequestTokenExpired() {
        return "02050".equals(code);
    }

    /**
     * True only when code is exactly "0", and false for null.
     */
    public boolean isValid() {
        return code != null && code.equals("0");
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing DeviceDetailResponse.
     */
    public class DeviceDetail {
        @SerializedName("ipVer")
        public String ipVer;
        @SerializedName("vTypId")
        public String vTypId;
        @SerializedName("netConnId")
        public String netConnId;
        @SerializedName("id")
        public String id;
        @SerializedName("desc")
        public String desc;
        /**
         * Package-private fields such as prjId, event and the audit fields can only be read from
         * inside this package, for example by toString.
         */
        @SerializedName("prjId")
        String prjId;
        @SerializedName("mac")
        public String mac;
        @SerializedName("mac2")
        public String mac2;
        @SerializedName("status")
        public String status;
        @SerializedName("ssid")
        public String ssid;
        @SerializedName("forceSsid")
        public String forceSsid;
        @SerializedName("eventId")
        public String eventId;
        @SerializedName("event")
        String event;
        @SerializedName("addr")
        public String addr;
        @SerializedName("telNo")
        public String telNo;
        @SerializedName("gps")
        public String gps;
        @SerializedName("dragX")
        public String dragX;
        @SerializedName("dragY")
        public String dragY;
        @SerializedName("orient")
        public String orient;
        @SerializedName("rot")
        public String rot;
        @SerializedName("stretch")
        public String stretch;
        @SerializedName("refresh")
        public String refresh;
        @SerializedName("plylstTz")
        public String plylstTz;
        @SerializedName("plyDeftId")
        public String plyDeftId;
        @SerializedName("plyDeft")
        public String plyDeft;
        @SerializedName("lastAccess")
        String lastAccess;
        /**
         * The only numeric field: as an Integer it stays null when "secDiff" is missing, and
         * toString then prints "null".
         */
        @SerializedName("secDiff")
        Integer secondsDiff;
        @SerializedName("lastAccessBy")
        String lastAccessBy;
        @SerializedName("expiry")
        String expiry;
        @SerializedName("lastUpd")
        String lastUpd;
        @SerializedName("lastUpdBy")
        String lastUpdBy;
        @SerializedName("created")
        String created;
        @SerializedName("createdBy")
        String createdBy;
        @SerializedName("type")
        public String type;
        /**
         * Each entry keeps only its id, and Gson ignores the other keys of playlist objects.
         */
        @SerializedName("playlist")
        public List<PlaylistRef> playlist;
        /**
         * Each target pairs an ibeacon_id with a description, read from the JSON key "asignTo".
         */
        @SerializedName("asignTo")
        public List<AssignTarget> asignTo;
        /**
         * This key is "ibeaconid" with no underscore, unlike BeaconItem and AssignTarget, which
         * read "ibeacon_id".
         */
        @SerializedName("ibeaconid")
        public String ibeaconId;
        @SerializedName("castMode")
        String castMode;
        @SerializedName("castRate")
        String castRate;

        @Override
        public String toString() {
            // Builds one line of "name = value" pairs, joined by " | " in declaration order. Unset
            // fields print as "null". The lists print through List.toString, and since PlaylistRef
            // and AssignTarget don't override toString, their entries show the default Object
            // form.
            String s = "";
            s += "ipVer = " + ipVer;
            s += " | vTypId = " + vTypId;
            s += " | netConnId = " + netConnId;
            s += " | id = " + id;
            s += " | desc = " + desc;
            s += " | prjId = " + prjId;
            s += " | mac = " + mac;
            s += " | mac2 = " + mac2;
            s += " | status = " + status;
            s += " | ssid = " + ssid;
            s += " | forceSsid = " + forceSsid;
            s += " | eventId = " + eventId;
            s += " | event = " + event;
            s += " | addr = " + addr;
            s += " | telNo = " + telNo;
            s += " | gps = " + gps;
            s += " | dragX = " + dragX;
            s += " | dragY = " + dragY;
            s += " | orient = " + orient;
            s += " | rot = " + rot;
            s += " | stretch = " + stretch;
            s += " | refresh = " + refresh;
            s += " | plylstTz = " + plylstTz;
            s += " | plyDeftId = " + plyDeftId;
            s += " | plyDeft = " + plyDeft;
            s += " | lastAccess = " + lastAccess;
            // The label uses the JSON key secDiff, not the field name.
            s += " | secDiff = " + secondsDiff;
            s += " | lastAccessBy = " + lastAccessBy;
            s += " | expiry = " + expiry;
            s += " | lastUpd = " + lastUpd;
            s += " | lastUpdBy = " + lastUpdBy;
            s += " | created = " + created;
            s += " | createdBy = " + createdBy;
            s += " | type = " + type;
            s += " | playlist = " + playlist;
            s += " | asignTo = " + asignTo;
            s += " | ibeaconid = " + ibeaconId;
            s += " | castMode = " + castMode;
            s += " | castRate = " + castRate;

            return s;
        }
    }

    /**
     * Refers to a playlist by id only.
     */
    public class PlaylistRef {
        @SerializedName("id")
        public String id;
    }

    public class AssignTarget {
        @SerializedName("ibeacon_id")
        public String ibeaconId;

        @SerializedName("description")
        public String description;
    }
}
