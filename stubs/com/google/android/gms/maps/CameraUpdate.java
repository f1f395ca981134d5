// Stand-in for com.google.android.gms.maps.CameraUpdate (Play services maps, an AAR): only the members this app calls.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
