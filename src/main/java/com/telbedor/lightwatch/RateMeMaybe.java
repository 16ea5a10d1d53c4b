/*
 * Decides on each launch whether to ask the user for a rating and, when it does, shows a
 * three-button dialog. run() reads and updates launch counts and timestamps in a private
 * preferences file. It stops unless the Play Store app is installed, unless told to run without
 * it, and compares the counts against either the first-prompt or the next-prompt minimums.
 * setPromptMinimums, setDialogMessage and setAdditionalListener are needed before run(), since the
 * minimums default to zero and the message and listener are used as set. Each button stores its
 * own effect first, then tells the listener.
 */
package com.telbedor.lightwatch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;

/**
 * Asks the user to rate the app once it has run often and long enough. Each run() counts one
 * launch; the counts and dates live in this class's own preferences.
 */
public class RateMeMaybe {

	/**
	 * Receives which dialog button was pressed, after RateMeMaybe has already stored that choice's
	 * effect.
	 */
	public interface OnRMMUserChoiceListener {
		void handlePositive();

		void handleNeutral();

		void handleNegative();
	}

	private static final String PREFS_NAME = "rate_me_maybe";
	private static final String LAUNCH_COUNT = "launchcount";
	private static final String FIRST_LAUNCH = "firstlaunch";
	private static final String LAST_PROMPT = "lastprompt";
	private static final String LAUNCHES_AT_PROMPT = "launchesatprompt";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";
	private static final String PLAY_STORE_PACKAGE = "com.android.vending";

	private final FragmentActivity mActivity;
	private int mMinLaunchesUntilInitialPrompt;
	private int mMinDaysUntilInitialPrompt;
	private int mMinLaunchesUntilNextPrompt;
	private int mMinDaysUntilNextPrompt;
	private boolean mRunWithoutPlayStore = false;
	private OnRMMUserChoiceListener mListener;
	private String mDialogMessage;
	private String mDialogTitle;
	private String mPositiveBtn;

	public RateMeMaybe(FragmentActivity activity) {
		mActivity = activity;
	}

	public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
			int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
		mMinLaunchesUntilInitialPrompt = minLaunchesUntilInitialPrompt;
		mMinDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
		mMinLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
		mMinDaysUntilNextPrompt = minDaysUntilNextPrompt;
	}

	public void setRunWithoutPlayStore(boolean runWithoutPlayStore) {
		mRunWithoutPlayStore = runWithoutPlayStore;
	}

	public void setAdditionalListener(OnRMMUserChoiceListener listener) {
		mListener = listener;
	}

	public void setDialogMessage(String dialogMessage) {
		mDialogMessage = dialogMessage;
	}

	public void setDialogTitle(String dialogTitle) {
		mDialogTitle = dialogTitle;
	}

	public void setPositiveBtn(String positiveBtn) {
		mPositiveBtn = positiveBtn;
	}

	/** Counts this launch; shows the dialog and returns true when the minimums are met. */
	public boolean run() {
		final SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			return false;
		}
		long now = System.currentTimeMillis();
		// The launch is counted and the first-launch time fixed before any further check. The
		// first-launch time is set to now on the very first run. Because this happens first,
		// launches keep counting even when the store check below returns early.
		int launchCount = prefs.getInt(LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(FIRST_LAUNCH, now);
		long lastPrompt = prefs.getLong(LAST_PROMPT, 0);
		prefs.edit().putInt(LAUNCH_COUNT, launchCount).putLong(FIRST_LAUNCH, firstLaunch).commit();

		if (!mRunWithoutPlayStore && !isPlayStoreInstalled()) {
			return false;
		}
		boolean due;
		// A lastPrompt of 0 means no prompt was ever shown. Example with minimums of 10 launches
		// and 10 days: a stored count of 9 becomes 10 above, and a first launch ten days back
		// passes both tests. The day minimum times DAY_IN_MILLIS is a long product, so large day
		// counts do not overflow int.
		if (lastPrompt == 0) {
			due = launchCount >= mMinLaunchesUntilInitialPrompt
					&& now - firstLaunch >= mMinDaysUntilInitialPrompt * DateUtils.DAY_IN_MILLIS;
		} else {
			// After a prompt, launches are counted from the count saved when it was shown. With 10
			// saved and a next-launch minimum of 20, launch 30 qualifies and launch 29 does not.
			due = launchCount - prefs.getInt(LAUNCHES_AT_PROMPT, 0) >= mMinLaunchesUntilNextPrompt
					&& now - lastPrompt >= mMinDaysUntilNextPrompt * DateUtils.DAY_IN_MILLIS;
		}
		if (!due) {
			return false;
		}
		// Remembered when shown, so that "Not now" waits for the next-prompt minimums.
		prefs.edit().putLong(LAST_PROMPT, now).putInt(LAUNCHES_AT_PROMPT, launchCount).commit();

		// The message's %totalLaunchCount% placeholder is replaced by this launch's count, so a
		// message written around it reads the current total.
		new AlertDialog.Builder(mActivity)
				.setTitle(mDialogTitle)
				.setMessage(mDialogMessage.replace("%totalLaunchCount%", Integer.toString(launchCount)))
				.setPositiveButton(mPositiveBtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choosing to rate ends all future prompts; the flag is committed before
						// the store page opens.
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=" + mActivity.getPackageName())));
						mListener.handlePositive();
					}
				})
				.setNeutralButton("Not now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mListener.handleNeutral();
					}
				})
				.setNegativeButton("Never", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Never sets the same flag as rating, so from then on run() returns false
						// at its first check.
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
						mListener.handleNegative();
					}
				})
				.show();
		return true;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * exception is how absence is detected.
	 */
	private boolean isPlayStoreInstalled() {
		try {
			mActivity.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
