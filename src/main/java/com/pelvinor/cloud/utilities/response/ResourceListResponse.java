/*
 * Collects four lists of BaseEntry id/name pairs from a successful reply, one per top-level array:
 * "event", "device", "playlist" and "project". Each block runs on its own and allocates its list
 * only when its member is present. A list the reply lacks therefore stays null rather than empty,
 * and a failed reply leaves all four null.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.BaseEntry;

import e.c.b.g_2;
import e.c.b.m;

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
            if (getJson().c("event")) {
                events = new ArrayList<>();
                g_2 array = getJson().a("event").c();
                for (int i = 0; i < array.size(); i++) {
                    m object = array.get(i).d();
                    String eventId = object.a("id").f();
                    String eventName = object.a("name").f();
                    BaseEntry item = new BaseEntry(eventId, eventName);
                    events.add(item);
                }
            }

            // Same pattern as events: each entry must carry both id and name.
            if (getJson().c("device")) {
                devices = new ArrayList<>();
                g_2 array = getJson().a("device").c();
                for (int i = 0; i < array.size(); i++) {
                    m object = array.get(i).d();
                    String deviceId = object.a("id").f();
                    String deviceName = object.a("name").f();
                    BaseEntry item = new BaseEntry(deviceId, deviceName);
                    devices.add(item);
                }
            }

            // Entries from "playlist" feed playlists, which getPlaylists returns.
            if (getJson().c("playlist")) {
                playlists = new ArrayList<>();
                g_2 array = getJson().a("playlist").c();
                for (int i = 0; i < array.size(); i++) {
                    m object = array.get(i).d();
                    String playlistId = object.a("id").f();
                    String playlistName = object.a("name").f();
                    BaseEntry item = new BaseEntry(playlistId, playlistName);
                    playlists.add(item);
                }
            }

            if (getJson().c("project")) {
                projects = new ArrayList<>();
                g_2 array = getJson().a("project").c();
                for (int i = 0; i < array.size(); i++) {
                    m object = array.get(i).d();
                    String projectId = object.a("id").f();
                    String projectName = object.a("name").f();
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
