/*
 * Runs the app once on Robolectric's emulated Android and records what its first screen shows.
 * main() hands this class to JUnit because Robolectric sets up its device only inside a test run.
 * The single test configures the device with phone(), launches the activity the manifest names as
 * launcher, prints every visible text and saves a PNG screenshot. The other test classes call
 * phone() in their own setup, so it is the one place that describes the device they all expect.
 */
package com.telbedor.lightwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: boots Robolectric's device as a phone, launches the app's launcher activity, prints
 * the texts on its screen and writes a screenshot to target/lightwatch-main.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LightWatchStart {

    /**
     * Failures are printed with their stack traces, and the exit status is 0 only when the run
     * succeeded, so a script can check it.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LightWatchStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part: a phone with a camera with flash, a light sensor, an accelerometer and Play services. */
    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        // An empty PackageInfo carrying the Play services package name is enough for that package
        // to count as installed; tests remove it to see the app without it.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(pm).installPackage(playServices);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return app;
    }

    @Test
    public void start() throws Exception {
        Application app = phone();
        // The launch intent comes from the manifest's launcher entry, so this keeps working if
        // another activity becomes the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // setup() has already laid out the decor view at the size set by the w360dp-h640dp
        // qualifier. Native graphics mode makes draw() produce real pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target directory has to exist, or
        // FileOutputStream throws.
        File file = new File("target/lightwatch-main.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and prints the text of each TextView, which includes buttons
     * and toggles. A view that is not VISIBLE is skipped with its whole subtree, so hidden labels
     * do not appear.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
