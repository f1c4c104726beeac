/*
 * Draws the location markers on a Google Maps view and reacts to taps and drags. The list passed
 * to the constructor backs the overlay, and populate() reads it through size and createItem. A tap
 * stores that item's location as the shared destination and opens either the rental screen or
 * directions, and every touch event also tells the owning MapViewActivity that the map may have
 * moved.
 */
package com.cysano.lbitour;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.List;

public class LocationOverlay extends ItemizedOverlay<LocationOverlayItem>
{
    private List<LocationOverlayItem> locations;
    private MapViewActivity activity; 

    public LocationOverlay(Drawable icon, List<LocationOverlayItem> loc, MapViewActivity activity)
    {
        super(boundCenterBottom(icon));
        this.locations = loc;
        this.activity = activity;
        // Must follow the assignment of locations, because populate() calls size and createItem.
        populate();
    }

    @Override
    protected LocationOverlayItem createItem(int i)
    {
        return (locations.get(i));
    }

    public static Drawable centerBottom(Drawable drawable)
    {
    	return(boundCenterBottom(drawable));
  	}

    @Override
    public int size()
    {
        return (locations.size());
    }

    @Override
    protected boolean onTap(int i)
    {	
		TourApplication app = (TourApplication)activity.getApplication();
		app.Destination = locations.get(i).getLocation();
		// Rentals open the rental screen with Value as the listing number; other locations go to
		// directions, which reads Destination.
		if (app.Destination.RentalFlag)
		{
			Intent intent = new Intent(Constants.INTENT_RENTAL);
			intent.putExtra(Constants.RENTAL_EXTRA, app.Destination.Value);
			activity.startActivity(intent);
		}
		else
		{
			Intent make_dir = new Intent(Constants.INTENT_DIRECTIONS);
			activity.startActivity(make_dir);
		}

        return (true);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{
		boolean ret = super.onTouchEvent(event, mapView);
		activity.mapMoved();
		return ret;
	}

}
