// Stand-in for com.google.android.gms.maps.MapsInitializer (Play services maps, an AAR): only the members this app calls.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
