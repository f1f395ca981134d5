package com.pelvinor.cloud.beacon;

import com.google.android.gms.maps.model.LatLng;

public class MapMarker {
    private int count;
    private LatLng location;
    private String name;

    public MapMarker(String paramString, double paramDouble1, double paramDouble2) {
        this.name = paramString;
        this.location = new LatLng(paramDouble1, paramDouble2);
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

    public void setCount(int paramInt) {
        this.count = paramInt;
    }
}
