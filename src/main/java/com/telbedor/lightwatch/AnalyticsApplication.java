/*
 * Builds one analytics tracker lazily and hands that same instance to every caller.
 */
package com.telbedor.lightwatch;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
  private Tracker mTracker;
   
  /**
   * Synchronized so that concurrent first calls cannot each see null and build separate trackers.
   */
  synchronized public Tracker getDefaultTracker() {
     if (mTracker == null) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker("UA-00000000-0");
     }
     return mTracker;
  }

}
