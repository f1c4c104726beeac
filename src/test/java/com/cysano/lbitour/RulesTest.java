/*
 * Checks the record parser and the map's bounds and movement rules directly, with no server
 * involved.
 */
package com.cysano.lbitour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the map jobs rest on: reading the server's records and keeping the map in bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {

	@Test
	public void recordsOfPlacesAndRentals() {
		// Records end in CRLF and their fields are split by |; the third record has too few fields
		// and yields no item, and an empty phone field gives an empty string.
		LocationItem[] places = new ParseLocation("101|Beach|39.5|-74.1|609-555-0101\r\n102|Grill|39.6|-74.2|\r\n103|cut", false).Parsed;
		assertEquals(2, places.length);
		assertEquals(101, places[0].Value);
		assertEquals("Beach", places[0].Description);
		assertEquals(39.5, places[0].Latitude, 0);
		assertEquals(-74.1, places[0].Longitude, 0);
		assertEquals("609-555-0101", places[0].PhoneNum);
		assertFalse(places[0].RentalFlag);
		assertEquals("", places[1].PhoneNum);

		// Rental records have four fields, so there is no phone and it stays null.
		LocationItem[] rentals = new ParseLocation("1201|Cottage|39.65|-74.17\r\n", true).Parsed;
		assertEquals(-74.17, rentals[0].Longitude, 0);
		assertTrue(rentals[0].RentalFlag);
		assertNull(rentals[0].PhoneNum);
		assertEquals(0, new ParseLocation("", true).Parsed.length);
	}

	@Test
	public void mapCenterIsKeptInsideTheIsland() {
		MapView map = new MapView(app(), null);
		map.getController().setCenter(new GeoPoint(39651070, -74174721));
		assertFalse(MapLocation.outOfBounds(map));

		map.getController().setCenter(new GeoPoint(39490000, -74174721));
		assertTrue("a little south is nudged north", MapLocation.outOfBounds(map));
		// A latitude of 39.49 is nudged back to the 39.50 edge, to within one microdegree.
		assertEquals(39500000, map.getMapCenter().getLatitudeE6(), 1);

		map.getController().setCenter(new GeoPoint(39651070, -73000000));
		assertTrue("far east jumps to the box's middle", MapLocation.outOfBounds(map));
		// A longitude far to the east resets to -74.19033, while the latitude is left as it was.
		assertEquals(-74190330, map.getMapCenter().getLongitudeE6(), 1);
		assertEquals(39651070, map.getMapCenter().getLatitudeE6());
	}

	@Test
	public void onlyAMoveOfSomeThousandthsOrAZoomCounts() {
		MapView map = new MapView(app(), null);
		map.getController().setZoom(17);
		map.getController().setCenter(new GeoPoint(39651070, -74174721));
		MapLocation last = new MapLocation();
		last.setLocation(map);

		// A pan of 0.0005 degrees on each axis scores 0, while 0.002 north scores above 5.
		map.getController().setCenter(new GeoPoint(39651570, -74174221));
		assertEquals("under a thousandth", 0, last.compareLocation(map));
		map.getController().setCenter(new GeoPoint(39653070, -74174721));
		assertTrue(last.compareLocation(map) > 5);
		map.getController().setCenter(new GeoPoint(39651070, -74174721));
		map.getController().setZoom(15);
		// A zoom change on its own also scores above 5.
		assertTrue(last.compareLocation(map) > 5);

		last.setLocation(map);
		map.getController().setCenter(new GeoPoint(39653070, -74174721));
		assertTrue("a pan counts at a lower zoom too", last.compareLocation(map) > 5);
	}
}
