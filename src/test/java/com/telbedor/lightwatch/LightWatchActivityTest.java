/*
 * Robolectric tests that drive LightWatchActivity as a user would. They click its buttons, push
 * fake light and accelerometer readings, and move it through pause and resume with an
 * ActivityController. They then check the switch image, the camera's flash mode, saved
 * preferences, started activities and the log lines tagged Tracker. Each test starts from
 * LightWatchStart.phone(), which gives the emulated device a flash, both sensors and Play
 * services, and from reset static fields, so tests do not see each other's state. A nested shadow
 * replaces Camera for the one test that needs a camera held elsewhere.
 */
package com.telbedor.lightwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LightWatchActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // phone() configures the fresh Robolectric application for each test. A test that wants a
        // different device changes the package manager after this call, as the no-flash and
        // no-Play-services tests do.
        app = LightWatchStart.phone();
        // The activity's statics outlive one launch; each test starts as a fresh process would.
        LightWatchActivity.isFirstDayOfInstall = false;
        LightWatchActivity.daysInstalled = 0;
        LightWatchReceiver.quickstarted = false;
    }

    /**
     * Matches the exact action name: the trailing comma in the pattern stops, say, Days since
     * install from matching a longer action that begins with the same words.
     */
    static boolean tracked(String action) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.contains("action=" + action + ",")) {
                return true;
            }
        }
        return false;
    }

    private Typeface font() {
        return Typeface.createFromAsset(app.getAssets(), "fonts/AliquamREG.ttf");
    }

    /**
     * Returns the resource id the switch background was created from, so tests compare it with
     * R.drawable.led_switch_on or led_switch_off rather than inspecting pixels.
     */
    static int switchImage(LightWatchActivity activity) {
        return shadowOf(activity.findViewById(R.id.toggleButton).getBackground()).getCreatedFromResId();
    }

    /**
     * Reads the activity's private field named camera by reflection; renaming that field breaks
     * every test that uses this helper.
     */
    static Camera camera(LightWatchActivity activity) {
        return ReflectionHelpers.getField(activity, "camera");
    }

    static void tapSwitch(LightWatchActivity activity) {
        activity.findViewById(R.id.toggleButton).performClick();
    }

    /**
     * Delivers one reading to every listener registered for the default sensor of this type.
     * phone() must have added that sensor, or there is none to look up.
     */
    private void sense(int type, float... values) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /**
     * Pops the next entry from the shadow's queue of started activities, so each call sees a later
     * start and returns null once the queue is empty.
     */
    private String nextStarted(LightWatchActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void mainScreenOpensWithItsControlsAndFirstDayAd() {
        // The expectations describe a fresh install: threshold 8, auto mode off, an ad in the
        // first slot, the first-day flag with both tracking events, and no dialog.
        LightWatchActivity activity = Robolectric.buildActivity(LightWatchActivity.class).setup().get();

        assertEquals(font(), ((TextView) activity.findViewById(R.id.sensorToggleButton)).getTypeface());
        assertFalse(((ToggleButton) activity.findViewById(R.id.sensorToggleButton)).isChecked());
        assertEquals("8", ((TextView) activity.findViewById(R.id.textView10)).getText().toString());
        LinearLayout adSlot = activity.findViewById(R.id.adLocationMain1);
        assertTrue(adSlot.getChildAt(0) instanceof AdView);
        assertTrue(LightWatchActivity.isFirstDayOfInstall);
        assertTrue(tracked("Main page - ad - first day"));
        assertTrue(tracked("Days since install"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void installOlderThanADayUsesTheRegularAds() throws Exception {
        // The test writes an install time seven days old to Params.txt before launch. It then
        // expects 8 days installed and the regular-ad tracking event.
        File params = new File(app.getFilesDir(), "Params.txt");
        try (FileWriter writer = new FileWriter(params)) {
            writer.write(Long.toString(System.currentTimeMillis() - Duration.ofDays(7).toMillis()));
        }
        Robolectric.buildActivity(LightWatchActivity.class).setup();

        assertFalse(LightWatchActivity.isFirstDayOfInstall);
        assertEquals(8, LightWatchActivity.daysInstalled);
        assertTrue(tracked("Main page - ad - not first 7 days"));
    }

    @Test
    public void missingPlayServicesShowsADialog() {
        // Removing the Play services package that phone() installed is enough for a dialog to be
        // showing after startup.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        Robolectric.buildActivity(LightWatchActivity.class).setup();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void torchSwitchTurnsTheFlashOnAndOffAndOffersAnInterstitial() {
        LightWatchActivity activity = Robolectric.buildActivity(LightWatchActivity.class).setup().get();
        ((ToggleButton) activity.findViewById(R.id.sensorToggleButton)).performClick();

        // Auto mode was turned on just before, so this first tap also shows that a manual switch
        // turns auto mode off and saves light as false.
        tapSwitch(activity);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.led_switch_on, switchImage(activity));
        assertFalse(((ToggleButton) activity.findViewById(R.id.sensorToggleButton)).isChecked());
        assertFalse(activity.getFromSharedPreferences("light"));

        tapSwitch(activity);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.led_switch_off, switchImage(activity));
        // With the rating minimums unmet, turning the torch off starts the ad activity and shows
        // no rating dialog.
        assertEquals(AdActivity.class.getName(), nextStarted(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once per cycle: the next turn-off offers nothing.
        tapSwitch(activity);
        tapSwitch(activity);
        assertNull(nextStarted(activity));
    }

    @Test
    public void deviceWithoutFlashGetsTheNoFlashDialog() {
        // Clearing FEATURE_CAMERA_FLASH after phone() makes a tap show the No Camera Flash dialog
        // and leave the switch image off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        LightWatchActivity activity = Robolectric.buildActivity(LightWatchActivity.class).setup().get();

        tapSwitch(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Camera Flash", shadowOf(dialog).getTitle().toString());
        assertEquals(R.drawable.led_switch_off, switchImage(activity));
    }

    @Test
    public void autoModeFollowsTheLightAroundTheThreshold() {
        LightWatchActivity activity = Robolectric.buildActivity(LightWatchActivity.class).setup().get();
        // Shake is turned on first so the test can see that turning auto mode on clears both the
        // toggle and its saved flag.
        ToggleButton shake = activity.findViewById(R.id.shakeToggleButton);
        shake.performClick();
        ToggleButton auto = activity.findViewById(R.id.sensorToggleButton);
        auto.performClick();

        assertTrue(activity.getFromSharedPreferences("light"));
        assertFalse(shake.isChecked());
        assertFalse(activity.getFromSharedPreferences("shake"));
        View currentLux = activity.findViewById(R.id.textView12);
        assertEquals(View.VISIBLE, currentLux.getVisibility());

        // Against the default threshold of 8, a reading of 3 turns the torch on and a reading of 8
        // turns it off. So the torch is on only below the threshold, and a reading of 120 is shown
        // as 35+.
        sense(Sensor.TYPE_LIGHT, 3);
        assertEquals("current lux: 3", ((TextView) currentLux).getText().toString());
        assertEquals(R.drawable.led_switch_on, switchImage(activity));

        sense(Sensor.TYPE_LIGHT, 8);
        assertEquals(R.drawable.led_switch_off, switchImage(activity));

        sense(Sensor.TYPE_LIGHT, 120);
        assertEquals("current lux: 35+", ((TextView) currentLux).getText().toString());

        // Once auto mode is off, the lux text is hidden and even a reading of 0 leaves the torch
        // off.
        auto.performClick();
        assertEquals(View.INVISIBLE, currentLux.getVisibility());
        sense(Sensor.TYPE_LIGHT, 0);
        assertEquals(R.drawable.led_switch_off, switchImage(activity));
    }

    @Test
    public void luxThresholdStepsWithinItsRangeAndAppliesAtOnce() {
        LightWatchActivity activity = Robolectric.buildActivity(LightWatchActivity.class).setup().get();
        TextView threshold = activity.findViewById(R.id.textView10);
        View minus = activity.findViewById(R.id.imageButton6);
        View plus = activity.findViewById(R.id.imageButton7);
        // A reading of 9 is checked against thresholds of 9 and then 10: at 9 the torch stays off,
        // at 10 it comes on. Each step therefore applies to the last reading without a new sensor
        // event.
        sense(Sensor.TYPE_LIGHT, 9);

        plus.performClick();
        assertEquals("9", threshold.getText().toString());
        assertEquals(9, activity.getLightValueFromSharedPreferences());
        assertEquals(R.drawable.led_switch_off, switchImage(activity));
        plus.performClick();
        assertEquals(R.drawable.led_switch_on, switchImage(activity));

        // Forty presses each way go past both ends: the text stops at 35 and at 0, and the saved
        // value stops there too.
        for (int i = 0; i < 40; i++) {
            plus.performClick();
        }
        assertEquals("35", threshold.getText().toString());
        for (int i = 0; i < 40; i++) {
            minus.performClick();
        }
        assertEquals("0", threshold.getText().toString());
        assertEquals(0, activity.getLightValueFromSharedPreferences());
    }

    @Test
    public void sharpShakeTogglesTheTorchAtMostOnceInTwoSeconds() throws Exception {
        LightWatchActivity activity = Robolectric.buildActivity(LightWatchActivity.class).setup().get();
        ((ToggleButton) activity.findViewById(R.id.sensorToggleButton)).performClick();
        ((ToggleButton) activity.findViewById(R.id.shakeToggleButton)).performClick();
        assertTrue(activity.getFromSharedPreferences("shake"));
        assertFalse(activity.getFromSharedPreferences("light"));

        // Each shake is a resting reading with gravity on z followed by a jolt of 20 on x. The
        // second shake comes within two seconds of the first and changes nothing. After 2.1
        // seconds of real time, the third turns the torch off.
        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        sense(Sensor.TYPE_ACCELEROMETER, 20, 0, 0);
        assertEquals(R.drawable.led_switch_on, switchImage(activity));

        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        sense(Sensor.TYPE_ACCELEROMETER, 20, 0, 0);
        assertEquals(R.drawable.led_switch_on, switchImage(activity));

        Thread.sleep(2100);
        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        sense(Sensor.TYPE_ACCELEROMETER, 20, 0, 0);
        assertEquals(R.drawable.led_switch_off, switchImage(activity));
    }

    @Test
    public void shareOpensAChooserForTheAppText() {
        LightWatchActivity activity = Robolectric.buildActivity(LightWatchActivity.class).setup().get();
        // The share button starts a chooser wrapping a SEND intent whose text carries a Play store
        // link.
        activity.findViewById(R.id.share_logo).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
    }

    @Test
    public void pauseReleasesTheCameraAndResumeRestoresTheToggles() {
        ActivityController<LightWatchActivity> controller =
                Robolectric.buildActivity(LightWatchActivity.class).setup();
        LightWatchActivity activity = controller.get();
        tapSwitch(activity);
        Camera first = camera(activity);

        // Pausing must release the camera and show the switch off, even though it was tapped on.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertEquals(R.drawable.led_switch_off, switchImage(activity));

        // The preferences change while the activity is paused, so the checked toggles after resume
        // show that resume reads them back.
        activity.saveToSharedPreferences("quickstart", true);
        activity.saveToSharedPreferences("shake", true);
        controller.resume();
        // After resume, the activity's camera field holds a camera that is not released.
        assertFalse(shadowOf(camera(activity)).isReleased());
        assertTrue(((ToggleButton) activity.findViewById(R.id.quickStartToggleButton)).isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.shakeToggleButton)).isChecked());
        // Shake mode is on, so resuming does not turn the torch on.
        assertEquals(R.drawable.led_switch_off, switchImage(activity));
    }

    /** A device's camera: open fails while another app holds it, and a released one throws. */
    @Implements(Camera.class)
    public static class ShadowHeldCamera extends ShadowCamera {
        /**
         * Static and read by open(); the test that sets it clears it again before tapping.
         */
        static boolean held;

        /**
         * Throwing from open() mimics a camera held by another app, so the activity's resume has
         * to cope with getting none.
         */
        @Implementation
        protected static Camera open() {
            if (held) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }

        /**
         * Throwing after release makes any later use of a released camera fail the test instead of
         * passing quietly.
         */
        @Implementation
        protected Camera.Parameters getParameters() {
            if (isReleased()) {
                throw new RuntimeException("Camera is being used after Camera.release() was called");
            }
            return super.getParameters();
        }
    }

    @Test
    @Config(shadows = ShadowHeldCamera.class)
    public void switchWorksOnceAnotherAppFreesTheCameraItHeldAtResume() {
        ActivityController<LightWatchActivity> controller =
                Robolectric.buildActivity(LightWatchActivity.class).setup();
        LightWatchActivity activity = controller.get();
        controller.pause();
        ShadowHeldCamera.held = true;
        controller.resume();
        ShadowHeldCamera.held = false;

        tapSwitch(activity);
        assertEquals(R.drawable.led_switch_on, switchImage(activity));
    }

    @Test
    public void laterLaunchesTurnTheTorchOnExceptRightAfterAnInterstitial() {
        // The first build is the first launch and leaves the torch off; the second launch in the
        // same test turns it on at once.
        LightWatchActivity first = Robolectric.buildActivity(LightWatchActivity.class).setup().get();
        assertEquals(R.drawable.led_switch_off, switchImage(first));

        ActivityController<LightWatchActivity> controller =
                Robolectric.buildActivity(LightWatchActivity.class).setup();
        LightWatchActivity later = controller.get();
        assertEquals(R.drawable.led_switch_on, switchImage(later));

        // Turning the torch off starts an interstitial. The resume after the ad activity finishes
        // keeps the torch off, and only the next pause and resume turn it on again.
        tapSwitch(later);
        assertEquals(AdActivity.class.getName(), nextStarted(later));
        controller.pause();
        Robolectric.buildActivity(AdActivity.class).setup().get().finish();
        controller.resume();
        assertEquals(R.drawable.led_switch_off, switchImage(later));

        controller.pause().resume();
        assertEquals(R.drawable.led_switch_on, switchImage(later));
    }

    @Test
    public void backReleasesTheCameraAndFinishes() throws Exception {
        LightWatchActivity activity = Robolectric.buildActivity(LightWatchActivity.class).setup().get();
        tapSwitch(activity);
        Camera camera = camera(activity);

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(R.drawable.led_switch_off, switchImage(activity));
        // Polls up to 100 times, 10 ms apart, about a second in all, because the release may
        // finish after onBackPressed returns.
        for (int i = 0; i < 100 && !shadowOf(camera).isReleased(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void helpButtonOpensTheHelpPageAfterAnInterstitial() {
        LightWatchActivity activity = Robolectric.buildActivity(LightWatchActivity.class).setup().get();
        // Help starts two activities: the help page, then the ad activity. The two nextStarted
        // reads pop them in that order.
        activity.findViewById(R.id.helpButton).performClick();

        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(AdActivity.class.getName(), nextStarted(activity));

        // The help page is built from the same intent, then checked for the font, two ad slots,
        // its tracking event, and that its back button finishes it.
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(font(), ((TextView) page.findViewById(R.id.auto_d)).getTypeface());
        assertTrue(((LinearLayout) page.findViewById(R.id.adLocationHelp1)).getChildAt(0) instanceof AdView);
        assertTrue(((LinearLayout) page.findViewById(R.id.adLocationHelp3)).getChildAt(0) instanceof AdView);
        assertTrue(tracked("Help page - ad - first day"));

        page.findViewById(R.id.backButton).performClick();
        assertTrue(page.isFinishing());
    }
}
