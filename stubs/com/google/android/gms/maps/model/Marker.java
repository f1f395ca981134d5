// Stand-in for com.google.android.gms.maps.model.Marker (Play services maps, an AAR): only the members this app calls.
// A marker is a label in its MapView that shows its title; the map keeps the list of markers on it.
package com.google.android.gms.maps.model;

import android.widget.TextView;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final TextView label;
    private final List<Marker> owner;

    public Marker(MarkerOptions options, TextView label, List<Marker> owner) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.label = label;
        this.owner = owner;
        label.setText(title);
        label.setTag(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        owner.remove(this);
        if (label.getParent() instanceof android.view.ViewGroup)
            ((android.view.ViewGroup) label.getParent()).removeView(label);
    }

    public void showInfoWindow() {
        label.setText(title + "\n" + position.latitude + "," + position.longitude);
    }
}
