/*
 * Parses a JSON string holding a "results" array into MapMarker places, each named by "name",
 * placed by an optional "location" object and given an optional "num" count. Any exception is
 * swallowed, so callers check isOk before reading the list.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.MapMarker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlaceSearchResponse {
    /**
     * Set to true before the loop runs, so if a later entry fails to parse, ok stays true and the
     * list holds only the places read before it.
     */
    private boolean ok;
    private ArrayList<MapMarker> places;

    public PlaceSearchResponse(String content) {
        ok = false;
        try {
            JSONObject object = new JSONObject(content);
            JSONArray jsonArray = (JSONArray) object.get("results");
            if (jsonArray.length() > 0) {
                places = new ArrayList<>();
                ok = true;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject finalObject = jsonArray.getJSONObject(i);
                    String name = finalObject.getString("name");
                    // An entry without "location" keeps 0 for both coordinates.
                    double longitude = 0;
                    double latitude = 0;
                    if (finalObject.has("location")) {
                        longitude = finalObject.getJSONObject("location").getDouble("lng");
                        latitude = finalObject.getJSONObject("location").getDouble("lat");
                    }
                    MapMarker item = new MapMarker(name, latitude ,longitude);
                    if (finalObject.has("num")) {
                        item.setCount(finalObject.getInt("num"));
                    }
                    places.add(item);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Null when parsing stopped before the array or when the array was empty.
     */
    public ArrayList<MapMarker> getPlaces() {
        return places;
    }

    public boolean isOk() {
        return ok;
    }

}
