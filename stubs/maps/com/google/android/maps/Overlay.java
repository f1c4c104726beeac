package com.google.android.maps;

import android.view.MotionEvent;

/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry serves.
 * Only the members the app calls; no tiles and no drawing.
 */

public abstract class Overlay {
	/**
	 * Sees every touch event of the map; true consumes it.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * A tap on the map at p; true when this overlay handled it.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
