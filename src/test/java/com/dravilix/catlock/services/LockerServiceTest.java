/*
 * Drives LockerService with broadcasts and touch events, then checks the overlays it adds to the
 * window manager. send runs the main looper after each broadcast so that posted work finishes
 * before any assertion. overlays reads the views the shadow window manager holds. lock is the
 * shared way into a locked state: a screen-off, a real wait past FIVE_SECOND, then a screen-on, in
 * that order.
 */
package com.dravilix.catlock.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.dravilix.catlock.R;

import java.time.Duration;
import java.util.List;

/**
 * Creates and starts LockerService, as BootReceiver has it started, on a 720x1280 screen,
 * 1.5 x 1.6 times the 480x800 reference. The five-second rule reads the real clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockerServiceTest {

	private Application app;

	@Before
	public void setUp() {
		// The field is static, so an attached flag left by an earlier test would carry into this
		// one unless it is cleared here.
		LockerService.isViewAttachedOnWindow = false;
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(LockerService.class).create().startCommand(0, 1);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void call(String state) {
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	private List<View> overlays() {
		ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return windowManager.getViews();
	}

	private View lock() throws InterruptedException {
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		// The extra 100 ms keeps the wall-clock gap clearly past the threshold.
		Thread.sleep(LockerService.FIVE_SECOND + 100);
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(1, overlays().size());
		return overlays().get(0);
	}

	private static void assertPlaced(View view, int left, int top, int width, int height) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(left, p.leftMargin);
		assertEquals(top, p.topMargin);
		assertEquals(width, p.width);
		assertEquals(height, p.height);
	}

	private static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void screenOnAfterFiveSecondsShowsTheScaledLockScreen() throws InterruptedException {
		// Off then on at once, well inside five seconds, must add no overlay.
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(overlays().isEmpty());

		View overlay = lock();
		ImageView cat = overlay.findViewById(R.id.imageview_cat);
		assertTrue(((AnimationDrawable) cat.getDrawable()).isRunning());
		assertPlaced(cat, 415, 8, 280, 427);
		assertPlaced(overlay.findViewById(R.id.imageview_bowl), 30, 1120, 180, 96);
		assertPlaced(overlay.findViewById(R.id.imageview_place), 502, 368, 225, 177);
	}

	@Test
	public void draggingTheBowlsCentreInsideThePlaceUnlocks() throws InterruptedException {
		View overlay = lock();
		View bowl = overlay.findViewById(R.id.imageview_bowl);

		// A move off the left edge is ignored; a centre on the place's edge (x 502) is not inside.
		touch(bowl, MotionEvent.ACTION_DOWN, 100, 1150);
		// The bowl keeps its grab offset (100-30=70, 1150-1120=30), so left=482-70=412 and
		// top=432-30=402. Its centre x is 412+90=502.
		touch(bowl, MotionEvent.ACTION_MOVE, 482, 432);
		// This would give left=0-70=-70, so the move is dropped and the margins stay at 412,402.
		touch(bowl, MotionEvent.ACTION_MOVE, 0, 432);
		assertPlaced(bowl, 412, 402, 180, 96);
		touch(bowl, MotionEvent.ACTION_UP, 0, 432);
		// A drop outside the place puts the bowl back at its start position.
		assertPlaced(bowl, 30, 1120, 180, 96);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, overlays().size());

		touch(bowl, MotionEvent.ACTION_DOWN, 100, 1150);
		// left=540-70=470 gives centre (560, 450), inside the place's 502..727 by 368..545.
		touch(bowl, MotionEvent.ACTION_MOVE, 540, 432);
		touch(bowl, MotionEvent.ACTION_UP, 540, 432);
		AnimationDrawable cat = (AnimationDrawable) ((ImageView) overlay.findViewById(R.id.imageview_cat)).getDrawable();
		assertEquals(R.drawable.frame_drinking, shadowOf(cat).getCreatedFromResId());
		assertTrue(cat.isRunning());
		int flags = ((WindowManager.LayoutParams) overlay.getLayoutParams()).flags;
		// While the cat drinks, the overlay no longer takes touches but is still attached.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
		assertEquals(1, overlays().size());

		// Off and on again before the overlay goes: the new lock outlives the old one's removal.
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		send(new Intent(Intent.ACTION_SCREEN_ON));
		// Two seconds covers the old overlay's pending removal, and exactly one overlay must
		// remain.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, overlays().size());
		bowl = overlays().get(0).findViewById(R.id.imageview_bowl);
		touch(bowl, MotionEvent.ACTION_DOWN, 100, 1150);
		touch(bowl, MotionEvent.ACTION_MOVE, 540, 432);
		touch(bowl, MotionEvent.ACTION_UP, 540, 432);
		// After a successful drop, the overlay is gone within two seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(overlays().isEmpty());
	}

	@Test
	public void callsHideTheLockAndOnlyAnIncomingOneBringsItBack() throws InterruptedException {
		// While unlocked, a call's end shows nothing and leaves the next screen-on to lock.
		call(TelephonyManager.EXTRA_STATE_RINGING);
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(overlays().isEmpty());
		lock();

		// A ringing call removes the lock, and returning to idle restores it.
		call(TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue(overlays().isEmpty());
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(1, overlays().size());

		// An off-hook call also removes the lock, but its idle does not bring it back.
		call(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertTrue(overlays().isEmpty());
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(overlays().isEmpty());
	}
}
