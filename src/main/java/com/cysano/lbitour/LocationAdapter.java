/*
 * Fills a list adapter from a string-array resource whose entries are id,label pairs, turning each
 * entry into a LocationType shown by its label.
 */
package com.cysano.lbitour;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

public class LocationAdapter extends ArrayAdapter<LocationType>
{
	public LocationAdapter(Context context, int textArrayResId, int textViewResId)
	{
		super(context, textViewResId);

		Resources res = context.getResources();
		String[] locations = res.getStringArray(textArrayResId);

		for (int i = 0; i < locations.length; ++i)
		{
			String loc = locations[i];
			// Splits at the first comma, so "3,Beaches" gives Id 3 and label Beaches, and later
			// commas stay in the label.
			int ix = loc.indexOf(",");
			LocationType lt = new LocationType();
			lt.Id = Integer.parseInt(loc.substring(0, ix));
			lt.Location = loc.substring(ix+1);
			add(lt);
		}
	}
}
