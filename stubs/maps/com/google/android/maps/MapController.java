package com.google.android.maps;

/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry serves.
 * Only the members the app calls; no tiles and no drawing.
 */

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		return zoomLevel;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}
}
