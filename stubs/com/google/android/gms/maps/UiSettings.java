// Stand-in for com.google.android.gms.maps.UiSettings (Play services maps, an AAR): only the members this app calls.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
