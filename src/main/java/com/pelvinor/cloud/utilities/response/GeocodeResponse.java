/*
 * Turns an already parsed JSON object with a "results" array into MapMarker entries. Each is named
 * by "formatted_address" and placed at geometry.location. Exceptions are swallowed; ok means a
 * non-empty array was reached.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.MapMarker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class GeocodeResponse {
    private boolean ok;
    private ArrayList<MapMarker> results;

    public GeocodeResponse(JSONObject object) {
        ok = false;
        try {
            // A missing "results" member or a non-array value throws, leaving ok false and results
            // null.
            JSONArray jsonArray = (JSONArray) object.get("results");
            if (jsonArray.length() > 0) {
                results = new ArrayList<>();
                ok = true;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject finalObject = jsonArray.getJSONObject(i);
                    String address = finalObject.getString("formatted_address");
                    // geometry.location is required here, unlike the optional location in place
                    // search. An entry without it ends parsing, and ok stays true with the entries
                    // read before it.
                    double longitude = finalObject.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                    double latitude = finalObject.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                    MapMarker item = new MapMarker(address, latitude ,longitude);
                    results.add(item);
                }
            }
        } catch (Exception e) {

        }
    }

    public ArrayList<MapMarker> getResults() {
        return results;
    }

    public boolean isOk() {
        return ok;
    }

}
