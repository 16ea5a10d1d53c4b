/*
 * Robolectric tests of the quick-start path that works with the app's screen closed. Turning the
 * toggle on saves quickstart in the flprefs21 preferences and starts LightWatchService, whose
 * receiver counts screen off and on broadcasts as power presses. The tests expect three quick
 * presses to open the main screen in a new task and vibrate. They also expect no opening during a
 * call or after a slow press, and nothing once the service is destroyed. At boot the service
 * should start only when quick start is saved on. Static flags in LightWatchReceiver and
 * PhoneStateBroadcast are reset before each test.
 */
package com.telbedor.lightwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class QuickStartTest {

    private Application app;

    @Before
    public void setUp() {
        app = LightWatchStart.phone();
        LightWatchReceiver.quickstarted = false;
        PhoneStateBroadcast.phoneIdle = true;
    }

    private LightWatchActivity turnQuickStartOn() {
        LightWatchActivity activity = Robolectric.buildActivity(LightWatchActivity.class).setup().get();
        activity.findViewById(R.id.quickStartToggleButton).performClick();
        return activity;
    }

    /**
     * Presses alternate screen off and screen on, starting with off, as the power button does.
     * Each waits before it, so the apart time also comes before the first press. Idling the main
     * looper delivers each broadcast before the next.
     */
    private void pressPower(int times, long apart) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(apart);
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent startedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void threeQuickPressesOpenTheMainScreenAndVibrate() throws Exception {
        turnQuickStartOn();
        assertTrue(app.getSharedPreferences("flprefs21", Context.MODE_PRIVATE).getBoolean("quickstart", false));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LightWatchService.class.getName(), service.getComponent().getClassName());
        // Robolectric records startService without running the service, so the test creates it
        // from the recorded intent to get its receiver registered.
        Robolectric.buildService(LightWatchService.class, service).create().startCommand(0, 1);

        pressPower(3, 100);

        Intent started = startedActivity();
        assertEquals(LightWatchActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(LightWatchReceiver.quickstarted);
    }

    @Test
    public void pressesDuringACallOrTooSlowOpenNothingAndASlowPressCountsAgain() throws Exception {
        Robolectric.buildService(LightWatchService.class).create();

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(PhoneStateBroadcast.phoneIdle);
        // The off-hook state sets phoneIdle to false, and then even four presses open nothing.
        pressPower(4, 100);
        assertNull(startedActivity());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(PhoneStateBroadcast.phoneIdle);
        // Two quick presses and then one after 2.1 seconds: the slow press comes too late to be
        // the third.
        pressPower(2, 100);
        pressPower(1, 2100);
        assertNull(startedActivity());

        // The slow press is the first of a new count, so two more quick ones make three.
        pressPower(2, 100);
        assertEquals(LightWatchActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenQuickStartIsOn() {
        // Without the saved quickstart flag, the boot broadcast starts no service; with the flag
        // set, it starts LightWatchService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("flprefs21", Context.MODE_PRIVATE).edit().putBoolean("quickstart", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LightWatchService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void toggleOffStopsTheServiceAndItsReceiver() throws Exception {
        LightWatchActivity activity = turnQuickStartOn();
        ServiceController<LightWatchService> service = Robolectric.buildService(LightWatchService.class).create();

        // Turning the toggle off calls stopService, which Robolectric only records. Destroying the
        // service by hand runs onDestroy, which unregisters the receiver, so the later presses
        // reach nothing.
        activity.findViewById(R.id.quickStartToggleButton).performClick();
        assertEquals(LightWatchService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        pressPower(3, 100);
        assertNull(startedActivity());
    }
}
