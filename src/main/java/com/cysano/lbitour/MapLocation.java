package com.cysano.lbitour;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

// Keep track of the last map location and measure how far the map has
// moved from it.

public class MapLocation
{
	public double Lat;
	public double Lng;
	public int Zoom;

	/**
	 * Snapshot of the map center and zoom, for later compareLocation calls.
	 */
	public void setLocation(MapView m)
	{
		GeoPoint p = m.getMapCenter();
		Lat = p.getLatitudeE6() / 1E6;
		Lng = p.getLongitudeE6() / 1E6;
		Zoom = m.getZoomLevel();
	}
	
	public int compareLocation(MapView m)
	{
		GeoPoint p = m.getMapCenter();
		// Each zoom level of change counts as 4.
		int zoomDiff = Math.abs(m.getZoomLevel() - Zoom) * 4;
		// Thousandths of a degree, truncated: a shift of 0.0125 degrees gives 12.
		int latDiff = (int)(Math.abs(p.getLatitudeE6() / 1E6 - Lat) * 1000);
		int lngDiff = (int)(Math.abs(p.getLongitudeE6() / 1E6 - Lng) * 1000);
		
		// Multiply by zoom level so that lat/lng differentials are even
		
		int multiplier = m.getZoomLevel() - Constants.MIN_ZOOM;
		multiplier = multiplier * multiplier;

		// A larger result means the map moved further from the stored snapshot.
		return zoomDiff + (latDiff * multiplier) + (lngDiff * multiplier);
	}

	// Detect when the map center is outside the preset bounding box and move
	// it back toward the box, or to the box center if it is far outside.
	// Returns true if the map was recentered.

	public static boolean outOfBounds(MapView m)
	{
		GeoPoint p = m.getMapCenter();
		double lt = p.getLatitudeE6() / 1E6;
		double ln = p.getLongitudeE6() / 1E6;

		if (lt < Constants.BBOX_MIN_LAT)
		{
			// Nudge by 0.01 degree. If still outside, jump to the box center (latitude 39.636589).
			lt += .01;
			if (lt < Constants.BBOX_MIN_LAT)
				lt = (Constants.BBOX_MIN_LAT + Constants.BBOX_MAX_LAT) / 2;
		}
		
		if (lt > Constants.BBOX_MAX_LAT)
		{
			lt -= .01;
			if (lt > Constants.BBOX_MAX_LAT)
				lt = (Constants.BBOX_MIN_LAT + Constants.BBOX_MAX_LAT) / 2;
		}
		
		if (ln < Constants.BBOX_MIN_LNG)
		{
			// Same rule for longitude; the box center is -74.19033.
			ln += .01;
			if (ln < Constants.BBOX_MIN_LNG)
				ln = (Constants.BBOX_MIN_LNG + Constants.BBOX_MAX_LNG) / 2;
		}
		
		if (ln > Constants.BBOX_MAX_LNG)
		{
			ln -= .01;
			if (ln > Constants.BBOX_MAX_LNG)
				ln = (Constants.BBOX_MIN_LNG + Constants.BBOX_MAX_LNG) / 2;
		}
		
		GeoPoint n = new GeoPoint((int)(lt * 1E6), (int)(ln * 1E6));
		// Compared in microdegrees. A center already inside is left alone, and the method returns
		// false.
		if (!n.equals(p))
		{
			m.getController().setCenter(n);
			return true;
		}

		return false;
	}
	
}
