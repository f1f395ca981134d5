// Stand-in for com.google.android.gms.location.LocationRequest (Play services location, an AAR): only the members this app calls.
package com.google.android.gms.location;

public final class LocationRequest {
    private long interval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
