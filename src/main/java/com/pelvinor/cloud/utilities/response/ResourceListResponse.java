/*
 * Collects four lists of BaseEntry id/name pairs from a successful reply, one per top-level array:
 * "event", "device", "playlist" and "project". Each block runs on its own and allocates its list
 * only when its member is present. A list the reply lacks therefore stays null rather than empty,
 * and a failed reply leaves all four null.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.BaseEntry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ResourceListResponse extends BaseResponse2 {
    private ArrayList<BaseEntry> events;
    private ArrayList<BaseEntry> devices;
    private ArrayList<BaseEntry> projects;
    private ArrayList<BaseEntry> playlists;

    public ResourceListResponse(String content) {
        super(content);
        if (isSuccess()) {
            // Here the array sits directly under "event", with no "items" wrapper as in
            // EventListResponse.
            if (getJson().has("event")) {
                events = new ArrayList<>();
                JsonArray array = getJson().get("event").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject object = array.get(i).getAsJsonObject();
                    String eventId = object.get("id").getAsString();
                    String eventName = object.get("name").getAsString();
                    BaseEntry item = new BaseEntry(eventId, eventName);
                    events.add(item);
                }
            }

            // Same pattern as events: each entry must carry both id and name.
            if (getJson().has("device")) {
                devices = new ArrayList<>();
                JsonArray array = getJson().get("device").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject object = array.get(i).getAsJsonObject();
                    String deviceId = object.get("id").getAsString();
                    String deviceName = object.get("name").getAsString();
                    BaseEntry item = new BaseEntry(deviceId, deviceName);
                    devices.add(item);
                }
            }

            // Entries from "playlist" feed playlists, which getPlaylists returns.
            if (getJson().has("playlist")) {
                playlists = new ArrayList<>();
                JsonArray array = getJson().get("playlist").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject object = array.get(i).getAsJsonObject();
                    String playlistId = object.get("id").getAsString();
                    String playlistName = object.get("name").getAsString();
                    BaseEntry item = new BaseEntry(playlistId, playlistName);
                    playlists.add(item);
                }
            }

            if (getJson().has("project")) {
                projects = new ArrayList<>();
                JsonArray array = getJson().get("project").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject object = array.get(i).getAsJsonObject();
                    String projectId = object.get("id").getAsString();
                    String projectName = object.get("name").getAsString();
                    BaseEntry item = new BaseEntry(projectId, projectName);
                    projects.add(item);
                }
            }
        }
    }

    /**
     * Null when the reply was not a success or had no "event" array.
     */
    public ArrayList<BaseEntry> getEvents() {
        return events;
    }

    /**
     * Null when the reply was not a success or had no "playlist" array.
     */
    public ArrayList<BaseEntry> getPlaylists() {
        return playlists;
    }
}
