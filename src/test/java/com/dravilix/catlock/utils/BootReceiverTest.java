/*
 * Sends BOOT_COMPLETED, checks that the manifest's receiver asks for LockerService, and then
 * starts that service with the same intent. It asserts that the keyguard lock reports disabled and
 * that receivers exist for screen-on, screen-off and phone-state broadcasts.
 */
package com.dravilix.catlock.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dravilix.catlock.services.LockerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Starts the app as Android does at boot: BOOT_COMPLETED to the manifest's receiver, then the service it asks for. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void bootStartsLockerServiceWhichTakesOverTheLock() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Receiver work is queued on the main looper, so the started-service request is only
		// recorded after idle.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LockerService.class.getName(), started.getComponent().getClassName());

		Robolectric.buildService(LockerService.class, started).create().startCommand(0, 1);
		KeyguardManager km = app.getSystemService(KeyguardManager.class);
		// A disabled lock shows that starting the service has switched the keyguard off.
		assertFalse(shadowOf(km.newKeyguardLock("IN")).isEnabled());
		ShadowApplication shadowApp = shadowOf(app);
		assertTrue(shadowApp.hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
		assertTrue(shadowApp.hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertTrue(shadowApp.hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
	}
}
