/*
 * Reports whether the screen is on by turning PowerManager's boolean into one of two int codes.
 */
package com.dravilix.catlock.utils;

import android.content.Context;
import android.os.PowerManager;

public class Utils {

	public static final int SCREEN_ON = 65;
	public static final int SCREEN_OFF = 1010;

	@SuppressWarnings("deprecation")
	public static int getScreenStatus(Context context)
	{
		int screenStatus;
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// This platform call is deprecated, which is why the method suppresses deprecation
		// warnings.
		boolean isScreenOn = powerManager.isScreenOn();
		if (isScreenOn)
		{
			screenStatus = SCREEN_ON;
		}
		else
		{
			screenStatus = SCREEN_OFF;
		}
		return screenStatus;
	}
}
