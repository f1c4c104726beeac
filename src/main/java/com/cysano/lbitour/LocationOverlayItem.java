/*
 * Map marker for one LocationItem, kept so that a tap can find the location again. Rentals get the
 * rental icon anchored at its bottom center, and other items return no marker of their own.
 */
package com.cysano.lbitour;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class LocationOverlayItem extends OverlayItem
{
	private LocationItem location;
	private Drawable rentalIcon;

	public LocationOverlayItem(LocationItem li, Drawable rentalIcon)
	{
		// GeoPoint takes micro-degrees, so a latitude of 39.5 becomes 39500000.
		super(new GeoPoint((int)(li.Latitude * 1E6), (int)(li.Longitude * 1E6)), li.Description, "");
		location = li;
		this.rentalIcon = rentalIcon;
	}

	public LocationItem getLocation()
	{
		return location;
	}

	@Override
	public Drawable getMarker(int stateBitset)
	{
		Drawable marker = null;
		if (location.RentalFlag)
			marker = LocationOverlay.centerBottom(rentalIcon);
		return marker;
	}
}
