package com.zalrolix.gpacalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives the app as a user would: from the launcher intent, one started activity after another. */
final class App {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Sounds play only when Robolectric knows their length. */
    static void allowSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    static <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity of the launcher intent, whose sound is on by default. */
    static <T extends Activity> T splash() {
        allowSounds();
        return start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    /** Launches the app and starts the screen that follows the splash. */
    static <T extends Activity> T launch() {
        return afterSplash(splash());
    }

    /** Waits for the splash's progress bar to fill and starts the screen that it opens. */
    static <T extends Activity> T afterSplash(Activity splash) {
        long end = System.currentTimeMillis() + 10000;
        while (!splash.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return next(splash);
    }

    /** Starts the activity that the given one started last. */
    static <T extends Activity> T next(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError(activity.getClass().getSimpleName() + " started nothing");
        return start(intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
