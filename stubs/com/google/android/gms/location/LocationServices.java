// Stand-in for com.google.android.gms.location.LocationServices (Play services location, an AAR): only the members this app calls.
// The fused provider hands on to the framework LocationManager of the client's context: it reports the last known
// location (posted to the main looper), then every update of the GPS and network providers, until the client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            final LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm == null)
                return;
            final android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (last == null || l.getTime() > last.getTime()))
                        last = l;
                    lm.requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());
                } catch (RuntimeException e) {
                    // provider missing or permission refused: no updates from it
                }
            }
            client.addOnDisconnect(new Runnable() {
                @Override
                public void run() {
                    lm.removeUpdates(forward);
                }
            });
            if (last != null) {
                final Location first = last;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLocationChanged(first);
                    }
                });
            }
        }
    };

    private LocationServices() {
    }
}
