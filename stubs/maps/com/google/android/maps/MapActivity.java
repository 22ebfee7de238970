/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
 * serves: only the members that the app calls. It keeps what the app gives it and draws no tiles.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
