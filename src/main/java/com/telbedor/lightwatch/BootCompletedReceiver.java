/*
 * On any broadcast it receives, starts LightWatchService only when the quick-start flag in private
 * preferences is true.
 */
package com.telbedor.lightwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootCompletedReceiver extends BroadcastReceiver{
	
	private static String MY_PREFS = "flprefs21";
	private static String QUICK_START_ENABLED = "quickstart";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean shouldStart = false;
		
		SharedPreferences prefs = context.getSharedPreferences(MY_PREFS,Context.MODE_PRIVATE);
		// getBoolean throws if the key holds a non-boolean value; that failure is swallowed, which
		// leaves shouldStart false.
		try{
			shouldStart = prefs.getBoolean(QUICK_START_ENABLED, false);
		} catch (Exception e) {
		}
		if(shouldStart){
			context.startService(new Intent(context, LightWatchService.class));
		}
	}
}
