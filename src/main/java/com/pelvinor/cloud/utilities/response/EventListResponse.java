/*
 * Builds DetailedEntry events from the items under "event" in a successful reply. Each item
 * supplies id and name, plus optional type, start, end and breaktime values. events stays null
 * when the reply is not a success. It is an empty list when a success has no "event" member.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.DetailedEntry;

import e.c.b.g_2;
import e.c.b.m;

import java.util.ArrayList;

public class EventListResponse extends BaseResponse2 {
    private ArrayList<DetailedEntry> events;

    public EventListResponse(String content) {
        super(content);
        if (isSuccess()) {
            events = new ArrayList<>();
            if (getJson().c("event")) {
                g_2 array = getJson().a("event").d().a("items").c();
                for (int i = 0; i < array.size(); i++) {
                    m object = array.get(i).d();
                    // id and name are read without a presence check, unlike the fields below.
                    String eventId = object.a("id").f();
                    String eventName = object.a("name").f();
                    // An optional field the item lacks stays null, so DetailedEntry receives null
                    // rather than an empty string.
                    String eventType = null;
                    String startTime = null;
                    String endTime = null;
                    String breakTime = null;
                    if (object.c("type")) {
                        eventType = object.a("type").f();
                    }
                    if (object.c("start")) {
                        startTime = object.a("start").f();
                    }
                    if (object.c("end")) {
                        endTime = object.a("end").f();
                    }
                    if (object.c("breaktime")) {
                        breakTime = object.a("breaktime").f();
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
