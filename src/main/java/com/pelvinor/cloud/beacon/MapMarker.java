/*
 * Pairs a name with a LatLng built from the given coordinates, plus a count that starts at 0 and
 * changes only through setCount.
 */
package com.pelvinor.cloud.beacon;

import com.google.android.gms.maps.model.LatLng;

public class MapMarker {
    private int count;
    private LatLng location;
    private String name;

    public MapMarker(String name, double latitude, double longitude) {
        this.name = name;
        this.location = new LatLng(latitude, longitude);
    }

    public String getName() {
        return this.name;
    }

    public LatLng getLocation() {
        return this.location;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
