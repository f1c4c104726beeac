package com.google.android.maps;

import android.graphics.drawable.Drawable;

/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry serves.
 * Only the members the app calls; no tiles and no drawing.
 */

public class OverlayItem {
	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	/**
	 * Null makes the overlay use its default marker.
	 */
	public Drawable getMarker(int stateBitset) {
		return null;
	}
}
