package com.cysano.lbitour;

import android.app.Application;

/**
 * Shared state of the screens: the last GPS fix (0 when none yet) and the place picked on the map.
 */
public class TourApplication extends Application
{
	public double Latitude;
	public double Longitude;
	public LocationItem Destination;
}
