/*
 * Stand-in for Google Maps v1's MapController: moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        // Jumps to the point at once, unlike Maps v1, which animates there.
        mapView.center = point;
        mapView.requestLayout();
    }

    /** Zoom level 1 shows the whole world; each level halves the span. */
    public int setZoom(int zoomLevel) {
        int level = Math.max(1, Math.min(21, zoomLevel));
        mapView.latSpanE6 = 180000000 >> (level - 1);
        mapView.lonSpanE6 = 360000000 >> (level - 1);
        mapView.requestLayout();
        return level;
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.latSpanE6 = Math.max(latSpanE6, 1);
        mapView.lonSpanE6 = Math.max(lonSpanE6, 1);
        mapView.requestLayout();
    }
}
