/*
 * Parses a text response into LocationItem records. Fields are separated by '|' and each record
 * ends with CR LF.
 */
package com.cysano.lbitour;

import java.util.Vector;

public class ParseLocation {

	public LocationItem[] Parsed; 
	
	/**
	 * Location records read Value|Description|Latitude|Longitude|PhoneNum, and rental records read
	 * Value|Description|Latitude|Longitude. Example: "7|Park|40.1|-75.2|5551234\r\n" gives
	 * PhoneNum "5551234". Text after the last CR is dropped, and a malformed number throws
	 * NumberFormatException out of the constructor.
	 */
	public ParseLocation(String data, boolean rentalFlag) {
		Vector<LocationItem> vec = new Vector<LocationItem>();
		int place = 0;
		int state = 0;
		LocationItem item = new LocationItem();
		for (int i=0; i < data.length(); i++) {
			switch(data.charAt(i)) {
			case '|':
				switch (state) {
				case 0: 
					item.Value = Integer.parseInt(data.substring(place,i)); break;
				case 1: 
					item.Description = data.substring(place,i); break;
				case 2:
					item.Latitude = Double.parseDouble(data.substring(place,i)); break;
				case 3: 
					item.Longitude = Double.parseDouble(data.substring(place,i)); break;
				// A fifth or later '|' in a record is skipped, but it still moves the field start.
				default:
				}
				place = i+1;
				state++; 
				break;
			case 13:
				// new location
				if (rentalFlag) {
					item.Longitude = Double.parseDouble(data.substring(place, i));
					item.RentalFlag = true;
				} else item.PhoneNum = data.substring(place, i);
				vec.addElement(item);
				item = new LocationItem();
				place = i+2; // skip \n
				state = 0;
				break;
			}
		}
		Parsed = new LocationItem[vec.size()];
		vec.copyInto(Parsed);
	}
}
