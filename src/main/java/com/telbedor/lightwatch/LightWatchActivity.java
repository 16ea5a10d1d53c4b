/*
 * Runs a flashlight screen that drives the camera flash in torch mode and switches it by a button,
 * by a shake, or when ambient light falls below a stored lux threshold. onCreate builds the views,
 * registers the accelerometer and light sensor, records the install time, obtains the analytics
 * tracker and loads a banner ad. onResume reopens the camera, applies the saved settings and
 * registers the sensors again; onPause releases the camera and unregisters them. The camera,
 * torchOn and the switch's background image are shared by the button, sensor and lifecycle paths
 * and are kept in step by each of them. Settings live in one private SharedPreferences file, and
 * turning the light off can trigger a rating prompt or a full-screen ad.
 */
package com.telbedor.lightwatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class LightWatchActivity extends FragmentActivity implements RateMeMaybe.OnRMMUserChoiceListener {

    /**
     * Kept as a field so the anonymous listeners and dialogs below can reach the activity as a
     * Context.
     */
    private final Context context = this;

    /**
     * Static and assigned in onCreate from the application object; many sends are wrapped in try
     * blocks that discard any exception.
     */
    public static Tracker mTracker;
    private long startTime = 0;
    private AdView bannerAd;

    /**
     * Name of the private preferences file. The keys below hold booleans, except
     * AUTO_OFF_LIGHT_VALUE, which holds the lux threshold as an int.
     */
    private static String MY_PREFS = "flprefs21";
    private static String LIGHT_SENSOR_ENABLED = "light";
    private static String SHAKE_ENABLED = "shake";
    private static String QUICK_START_ENABLED = "quickstart";
    private static String AUTO_OFF_LIGHT_VALUE = "autooffluxval";
    private static String APP_HAS_RUN_BEFORE = "hasrunbefore";

    /**
     * Set in onCreate when the current time is still within a day of the first recorded run; it
     * selects which banner and interstitial ad units are used.
     */
    public static boolean isFirstDayOfInstall = false;
    /**
     * Set by findScreenResolution from the tag on the ad container; a large screen gets a
     * medium-rectangle banner instead of a large banner.
     */
    public static boolean isLargeScreen = false;
    /**
     * Whole days since the first run, counting from 1; set by getInstallDatePlusOne and left at 0
     * on the run that creates the install file.
     */
    public static int daysInstalled = 0;

    /**
     * Acts as the on/off switch; its background image is swapped between the on and off drawables
     * whenever torchOn changes.
     */
    private LinearLayout button;
    private Camera camera;

    private SensorManager mSensorManager;
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity

    /**
     * Last light reading, clamped to 0..35. The plus and minus buttons compare it with the new
     * threshold so the torch reacts without waiting for the next sensor event.
     */
    int currentValue = 0;

    private LinearLayout lightSensor;

    /**
     * Tracks whether torch mode is set, because the camera parameters are not read back to find
     * out.
     */
    private boolean torchOn = false;
    /**
     * Time of the last shake toggle; shakes within 2000 ms of it are ignored.
     */
    private long lastToggleLightTime = 0;
    /**
     * Limits the rating prompt or interstitial to once per turn-off cycle. onPause clears it only
     * after the off counter passes its maximum.
     */
    private boolean interstitialShown = false;
    /**
     * Set when an interstitial closes, so the next initialisePrefs skips its automatic torch-on
     * once.
     */
    private boolean interstitialJustShown = false;

    private ToggleButton sensorToggleButton;
    private ToggleButton shakeToggleButton;
    private ToggleButton quickStartToggleButton;

    private ImageButton shareButton;

    private TextView autoOffLuxTextView;
    private TextView currentLuxTextView;

    private ImageButton incrementLuxButton;
    private ImageButton decrementLuxButton;

    private TextView textView;
    private TextView textView9;
    private TextView textView10;
    private TextView textView11;
    private TextView textView12;

    /**
     * Counts turn-offs by button or shake. Once it exceeds 9, that is on the tenth, the next
     * onPause resets it and allows another prompt.
     */
    private int manualAndShakeOffCounter = 0;
    private int manualAndShakeOffCounterMax = 9;

	private InterstitialAd interstitialAd;

    /**
     * The flag is reset and the camera released here too, but onPause normally has already
     * released it and set it to null, so this branch runs only if a camera is still held.
     */
    @Override
    protected synchronized void onStop(){
        //This method is called once the app is closed. This is where we turn the flashlight off
        if (camera != null){
            button.setBackgroundResource(R.drawable.led_switch_off);
            torchOn = false;
            camera.release();
        }
        super.onStop();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The camera is opened before initialisePrefs because that method may turn the torch on
        // straight away. The sensors are registered again because onPause unregistered them.
        try{
            checkGooglePlayAvailability();
            initialiseCamera();
            initialisePrefs();
            if(isAccelerometerSupported(getPackageManager())) {
                mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            }
            if(isLightSensorSupported(getPackageManager())) {
                mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
            }

	        mTracker.setScreenName("Page~Main page open");
	        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	        // Reports the day count computed in onCreate on each resume.
	        mTracker.send(new HitBuilders.EventBuilder()
			        .setCategory("Action")
			        .setAction("Days since install")
			        .setLabel("days since install")
			        .setValue(daysInstalled).build());
            // Start of the visible period; onBackPressed subtracts it to report how long the
            // screen stayed open.
            startTime = System.currentTimeMillis();
        }catch(Exception exception){
            System.out.println("exception in onResume: "+exception);
        }

    }

    @Override
    protected synchronized void onPause()
    {
        try {
            if (camera != null)
            {
                // Released here so that other apps, and the quickstart service, can open the
                // camera while this activity is paused. onResume reopens it through
                // initialiseCamera, or the next toggle does if that fails.
                camera.release();
                camera = null;
                torchOn = false;
                button.setBackgroundResource(R.drawable.led_switch_off);
            }
            // Unregisters the shared listener from both sensors at once.
            mSensorManager.unregisterListener(mSensorListener);
        } catch (Exception ex) {
            System.out.println("exception in onPause: " + ex);
        }
        try{
           // After more than 9 turn-offs, clears interstitialShown so the next turn-off can show
           // the prompt or ad again.
           if(manualAndShakeOffCounter>manualAndShakeOffCounterMax){
               interstitialShown = false;
               manualAndShakeOffCounter=0;
           }
	        mTracker.send(new HitBuilders.EventBuilder()
			        .setCategory("Action")
			        .setAction("Paused")
			        .build());
        } catch(Exception ex) {}

        super.onPause();
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Initialize the configuration for the application
	    initialiseUI();


        try {
            initialiseAccelerometerSensor();
            initialiseLightSensor();
            initialiseQuickStartFeature();
            disableKeyguard();

            try{
                // getInstallDatePlusOne returns the first-run time plus one day. A value still in
                // the future means less than 24 hours have passed; on the very first run the file
                // is created with now plus a day, so this holds.
                if((System.currentTimeMillis() - getInstallDatePlusOne()) <= 0 ){
                    isFirstDayOfInstall = true;
                }

                AnalyticsApplication application = (AnalyticsApplication) getApplication();
                // Obtain the shared Tracker instance.
                mTracker = application.getDefaultTracker();
            }catch (Exception e){
                e.printStackTrace();
            }


            // Runs after the tracker is assigned because it sends tracker events.
            initialiseBannerAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds and runs the rating prompt with this activity as its listener for the three answers.
     * The returned value decides the caller's path: false leads the caller to load an interstitial
     * instead.
     */
    private boolean rateApp(){
        RateMeMaybe rmm = new RateMeMaybe(this);
        rmm.setPromptMinimums(10,10,20,10);

        rmm.setRunWithoutPlayStore(true);
        rmm.setAdditionalListener(this);

        rmm.setDialogMessage("You have already used this app %totalLaunchCount% times! If you like it, it would be great if you took a moment to rate it.");
        rmm.setDialogTitle("Rate this app");
        rmm.setPositiveBtn("Yes");

        return rmm.run();
    }

        // Handles shake detection and light sensor readings
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        // One listener serves both sensors and branches on sensor type. Shake handling applies
        // only while the shake setting is on; light handling always updates the label but switches
        // the torch only while auto mode is on.
        public void onSensorChanged(SensorEvent se) {
            if (se.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if(getFromSharedPreferences(SHAKE_ENABLED)){
                    float x = se.values[0];
                    float y = se.values[1];
                    float z = se.values[2];

                    mAccelLast = mAccelCurrent;
                    // This is the squared magnitude, with no square root, so a device at rest
                    // reads about 9.81² ≈ 96.2 rather than 9.81.
                    mAccelCurrent = (x * x + y * y + z * z);

                    float delta = mAccelCurrent - mAccelLast;
                    // The decaying sum reacts to sudden changes in the squared magnitude. For
                    // example, from rest at 96 with mAccel near 0, a reading of 300 gives delta
                    // 204 and mAccel 204, which passes the 200 threshold below.
                    mAccel = mAccel * 0.81f + delta; // perform low-cut filter

                    if (mAccel > 200) {
                        // code here indicates that the device has been shaked
                        final long shakeTime = System.currentTimeMillis();
                        // Debounce: a single shake yields several readings above 200, so only the
                        // first toggle within any 2000 ms window takes effect.
                        if(shakeTime-lastToggleLightTime>2000){
                            toggleLight(!torchOn);
                            // Runs after a shake has just turned the light off and no prompt has
                            // been shown yet in this cycle.
                            if(!torchOn && !interstitialShown) {
                                interstitialShown = true;
                                boolean rateAd = rateApp();
                                if(!rateAd){
                                    initialiseFullScreenAd();
                                }
                            }
                            manualAndShakeOffCounter++;
                            try{
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Action")
                                        .setAction("Shake used")
                                        .build());
                            } catch(Exception e) {}
                            lastToggleLightTime = shakeTime;
                        }
                    }
                }

            } else if(se.sensor.getType() == Sensor.TYPE_LIGHT) {
                // Lux is cut to an int and kept within 0..35, the same range the threshold buttons
                // allow. Readings above 35 show as "35+".
                currentValue=(int)se.values[0];
                if(currentValue <0){
                    currentValue=0;
                }
                currentLuxTextView.setText(getText(R.string.current_lux) + ": " + Integer.toString(currentValue));
                if(currentValue > 35){
                    currentValue = 35;
                    currentLuxTextView.setText(getText(R.string.current_lux) + ": " + Integer.toString(currentValue)+"+");
                }
                if(getFromSharedPreferences(LIGHT_SENSOR_ENABLED)){
                    // Example with the default threshold 8: a reading of 5 turns the torch on, and
                    // 8 or more turns it off. This runs on every light event while auto mode is
                    // on, even when the state is unchanged.
                    if(currentValue<getLightValueFromSharedPreferences()){
                        toggleLight(true);
                        try{
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Auto turned light on")
                                    .setValue(currentValue)
                                    .build());
                        } catch(Exception e) {}
                    } else if(currentValue>=getLightValueFromSharedPreferences()){
                        toggleLight(false);
                        try{
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Auto turned light off")
                                    .setValue(currentValue)
                                    .build());
                        } catch(Exception e) {}
                    }
                }
            }
        }
        // Accuracy changes are ignored.
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public void onBackPressed() {
        // The camera is released on a background thread while the activity finishes. It holds the
        // activity's lock, as onPause and onStop do, so the camera is released only once.
        Thread thread =  new Thread(){
            public void run(){
                try{
                    synchronized (LightWatchActivity.this) {
                        if(camera != null) {
                            camera.release();
                            camera = null;
                            torchOn = false;
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        // The switch image is reset on the UI thread at once, without waiting for the background
        // release.
        button.setBackgroundResource(R.drawable.led_switch_off);
        finish();
        // Milliseconds since the last onResume, sent as the exit event's value.
        long timeOpen = System.currentTimeMillis()-startTime;
        try{
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("Exit")
                    .setLabel("milliseconds open")
                    .setValue(timeOpen).build());
        } catch(Exception e) {}
    }

    /**
     * If Play services are missing or outdated and the user can fix it, the library's own error
     * dialog is shown with request code 1; otherwise only a short toast appears. Nothing else here
     * depends on the result.
     */
    private void checkGooglePlayAvailability() {
        int isAvailable = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);

        if (isAvailable != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(isAvailable)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        isAvailable, this, 1);
                dialog.show();

            } else {
                Toast.makeText(this, "Error in Google Play Application.",
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * The screen size is read from a string tag set on the ad container in the inflated layout,
     * not from display metrics.
     */
    private void findScreenResolution(){
        LinearLayout view = (LinearLayout) findViewById(R.id.adLocationMain1);
        if(view.getTag().toString().equals("large")){
            isLargeScreen = true;
        }
    }

    private void initialiseUI(){

        findScreenResolution();

        // Loads the bundled font once and applies it to the toggles and labels below.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/AliquamREG.ttf");

        button = (LinearLayout)findViewById(R.id.toggleButton);

        sensorToggleButton = (ToggleButton)findViewById(R.id.sensorToggleButton);
        shakeToggleButton = (ToggleButton)findViewById(R.id.shakeToggleButton);
        quickStartToggleButton = (ToggleButton)findViewById(R.id.quickStartToggleButton);

        // autoOffLuxTextView and textView10 refer to the same view, as do currentLuxTextView and
        // textView12; both names are used below.
        autoOffLuxTextView = (TextView)findViewById(R.id.textView10);
        currentLuxTextView = (TextView)findViewById(R.id.textView12);

        decrementLuxButton = (ImageButton) findViewById(R.id.imageButton6);
        incrementLuxButton = (ImageButton) findViewById(R.id.imageButton7);

        textView11 = (TextView)findViewById(R.id.textView11);
        textView9 = (TextView)findViewById(R.id.textView9);
        textView10 = (TextView)findViewById(R.id.textView10);
        textView12 = (TextView)findViewById(R.id.textView12);
        textView = (TextView)findViewById(R.id.textView);

        lightSensor = (LinearLayout) findViewById(R.id.lightSensor);

        shareButton = (ImageButton) findViewById(R.id.share_logo);

        shakeToggleButton.setTypeface(font);
        quickStartToggleButton.setTypeface(font);
	    sensorToggleButton.setTypeface(font);
        textView11.setTypeface(font);
        textView9.setTypeface(font);
        textView.setTypeface(font);
        textView10.setTypeface(font);
        textView12.setTypeface(font);

	    // The switch is wired here in code, while the other toggles and the plus and minus buttons
	    // call public methods below that take a View.
	    button.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    onToggleClicked(v);
		    }
	    });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareIt();
            }
        });

    }

    /**
     * Sends a plain-text share through the system chooser, so the user picks the target app, and
     * then logs a share event.
     */
    private void shareIt() {
        //sharing implementation here
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out this NEW Android Adaptive Torch. Download Now on Play Store " +
                "https://play.google.com/store/apps/details?id=com.example.adaptivetorch");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.abc_shareactionprovider_share_with)));
	    //for this event, it doesn't matter what app is shared to, whether it be Facebook, Twitter, etc.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Share").build());
    }

	/**
	 * Picks the size from isLargeScreen and the ad unit from isFirstDayOfInstall, adds a 60
	 * percent opaque AdView to the ad container, then requests an ad for it.
	 */
	private void initialiseBannerAd(){
        AdView mAdView = null;
        AdSize adSize = AdSize.LARGE_BANNER;
        if(LightWatchActivity.isLargeScreen){
            adSize = AdSize.MEDIUM_RECTANGLE;
        }
            if(isFirstDayOfInstall) {
                try {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Main page - ad - first day").build());
                    mAdView = new AdView(this);
                    mAdView.setAdSize(adSize);
                    mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/FIRST_DAY_BANNER_ID");
                    mAdView.setAlpha(0.6f);
                    ((LinearLayout) findViewById(R.id.adLocationMain1)).addView(mAdView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Main page - ad - not first day").build());
                    if(daysInstalled >= 7){
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Main page - ad - not first 7 days").build());
                    }

                    mAdView = new AdView(this);
                    mAdView.setAdSize(adSize);
                    mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_ID");
                    mAdView.setAlpha(0.6f);
                    ((LinearLayout) findViewById(R.id.adLocationMain1)).addView(mAdView);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

	}


	/**
	 * Starts loading an interstitial, unless one was already shown in this cycle, and opens the
	 * help screen at the same time; the ad is shown once it loads.
	 */
	public void showHelpPage(View view){
        if(!interstitialShown) {
            initialiseFullScreenAd();
        }

        Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
        startActivity(intent);

        try{
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Open help page").build());
        } catch(Exception e) {}
	}

	/**
	 * Creates a fresh InterstitialAd on each call, replacing any earlier one, and chooses the
	 * first-day ad unit only when the tracker is also present.
	 */
	private void initialiseFullScreenAd(){
        interstitialAd = new InterstitialAd(this);
        if(isFirstDayOfInstall && mTracker!=null) {
            interstitialAd.setAdUnitId(getResources().getString(R.string.fullscreen_ad_unit_id_first));
            try{
	            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Help page - ad full screen - first day").build());
            }catch(Exception e){}
        } else {
            interstitialAd.setAdUnitId(getResources().getString(R.string.fullscreen_ad_unit_id));
            try{
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Help page - ad full screen - not first day").build());
            }catch(Exception e){}
        }

	    AdRequest adRequest = new AdRequest.Builder().build();
	    // Set an AdListener for the InterstitialAd.
	    interstitialAd.setAdListener(new AdListener() {
		    // Returning from the ad resumes this activity; the flag stops initialisePrefs from
		    // switching the torch on by itself at that point.
		    public void onAdClosed() {
                interstitialJustShown = true;
		    }
		    // Shows the ad as soon as it loads rather than at a later break.
		    public void onAdLoaded() {
			    showAds(true);
		    }
	    });
	    interstitialAd.loadAd(adRequest);
	}

    /**
     * Only the full-screen case does anything; false is ignored.
     */
    public void showAds(boolean fullscreen) {
        if (fullscreen) {
            interstitialAd.show();
        }
    }

    /**
     * Shows the threshold label, the live reading and the plus and minus buttons. The hide method
     * below uses INVISIBLE, so the layout keeps their space.
     */
    private void showLightSensorControls(){
        autoOffLuxTextView.setVisibility(View.VISIBLE);
        currentLuxTextView.setVisibility(View.VISIBLE);
        decrementLuxButton.setVisibility(View.VISIBLE);
        incrementLuxButton.setVisibility(View.VISIBLE);
        textView9.setVisibility(View.VISIBLE);
        textView11.setVisibility(View.VISIBLE);
    }

    private void hideLightSensorControls(){
        autoOffLuxTextView.setVisibility(View.INVISIBLE);
        currentLuxTextView.setVisibility(View.INVISIBLE);
        decrementLuxButton.setVisibility(View.INVISIBLE);
        incrementLuxButton.setVisibility(View.INVISIBLE);
        textView9.setVisibility(View.INVISIBLE);
        textView11.setVisibility(View.INVISIBLE);
    }


    /**
     * Syncs the toggles and threshold label with the stored settings on each resume, then may
     * switch the torch on.
     */
    private void initialisePrefs(){
        boolean sensorIsSet = getFromSharedPreferences(LIGHT_SENSOR_ENABLED);
        sensorToggleButton.setChecked(sensorIsSet);
        if(sensorIsSet){
            showLightSensorControls();
        } else {
            hideLightSensorControls();
        }
        autoOffLuxTextView.setText(Integer.toString(getLightValueFromSharedPreferences()));

        boolean shakeIsSet = getFromSharedPreferences(SHAKE_ENABLED);
        shakeToggleButton.setChecked(shakeIsSet);
        quickStartToggleButton.setChecked(getFromSharedPreferences(QUICK_START_ENABLED));

        // On any run after the first, with neither auto mode on, opening or returning to the
        // screen turns the torch on, except right after an interstitial closes. That one skip is
        // used up here by clearing the flag.
        if(getFromSharedPreferences(APP_HAS_RUN_BEFORE) && (!sensorIsSet) && (!shakeIsSet)){
            if(!interstitialJustShown) {
                toggleLight(true);
            }
            else {
                interstitialJustShown=false;
            }
        }
        // Written after the check above, so the very first launch does not turn the torch on
        // automatically.
        saveToSharedPreferences(APP_HAS_RUN_BEFORE, true);
    }


    /**
     * Creates the SensorManager used by every later registration; it must run before
     * initialiseLightSensor. Without an accelerometer, the shake toggle is disabled.
     */
    private void initialiseAccelerometerSensor(){
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if(isAccelerometerSupported(context.getPackageManager())) {
            mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            mAccel = 0.00f;
            // The starting values are raw gravity, while later readings are squared. The first
            // event at rest gives delta about 96.2 − 9.81 ≈ 86.4, which stays below the 200
            // threshold.
            mAccelCurrent = SensorManager.GRAVITY_EARTH;
            mAccelLast = SensorManager.GRAVITY_EARTH;
        } else {
            shakeToggleButton.setEnabled(false);
        }
    }


    /**
     * Without a light sensor the whole panel is removed from layout with GONE and its toggle is
     * disabled.
     */
    private void initialiseLightSensor(){
        if(isLightSensorSupported(context.getPackageManager())) {
            mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
            lightSensor.setVisibility(View.VISIBLE);
        } else {
            lightSensor.setVisibility(View.GONE);
            sensorToggleButton.setEnabled(false);
        }
    }

    /**
     * Starts the background service only when the stored setting is on; quickStartToggleClicked
     * also calls this after saving true.
     */
    private void initialiseQuickStartFeature(){
        if(getFromSharedPreferences(QUICK_START_ENABLED)){
            startService(new Intent(getApplicationContext(), LightWatchService.class));
        }

    }

    /**
     * The dialog is informational, and Camera.open is attempted either way. Any failure is printed
     * and leaves camera null, so toggleLight and onToggleClicked try to open it again later.
     */
    private void initialiseCamera(){
        try{
            PackageManager pm = context.getPackageManager();
            if (!isCameraSupported(pm)) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("No Camera");
                alertDialog.setMessage("The device's doesn't support camera.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("err", "The device's doesn't support camera.");
                    }
                });
                alertDialog.show();
            }
            camera = Camera.open();
        }catch(Exception ex){
            System.out.println("exception in initialise cam: "+ex);
        }
    }

    /**
     * Sets torch mode from onOff, opening the camera on demand. Without a flash feature nothing
     * changes, and torchOn and the button image stay as they were.
     */
    public void toggleLight(boolean onOff) {
        try{
            // When the quickstart flag is set, this call only clears it and leaves the camera
            // untouched, so exactly one request is skipped.
            if(LightWatchReceiver.quickstarted) {
                LightWatchReceiver.quickstarted = false;
            } else{
                PackageManager pm = context.getPackageManager();

                if (camera == null) {
                    camera = Camera.open();
                }

                Camera.Parameters p = camera.getParameters();


                if (isFlashSupported(pm)) {
                    if (onOff) {
                        Log.i("info", "torch is turn on!");
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(p);
                        // Torch mode needs the preview running on this camera API. Turning it off
                        // does not stop the preview.
                        camera.startPreview();
                        button.setBackgroundResource(R.drawable.led_switch_on);

                        torchOn =  true;
                    } else {
                        Log.i("info", "torch is turn off!");
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(p);
                        button.setBackgroundResource(R.drawable.led_switch_off);

                        torchOn = false;
                    }
                }
            }
        }catch(Exception ex){
            System.out.println("exception in toggleLight(boolean onOff): "+ex);
        }
    }



    // when toggle button is clicked
    public void onToggleClicked(View view) {
        try {
            PackageManager pm = context.getPackageManager();
            // Reopened on demand, as in toggleLight. If that fails the outer catch swallows the
            // error and the click does nothing.
            if (camera == null) {
                camera = Camera.open();
            }
            Camera.Parameters p = camera.getParameters();

            // Without a flash, the state is forced off and a dialog explains why; the camera stays
            // open.
            if (!isFlashSupported(pm)) {
                torchOn = false;
                button.setBackgroundResource(R.drawable.led_switch_off);
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("No Camera Flash");
                alertDialog.setMessage("The device's camera doesn't support flash.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("err", "The device's camera doesn't support flash.");
                    }
                });
                alertDialog.show();
            } else if (!torchOn) {
                // Any manual press turns auto light mode off, in both branches. Otherwise the next
                // light reading would switch the torch back to what the threshold dictates.
                saveToSharedPreferences(LIGHT_SENSOR_ENABLED, false);
                sensorToggleButton.setChecked(false);
                hideLightSensorControls();
                Log.i("info", "torch is turn on!");
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                camera.startPreview();

                torchOn = !torchOn;
                button.setBackgroundResource(R.drawable.led_switch_on);
                try{
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Manual on").build());
                } catch(Exception e) {}
            } else {
                saveToSharedPreferences(LIGHT_SENSOR_ENABLED, false);
                sensorToggleButton.setChecked(false);
                hideLightSensorControls();
                Log.i("info", "torch is turn off!");
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
                torchOn = !torchOn;
                button.setBackgroundResource(R.drawable.led_switch_off);
                // The prompt appears only on a manual or shake turn-off and at most once per
                // cycle; if rateApp returns false, an interstitial is loaded instead.
                if(!interstitialShown) {
                    interstitialShown = true;
                    boolean rateAd = rateApp();
                    if(!rateAd){
                        initialiseFullScreenAd();
                    }
                }
                manualAndShakeOffCounter++;
                try{
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Manual off").build());
                } catch(Exception e) {}
            }
        } catch (Exception ex) {
            System.out.println("exception in onToggleClicked(View v): " + ex);
        }
    }

    /**
     * Saves the checked state. Enabling auto light mode also turns shake mode off, so the two
     * sensors never drive the torch together.
     */
    public void sensorToggleClicked(View view) {
        PackageManager pm = context.getPackageManager();
        if(isLightSensorSupported(pm)){
            boolean on = ((ToggleButton) view).isChecked();
            saveToSharedPreferences(LIGHT_SENSOR_ENABLED, on);
            if(on){
                showLightSensorControls();
                saveToSharedPreferences(SHAKE_ENABLED, false);
                shakeToggleButton.setChecked(false);
                try{
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Auto enabled")
                            .build());
                } catch(Exception e){}
            } else {
                hideLightSensorControls();
                try{
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Auto disabled")
                            .build());
                } catch(Exception e){}
            }
        }
    }

    /**
     * The mirror of sensorToggleClicked: enabling shake clears and hides auto light mode.
     * Disabling shake leaves the other setting as it is.
     */
    public void shakeToggleClicked(View view) {
        PackageManager pm = context.getPackageManager();
        if(isAccelerometerSupported(pm)){
            boolean on = ((ToggleButton) view).isChecked();
            saveToSharedPreferences(SHAKE_ENABLED, on);
            if(on){
                saveToSharedPreferences(LIGHT_SENSOR_ENABLED, false);
                sensorToggleButton.setChecked(false);
                hideLightSensorControls();
	            try{
		            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Shake Enabled").build());
	            } catch(Exception e) {}
            } else {
	            try{
		            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Shake Disabled").build());
	            } catch(Exception e) {}
            }
        }
    }

    /**
     * Checked starts the quickstart service through initialiseQuickStartFeature; unchecked stops
     * it directly.
     */
    public void quickStartToggleClicked(View view) {
        boolean on = ((ToggleButton) view).isChecked();
        saveToSharedPreferences(QUICK_START_ENABLED, on);
        if(on){
            initialiseQuickStartFeature();
            try{
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Quickstart enabled").build());
            } catch(Exception e) {}
        } else {
            stopService(new Intent(getApplicationContext(), LightWatchService.class));
            try{
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Quickstart disabled").build());
            } catch(Exception e) {}
        }

    }

    /**
     * Lowers the threshold by one, down to a minimum of 0, saves it and re-evaluates against the
     * last reading. Example: threshold 8, reading 7; after pressing, the threshold is 7, and since
     * 7 is not below 7 the torch turns off.
     */
    public void decrementLightSetting(View view) {
        int val = getLightValueFromSharedPreferences();
        val--;
        if(val<0){
            val=0;
        }
        autoOffLuxTextView.setText(Integer.toString(val));
        saveLightValueToSharedPreferences(val);

        // This runs even while auto mode is off, so a press can switch the torch.
        if(currentValue<val){
            toggleLight(true);
        } else if(currentValue>=val){
            toggleLight(false);
        }

        try{
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Minus button - light setting").build());
        } catch(Exception e) {}
    }

    /**
     * Raises the threshold by one, up to 35, the same ceiling applied to readings. Example:
     * threshold 8, reading 8; after pressing, the threshold is 9, and 8 < 9 turns the torch on.
     */
    public void incrementLightSetting(View view) {
        int val = getLightValueFromSharedPreferences();
        val++;
        if(val>35){
            val=35;
        }
        autoOffLuxTextView.setText(Integer.toString(val));
        saveLightValueToSharedPreferences(val);
        if(currentValue<val){
            toggleLight(true);
        } else if(currentValue>=val){
            toggleLight(false);
        }
        try{
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Plus button - light setting").build());
        } catch(Exception e) {}
    }


    public void disableKeyguard() {
        // dismisses the keyguard and shows the window over the lock screen while this activity is shown
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * commit writes synchronously before returning, so a read straight afterward sees the new
     * value.
     */
    public void saveToSharedPreferences(String keyName,boolean value){
        SharedPreferences app_preferences = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putBoolean(keyName,value);
        editor.commit();
    }

    /**
     * Missing keys read as false, so on a fresh install every feature is off and the first-run
     * marker is unset.
     */
    public boolean getFromSharedPreferences(String keyName){
        SharedPreferences prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(keyName, false);
    }

    public void saveLightValueToSharedPreferences(int value){
        SharedPreferences app_preferences = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putInt(AUTO_OFF_LIGHT_VALUE,value);
        editor.commit();
    }

    /**
     * Returns 8 lux when no threshold has been saved yet.
     */
    public int getLightValueFromSharedPreferences(){
        SharedPreferences prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(AUTO_OFF_LIGHT_VALUE, 8);
    }

    /**
     * These checks rely only on the features the system declares, without opening any hardware, so
     * a device can report a camera that still fails to open.
     */
    private boolean isFlashSupported(PackageManager packageManager){
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isCameraSupported(PackageManager packageManager){
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isLightSensorSupported(PackageManager packageManager){
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isAccelerometerSupported(PackageManager packageManager) {
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Reads or creates Params.txt, which holds the first-run time plus one day in epoch
	 * milliseconds. On the first run it writes that value and returns it; later it returns the
	 * stored value and sets daysInstalled. If an exception occurs, it returns whatever value was
	 * reached, which may be 0.
	 */
	private long getInstallDatePlusOne(){
        long datePlusOne = 0;
		try {

			File file = new File(getFilesDir(),"Params.txt");

			if(file.exists()){
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					// If the file has several lines, the last one parsed wins.
					datePlusOne = Long.parseLong(line.trim());
				}
				br.close();
                // Integer division truncates toward zero. For example, 3 days after the first run,
                // now minus stored is 2 days, giving 2 + 1 = 3; 12 hours after the first run the
                // difference is −12 h, which truncates to 0, giving 1.
                daysInstalled = (int)((System.currentTimeMillis()-datePlusOne)/1000/24/3600)+1;
				return datePlusOne;
			}else{
				// 1000*60*60*24 is 86,400,000 ms and fits in an int, so no overflow occurs before
				// it is added to the long time.
				datePlusOne = System.currentTimeMillis() +(1000*60*60*24);
				file.createNewFile();
				FileWriter fw = new FileWriter(file.getAbsoluteFile(), false);

				fw.write(""+datePlusOne);
				fw.close();
			}

        }catch (Exception e){
            e.printStackTrace();
        }
        return datePlusOne;
	}

	/**
	 * The three handlers are the rating prompt's answer callbacks, registered in rateApp; each one
	 * only logs the choice.
	 */
	@Override
	public void handlePositive() {
		mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Rate Ad - clicked 'yes'").build());
	}

	@Override
	public void handleNeutral() {
		mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Rate Ad - clicked 'not now'").build());
	}

	@Override
	public void handleNegative() {
		mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Rate Ad - clicked 'never'").build());
	}

}
