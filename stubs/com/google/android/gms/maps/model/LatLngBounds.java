// Stand-in for com.google.android.gms.maps.model.LatLngBounds (Play services maps, an AAR): only the members this app calls.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public static final class Builder {
        public Builder include(LatLng point) {
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds();
        }
    }
}
