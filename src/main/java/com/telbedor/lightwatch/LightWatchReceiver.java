/*
 * Counts broadcasts that arrive in quick succession while PhoneStateBroadcast reports the phone
 * idle. On the third it opens LightWatchActivity in a new task, vibrates for 1200 ms and logs an
 * analytics event. Press counts and timestamps live in instance fields. The static quickstarted
 * flag, once set here, blocks further launches, and nothing in this file clears it.
 */
package com.telbedor.lightwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LightWatchReceiver extends BroadcastReceiver {

	private Tracker mTracker;

	private int pressCount = 0;
	private long lastPressTimeInMillis = 0;
	private long lastStartTimeInMillis = 0;
	private int maxTimeBetweenClicks = 2000;
	public static boolean quickstarted = false;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		try{
			// If creating the tracker fails, mTracker stays null; the later send then throws and
			// its catch swallows it.
			if (mTracker == null) {
				mTracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
			}
		}catch (Exception e) {
		}

		// Three quick presses while the phone is idle start the activity
		try {
			// Seeding the timestamp on the first press makes that press's gap 0, so presses at 0,
			// 800 and 1500 ms give counts 1, 2 and 3.
			if (lastPressTimeInMillis == 0) {
				lastPressTimeInMillis = System.currentTimeMillis();
			}
			long pressTimeInMillis = System.currentTimeMillis();
			System.out.println("initCrntTimeInMillis: " + lastPressTimeInMillis);
			// A press counts only if the phone is idle. One that comes 2000 ms or more after the
			// previous one starts a new count; otherwise the count and the timestamp reset.
			if ((pressTimeInMillis - lastPressTimeInMillis) < maxTimeBetweenClicks && PhoneStateBroadcast.phoneIdle) {
				lastPressTimeInMillis = pressTimeInMillis;
				pressCount++;
			} else if (PhoneStateBroadcast.phoneIdle) {
				lastPressTimeInMillis = pressTimeInMillis;
				pressCount = 1;
			} else {
				pressCount = 0;
				lastPressTimeInMillis = 0;
			}
			// Launches also need more than 8000 ms since the last launch. lastStartTimeInMillis
			// starts at 0, so the first launch always passes that test.
			if ((pressCount >= 3) && quickstarted == false && (lastPressTimeInMillis - lastStartTimeInMillis) > 8000) {
				Intent i = new Intent();
				i.setClass(context, LightWatchActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				quickstarted = true;
				v.vibrate(1200);
				pressCount = 0;
				lastStartTimeInMillis = System.currentTimeMillis();
				lastPressTimeInMillis = 0;
			} else {
				// Returning here means the analytics event is sent only after a launch.
				return;
			}
		} catch (Exception ex) {
			System.out.println("exception in LightWatchReceiver" + ex);
			return;
		}
		
		try {
			mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Quickstart enabled by hardware").build());
		} 
		catch (Exception e) {
		}  
	}
}
