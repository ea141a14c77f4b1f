/*
 * Stand-in for the Google Maps SDK's map, a renderer that is not rebuilt: it keeps the markers
 * added to it, and its MapView draws them as dots with their titles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final MapView view;
    private final List<MarkerOptions> markers = new ArrayList<>();

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
        view.invalidate();
    }

    /** Stand-in only: the markers added, as the map shows them. */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }
}
