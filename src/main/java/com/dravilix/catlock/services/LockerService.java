/*
 * Shows a full-screen overlay lock screen when the screen comes back on, after turning off the
 * system keyguard, and takes it down again when the user drags a bowl onto a target area next to
 * an animated cat. One broadcast receiver drives the flow: screen-off removes the overlay and
 * records the time, screen-on calls startLockScreen, and phone-state changes hide the overlay for
 * calls and may bring it back when the call ends. State shared between the receiver, the touch
 * listener and the removal handler lives in fields, mainly isViewAttachedOnWindow, isUnLockByUser
 * and the call flags. The overlay is removed through mHandlerUnlockScreen two seconds after a
 * correct drop.
 */
package com.dravilix.catlock.services;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravilix.catlock.R;

@SuppressLint("NewApi")
public class LockerService extends Service {

	/**
	 * Time of the last screen-off seen while no overlay was shown; screen-on compares against it
	 * to skip locking after brief screen-offs.
	 */
	private long mSystemTimeLast = 0;
	private WindowManager windowManager;
	WindowManager.LayoutParams params;
	/**
	 * True once the user has unlocked; a screen-off clears it, and a call that goes idle re-locks
	 * only while it is false.
	 */
	private boolean isUnLockByUser = false;
	private RelativeLayout layout;
	private int screenWidth;
	private int screenHeight;
	/**
	 * resultX, resultY, resultW and resultH are the target rectangle the bowl's centre must land
	 * in, set in startLockScreen.
	 */
	private int resultW;
	private int resultH;
	private ImageView mImageViewCat;
	private ImageView mImageViewBowl;
	private AnimationDrawable mAnimationDrawable;
	private ImageView mImageViewPlace;
	private View view;
	private int resultX;
	private int resultY;
	/**
	 * Whether the overlay view is thought to be added to the window manager; every removal path
	 * checks or clears it so removeView is not repeated.
	 */
	public static boolean isViewAttachedOnWindow;
	/**
	 * Set on off-hook without a ringing call first, so the idle that ends an outgoing call does
	 * not bring the lock back.
	 */
	protected boolean isOutGoingCall;
	protected long startMillis;
	protected long endMillis;
	protected static final long FIVE_SECOND = 5000;
	public static String PACKAGE_NAME;
	private boolean isReceiverRegistered;

	@Override
	public void onCreate() {
		// Starting as unlocked means a call ending before the first screen-off does not show the
		// lock.
		isUnLockByUser = true;
		mSystemTimeLast = System.currentTimeMillis();
		registerReceiver();
		super.onCreate();
	}

	private void registerReceiver() {
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyguardLock = km.newKeyguardLock("IN");
		// Runs on every start command, so the keyguard is turned off again each time the service
		// is started.
		keyguardLock.disableKeyguard();

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Each start turns the keyguard off again, but the receiver is registered only once.
		if (!isReceiverRegistered) {
			registerReceiver(mBroadcastReceiver, intentFilter);
			isReceiverRegistered = true;
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		private boolean isCallComing;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				String extra = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

				// A ringing call hides the overlay so the call can be answered; isCallComing then
				// blocks screen-on locking and stops screen-off from clearing isUnLockByUser.
				if (extra.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					isCallComing = true;
					if (windowManager != null) {
						if (view != null && isViewAttachedOnWindow) {
							isViewAttachedOnWindow = false;
							windowManager.removeView(view);
						}
					}
				} else if (extra.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					if (!isOutGoingCall) {
						if (!isUnLockByUser) {
							// The flag is set before the view is added here, whereas the screen-on
							// branch sets it after.
							isViewAttachedOnWindow = true;
							startLockScreen(context);
						}
					}
					isOutGoingCall = false;

					isCallComing = false;
				} else if (extra.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					if (windowManager != null) {
						if (view != null && isViewAttachedOnWindow) {
							isViewAttachedOnWindow = false;
							windowManager.removeView(view);
						}
					}
					if (!isCallComing) {
						isOutGoingCall = true;
					}
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// Only a screen-off with no overlay showing restarts the five-second window.
				if (!isViewAttachedOnWindow) {
					mSystemTimeLast = System.currentTimeMillis();
				}
				if (!isCallComing) {
					isUnLockByUser = false;
				}
				if (windowManager != null) {
					if (view != null && isViewAttachedOnWindow) {
						isViewAttachedOnWindow = false;
						try {
							windowManager.removeView(view);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				long elapsedMillis = System.currentTimeMillis() - mSystemTimeLast;
				// Example: screen off at time t with no overlay, on again at t+3000 ms gives 3000,
				// not over 5000, so no lock; at t+6000 it locks.
				if (!isCallComing && !isViewAttachedOnWindow && elapsedMillis > FIVE_SECOND) {
					startLockScreen(context);
					isViewAttachedOnWindow = true;
				}
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		registerReceiver();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Handles message 1, posted two seconds after a correct drop; finally clears the flag even if
	 * removeView throws.
	 */
	private Handler mHandlerUnlockScreen = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (windowManager != null) {
				try {
					windowManager.removeView(view);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					isViewAttachedOnWindow = false;
				}
			}
			return true;
		}
	});

	private void startLockScreen(Context context) {
		// A new lock screen cancels the removal still pending for the one before it.
		mHandlerUnlockScreen.removeMessages(1);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// A full-screen system overlay with a translucent pixel format, so the transparent
		// background after unlocking shows what is beneath.
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);

		params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = layoutInflater.inflate(R.layout.locker_screen, null);
		layout = view.findViewById(R.id.root_layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		mImageViewCat = view.findViewById(R.id.imageview_cat);
		mImageViewBowl = view.findViewById(R.id.imageview_bowl);
		mImageViewPlace = view.findViewById(R.id.imageview_place);

		// Positions and sizes are scaled from a 480x800 reference layout.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mImageViewCat.getLayoutParams();
		// Example on a 1080x1920 screen: the factors are 2.25 and 2.4, so the cat's left margin is
		// 2.25*277 = 623 after truncation and its top margin 2.4*5 = 12.
		p.leftMargin = (int) ((float)screenWidth / 480 * 277);
		p.topMargin = (int) ((float)screenHeight / 800 * 5);
		p.width = (int) ((float)screenWidth / 480 * 187);
		p.height = (int) ((float)screenHeight / 800 * 267);
		mImageViewCat.setLayoutParams(p);
		
		RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) mImageViewBowl.getLayoutParams();
		p1.leftMargin = (int) ((float)screenWidth / 480 * 20);
		p1.topMargin = (int) ((float)screenHeight / 800 * 700);
		p1.width = (int) ((float)screenWidth / 480 * 120);
		p1.height = (int) ((float)screenHeight / 800 * 60);
		mImageViewBowl.setLayoutParams(p1);

		// On 1080x1920 the target is x 753, y 552, width 337, height 266, each truncated toward
		// zero.
		resultX = (int) ((float)screenWidth / 480 * 335);
		resultY = (int) ((float)screenHeight / 800 * 230);
		resultW = (int) ((float)screenWidth / 480 * 150);
		resultH = (int) ((float)screenHeight / 800 * 111);
		
		p = (RelativeLayout.LayoutParams) mImageViewPlace.getLayoutParams();
		p.leftMargin = resultX;
		p.topMargin = resultY;
		p.width = resultW;
		p.height = resultH;
		mImageViewPlace.setLayoutParams(p);
		
		windowManager.addView(view, params);
		setTouchOnBowl(mImageViewBowl);
		
		// Assumes the cat image's drawable is an AnimationDrawable; the cast fails otherwise.
		mAnimationDrawable = (AnimationDrawable) mImageViewCat.getDrawable();
		mAnimationDrawable.start();

	}

	private void setTouchOnBowl(ImageView v) {
		v.setOnTouchListener(new View.OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
			private int topMargin;
			private int leftMargin;
			RelativeLayout.LayoutParams p;
			RelativeLayout.LayoutParams initParam;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// p and initParam are both read from the same view at touch-down; initialX and
					// initialY hold the margins to restore.
					p = (RelativeLayout.LayoutParams) v.getLayoutParams();
					initParam = (RelativeLayout.LayoutParams) v.getLayoutParams();

					initialX = p.leftMargin;
					initialY = p.topMargin;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					break;

				case MotionEvent.ACTION_UP:
					// On a correct drop the cat switches to the drinking animation, the overlay
					// turns transparent and stops taking touches, and removal is queued for two
					// seconds later.
					if (isViewPlacedCorrect(v) && windowManager != null) {
						isUnLockByUser = true;
						v.setVisibility(View.INVISIBLE);
						if(mAnimationDrawable != null){
							mAnimationDrawable.stop();
						}
						mImageViewCat.setImageResource(R.drawable.frame_drinking);
						mAnimationDrawable = (AnimationDrawable) mImageViewCat.getDrawable();
						mAnimationDrawable.start();

						layout.setBackgroundColor(Color.TRANSPARENT);
						layout.setClickable(false);
						view.setClickable(false);
						params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
						view.setLayoutParams(params);
						windowManager.updateViewLayout(view, params);
						mImageViewPlace.setVisibility(View.GONE);
						mHandlerUnlockScreen.sendEmptyMessageDelayed(1, 2000);
					}
					// Whether or not the drop was correct, the bowl snaps back to where the drag
					// started.
					initParam.leftMargin = initialX;
					initParam.topMargin = initialY;
					v.setLayoutParams(initParam);
					break;
				case MotionEvent.ACTION_MOVE:
					// New margins are the start margins plus the finger's raw movement; a move
					// that would push the bowl off-screen is ignored rather than clamped.
					leftMargin = initialX + (int) (event.getRawX() - initialTouchX);
					topMargin = initialY + (int) (event.getRawY() - initialTouchY);
					if (leftMargin < screenWidth - p.width && topMargin < screenHeight - p.height && leftMargin >= 0
							&& topMargin >= 0) {
						p.leftMargin = leftMargin;
						p.topMargin = topMargin;
						v.setLayoutParams(p);
					}
					windowManager.updateViewLayout(view, params);
					break;

				}
				return true;
			}

			private boolean isViewPlacedCorrect(View v) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
				// Example on 1080x1920: the bowl is 270 by 72, so its centre is leftMargin+135,
				// topMargin+36, and it must lie strictly inside the target rectangle, edges
				// excluded.
				int bowlCenterX = p.leftMargin + p.width / 2;
				int bowlCenterY = p.topMargin + p.height / 2;
				if (bowlCenterX > resultX && bowlCenterX < resultX + resultW && bowlCenterY > resultY && bowlCenterY < resultY + resultH) {

					return true;
				}

				return false;
			}

		});

	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in registerReceiver.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

}
