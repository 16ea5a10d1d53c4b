package com.telbedor.lightwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Tracks whether a call is ringing or active; LightWatchReceiver ignores power-button presses
 * while one is.
 */
public class PhoneStateBroadcast extends BroadcastReceiver {

	public static boolean phoneIdle = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		phoneIdle = TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
	}
}
