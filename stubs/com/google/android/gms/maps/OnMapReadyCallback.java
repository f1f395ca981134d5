// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Play services maps, an AAR): only the members this app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
