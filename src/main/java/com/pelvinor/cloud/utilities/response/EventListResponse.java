/*
 * Builds DetailedEntry events from the items under "event" in a successful reply. Each item
 * supplies id and name, plus optional type, start, end and breaktime values. events stays null
 * when the reply is not a success. It is an empty list when a success has no "event" member.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.DetailedEntry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class EventListResponse extends BaseResponse2 {
    private ArrayList<DetailedEntry> events;

    public EventListResponse(String content) {
        super(content);
        if (isSuccess()) {
            events = new ArrayList<>();
            if (getJson().has("event")) {
                JsonArray array = getJson().get("event").getAsJsonObject().get("items").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject object = array.get(i).getAsJsonObject();
                    // id and name are read without a presence check, unlike the fields below.
                    String eventId = object.get("id").getAsString();
                    String eventName = object.get("name").getAsString();
                    // An optional field the item lacks stays null, so DetailedEntry receives null
                    // rather than an empty string.
                    String eventType = null;
                    String startTime = null;
                    String endTime = null;
                    String breakTime = null;
                    if (object.has("type")) {
                        eventType = object.get("type").getAsString();
                    }
                    if (object.has("start")) {
                        startTime = object.get("start").getAsString();
                    }
                    if (object.has("end")) {
                        endTime = object.get("end").getAsString();
                    }
                    if (object.has("breaktime")) {
                        breakTime = object.get("breaktime").getAsString();
                    }

                    DetailedEntry item = new DetailedEntry(eventId, eventName, eventType, startTime, endTime, breakTime);
                    events.add(item);
                }
            }

        }
    }

    public ArrayList<DetailedEntry> getEvents() {
        return events;
    }
}
