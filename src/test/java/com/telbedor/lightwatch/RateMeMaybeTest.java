/*
 * Robolectric tests of the rating prompt as LightWatchActivity uses it. Each test seeds the
 * rate_me_maybe preferences with a stored launch count and first-launch time. It then turns the
 * torch on and off, or calls the activity's private rateApp by reflection, and every run counts
 * one more launch. Together they pin the activity's minimums: ten launches and ten days before the
 * first prompt, and twenty more launches after Not now. Never and rating both end the prompts.
 */
package com.telbedor.lightwatch;

import static com.telbedor.lightwatch.LightWatchActivityTest.tapSwitch;
import static com.telbedor.lightwatch.LightWatchActivityTest.tracked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RateMeMaybeTest {

    private static final long DAY = Duration.ofDays(1).toMillis();

    private LightWatchActivity activity;
    private SharedPreferences counts;

    @Before
    public void setUp() {
        LightWatchStart.phone();
        LightWatchReceiver.quickstarted = false;
        activity = Robolectric.buildActivity(LightWatchActivity.class).setup().get();
        counts = activity.getSharedPreferences("rate_me_maybe", Context.MODE_PRIVATE);
    }

    /** Torch on, then off: the off offers the prompt or an interstitial. */
    private AlertDialog turnTorchOnAndOff() {
        tapSwitch(activity);
        tapSwitch(activity);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Stores the count before the next run and a first launch daysAgo days back. The run adds one,
     * so used(9, 10) means the tenth launch on day ten.
     */
    private void used(int launches, long daysAgo) {
        counts.edit().putInt("launchcount", launches)
                .putLong("firstlaunch", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    /** The activity's own prompt, as a torch-off calls it. */
    private boolean runAsTheActivityDoes() {
        // Reflection reaches the private method; the tests read its boolean result as whether a
        // prompt was shown.
        return ReflectionHelpers.callInstanceMethod(activity, "rateApp");
    }

    /**
     * Clicks one button of the latest dialog and idles the main looper before the test checks the
     * outcome.
     */
    private void choose(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void torchOffAfterTheMinimumsShowsThePromptInsteadOfAnAd() {
        used(9, 10);

        AlertDialog dialog = turnTorchOnAndOff();

        assertTrue(dialog.isShowing());
        // The stored 9 plus this launch gives the 10 in the message.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("already used this app 10 times"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        choose(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(tracked("Rate Ad - clicked 'not now'"));
    }

    @Test
    public void noPromptBeforeTheMinimums() {
        // With no counts seeded, turning the torch off brings an interstitial and no prompt.
        assertEquals(null, turnTorchOnAndOff());
        assertEquals(AdActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        used(20, 9);
        // 21 launches over nine days fails the day minimum; 9 launches over thirty days fails the
        // launch minimum.
        assertFalse(runAsTheActivityDoes());
        used(8, 30);
        assertFalse(runAsTheActivityDoes());
    }

    @Test
    public void notNowWaitsForTheNextPromptMinimums() {
        used(9, 10);
        assertTrue(runAsTheActivityDoes());
        choose(DialogInterface.BUTTON_NEUTRAL);

        // The prompt saved launch 10 just now. Launch 41 fails on days, and launch 29 ten days on
        // is only 19 past the saved count. Launch 30 is the twentieth since and succeeds.
        counts.edit().putInt("launchcount", 40).commit();
        assertFalse(runAsTheActivityDoes());
        counts.edit().putInt("launchcount", 28)
                .putLong("lastprompt", System.currentTimeMillis() - 10 * DAY).commit();
        assertFalse(runAsTheActivityDoes());
        assertTrue(runAsTheActivityDoes());
    }

    @Test
    public void neverEndsThePrompts() {
        used(9, 10);
        assertTrue(runAsTheActivityDoes());
        choose(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(tracked("Rate Ad - clicked 'never'"));

        used(100, 100);
        // A nonzero lastprompt with 101 launches would pass the next-prompt minimums, so the false
        // result shows the opt-out is checked first.
        counts.edit().putLong("lastprompt", 1).commit();
        assertFalse(runAsTheActivityDoes());
    }

    @Test
    public void yesOpensTheStorePage() {
        used(9, 10);
        assertTrue(runAsTheActivityDoes());
        choose(DialogInterface.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URL ends with the app's own package name.
        assertTrue(store.getDataString().endsWith("id=com.telbedor.lightwatch"));
        assertTrue(tracked("Rate Ad - clicked 'yes'"));
    }
}
