/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
 * serves: only the members that the app calls. It keeps what the app gives it and draws no tiles.
 */
package com.google.android.maps;

public class MapController {
	private GeoPoint center;
	private int zoom;

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		return zoom;
	}
}
