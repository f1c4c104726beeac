/*
 * Plain record for one map location: label, coordinates, phone number, a numeric value and a
 * rental flag; toString returns the label so lists show it.
 */
package com.cysano.lbitour;

public class LocationItem
{
	public LocationItem()
	{
	}

	public LocationItem(int val, String desc, double lt, double ln, String num)
	{
		Value = val;
		Description = desc;
		Latitude = lt;
		Longitude = ln;
		PhoneNum = num;
	}
	
	public int Value;
	public String Description;
	public double Latitude;
	public double Longitude;
	public String PhoneNum;
	public boolean RentalFlag;

	@Override
	public String toString()
	{
		return Description;
	}

}
