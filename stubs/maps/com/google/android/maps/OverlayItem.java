/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
 * serves: only the members that the app calls. It keeps what the app gives it and draws no tiles.
 */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
