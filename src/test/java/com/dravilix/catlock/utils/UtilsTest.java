/*
 * Checks that Utils.getScreenStatus maps the power manager's interactive state to SCREEN_ON and
 * SCREEN_OFF.
 */
package com.dravilix.catlock.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void screenStatusFollowsThePowerManager() {
		Application app = RuntimeEnvironment.getApplication();
		PowerManager powerManager = app.getSystemService(PowerManager.class);
		shadowOf(powerManager).setIsInteractive(true);
		assertEquals(Utils.SCREEN_ON, Utils.getScreenStatus(app));
		// The value is flipped in the same test to show each state is read fresh.
		shadowOf(powerManager).setIsInteractive(false);
		assertEquals(Utils.SCREEN_OFF, Utils.getScreenStatus(app));
	}
}
