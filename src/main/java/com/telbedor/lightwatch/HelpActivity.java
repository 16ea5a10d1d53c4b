/*
 * Shows the help screen, sets a custom font on its six title and description texts, and fills
 * three layout slots with banner ads. The ad unit IDs depend on whether LightWatchActivity's
 * static first-day flag is set and its static tracker exists. An analytics event records which set
 * was shown.
 */
package com.telbedor.lightwatch;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;

public class HelpActivity extends Activity{
	InterstitialAd interstitialAd; 
	private TextView quick_t;
	private TextView quick_d;
	private TextView shake_t;
	private TextView shake_d;
 	private TextView auto_t;
 	private TextView auto_d;

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because initialiseBannerAd and the lookups below search it
		// for their views.
		setContentView(R.layout.how_to_use);

		initialiseBannerAd();

		// One Typeface loaded from assets is shared by all six text views.
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/AliquamREG.ttf");

		this.quick_d = (TextView) findViewById(R.id.quick_d);
		this.quick_t = (TextView) findViewById(R.id.quick_t);
		this.auto_d = (TextView) findViewById(R.id.auto_d);
		this.auto_t = (TextView) findViewById(R.id.auto_t);
		this.shake_d = (TextView) findViewById(R.id.shake_d);
		this.shake_t = (TextView) findViewById(R.id.shake_t);
		quick_d.setTypeface(font);
		quick_t.setTypeface(font);		
		shake_t.setTypeface(font);
		shake_d.setTypeface(font);
		auto_t.setTypeface(font);
		auto_d.setTypeface(font);
		
 	}
		
	/**
	 * Takes a View so it fits the signature a layout onClick handler needs, and then runs the
	 * default back behaviour.
	 */
	public void goBack(View view){
		super.onBackPressed();
	}
	
  /**
   * Creates three medium-rectangle ad views, attaches each to its layout slot, logs an event, and
   * only then requests ads for all three. The views are declared outside both branches so the
   * shared loading code below can reach them.
   */
  private void initialiseBannerAd() {
	AdView mAdView1;
	AdView mAdView2;
	AdView mAdView3;
	
   // A null tracker sends even the first day to the else branch. The send there then throws on the
   // null tracker, and its catch absorbs the failure.
   if(LightWatchActivity.isFirstDayOfInstall && LightWatchActivity.mTracker != null){
		mAdView1 = new AdView(this);
		mAdView1.setAdSize(AdSize.MEDIUM_RECTANGLE);
		mAdView1.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
		// An alpha of 0.6 draws each ad at 60% opacity.
		mAdView1.setAlpha(0.6f);
	  	// The slot must exist in the how_to_use layout, or addView throws.
	  	LinearLayout layout1 = (LinearLayout) findViewById(R.id.adLocationHelp1);
	  	layout1.addView(mAdView1);	    
		
		mAdView2 = new AdView(this);
		mAdView2.setAdSize(AdSize.MEDIUM_RECTANGLE);
		mAdView2.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
		mAdView2.setAlpha(0.6f);		
		LinearLayout layout2 = (LinearLayout) findViewById(R.id.adLocationHelp2);
	  	layout2.addView(mAdView2);	  
		
		mAdView3 = new AdView(this);
		mAdView3.setAdSize(AdSize.MEDIUM_RECTANGLE);
		mAdView3.setAdUnitId("ca-app-pub-0000000000000000/0000000003");
		mAdView3.setAlpha(0.6f);		
		LinearLayout layout3 = (LinearLayout) findViewById(R.id.adLocationHelp3);
    	layout3.addView(mAdView3);	
		
		// Analytics failures are ignored so that ad setup still finishes.
		try{
			LightWatchActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Help page - ad - first day").build());
		}
		catch (Exception e) {
			}
	  }else {
		  
		  
		  mAdView1 = new AdView(this);
		  mAdView1.setAdSize(AdSize.MEDIUM_RECTANGLE);
		  mAdView1.setAdUnitId("ca-app-pub-0000000000000000/0000000004");
		  mAdView1.setAlpha(0.6f);
			LinearLayout layout1 = (LinearLayout) findViewById(R.id.adLocationHelp1);
		  	layout1.addView(mAdView1);	    
			
			mAdView2 = new AdView(this);
			mAdView2.setAdSize(AdSize.MEDIUM_RECTANGLE);
			mAdView2.setAdUnitId("ca-app-pub-0000000000000000/0000000005");
			mAdView2.setAlpha(0.6f);		
			LinearLayout layout2 = (LinearLayout) findViewById(R.id.adLocationHelp2);
		  	layout2.addView(mAdView2);	  
			
			mAdView3 = new AdView(this);
			mAdView3.setAdSize(AdSize.MEDIUM_RECTANGLE);
			mAdView3.setAdUnitId("ca-app-pub-0000000000000000/0000000006");
			mAdView3.setAlpha(0.6f);		
			LinearLayout layout3 = (LinearLayout) findViewById(R.id.adLocationHelp3);
	    	layout3.addView(mAdView3);	
			
			try{
				LightWatchActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Help page - ad - not first day").build());
			}
			catch (Exception e) {
				}	  }
		  // A single request built once is reused for all three views after they are attached.
		  AdRequest mAdRequest = new AdRequest.Builder().build();
		  mAdView1.loadAd(mAdRequest);	
		  mAdView3.loadAd(mAdRequest);
		  mAdView2.loadAd(mAdRequest);
	}
}
