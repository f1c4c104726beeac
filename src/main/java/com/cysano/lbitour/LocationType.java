/*
 * Id and label of one location category; lists display the label.
 */
package com.cysano.lbitour;

public class LocationType
{
	public int Id;
	public String Location;

	@Override
	public String toString()
	{
		return Location;
	}
}
