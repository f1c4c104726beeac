package com.cysano.lbitour;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class DeviceId
{
	// Generate device if not already assign and return device Id

	public static String getDeviceId(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences(Constants.PREFS_PRIVATE, Context.MODE_PRIVATE);
		String deviceId = prefs.getString(Constants.KEY_DEVICEID, "");

		// Assign device ID if not done already

		if (deviceId == "")
		{
			Random ran = new Random(); 
			// A random double in [0, 1000000) as text. commit() writes synchronously, so the next
			// call reads the same id.
			deviceId = String.valueOf(ran.nextDouble() * 1000000.0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(Constants.KEY_DEVICEID, deviceId);
			editor.commit();
		}

		return deviceId;
	}
}
