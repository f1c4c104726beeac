/*
 * Holds the app-wide values that the activities share: intent actions and extra keys passed
 * between screens, preference names, and the map's start point, minimum zoom and bounding box.
 */
package com.cysano.lbitour;

public class Constants
{
		/**
		 * Sent as the r parameter of the news, location, rental and ad requests.
		 */
		public static final int REALTY_NUM = 18;
		public static final String REALTY_ID = "18AFF";

		public static final String REALTY_SHORTCUT = "weichertlbi";
		/**
		 * MapLocation.compareLocation squares the zoom minus this value, so at this zoom only zoom
		 * changes count.
		 */
		public static final int MIN_ZOOM = 13;
		public static final int MSG_DONE = 2;
		public static final int MSG_CANCEL = 1;
		public static final String KEY_DEVICEID = "DEVICEID";
		public static final String KEY_LASTRUN = "LASTRUN";
		public static final String INTENT_INFO = "com.cysano.lbitour.INFO";
		public static final String INTENT_REALTY = "com.cysano.lbitour.REALTY";
		public static final String INTENT_MAP_ACTIVITY = "com.cysano.lbitour.VIEW_MAP";
		public static final String INTENT_DIRECTIONS = "com.cysano.lbitour.DIRECTIONS";
		public static final String INTENT_RENTAL = "com.cysano.lbitour.RENTAL";
		public static final String INTENT_RENTAL_SEARCH = "com.cysano.lbitour.RENTAL_SEARCH";
		public static final String CLOUDMADE_EXTRA = "CLOUDMADE";
		public static final String LOCATION_EXTRA = "LOCATION";
		public static final String RENTAL_EXTRA = "RENTAL";
		public static final String PREFS_PRIVATE = "PREFS_PRIVATE";
		public static final String NEWS_EXTRA = "NEWS";
		/**
		 * Used as the notification id, so each new news notification replaces the previous one.
		 */
		public static final int NOTIFY_NEWS = 1;
		/**
		 * MapLocation.outOfBounds moves the map center back inside these four limits, or to their
		 * midpoint when it is far outside.
		 */
		public static final double BBOX_MIN_LAT = 39.497881;
		public static final double BBOX_MIN_LNG = -74.313926;
		public static final double BBOX_MAX_LAT = 39.775297;
		public static final double BBOX_MAX_LNG = -74.066734;
		/**
		 * DirectionsActivity starts the route here when no position has been stored.
		 */
		public static final double INIT_LATITUDE = 39.65107;
		public static final double INIT_LONGITUDE = -74.174721;
		public static final boolean SHOW_AD = true;
}
