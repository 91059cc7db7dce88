package com.dravonex.spencommand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * The app's start under Robolectric, the way the system runs it: the manifest's LAUNCHER
 * activity, then the service and the activity it started (Robolectric records what an app starts;
 * this plays the system's part and creates them). Used by the start program and its test.
 */
public final class StartChain {

    public Activity launcher;
    public Service service;
    public ActivityController<MainActivity> mainController;
    public MainActivity main;

    public static StartChain run() throws Exception {
        final StartChain chain = new StartChain();
        // A device's external storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Application app = RuntimeEnvironment.getApplication();
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new AssertionError("the manifest names no LAUNCHER activity");
        chain.launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The root check answers on its own thread
        final Thread rootCheck = launcherActivity.rootCheck;
        if (rootCheck != null) rootCheck.join(60000);
        idle();
        final ShadowApplication shadowApp = shadowOf(app);
        final Intent serviceIntent = shadowApp.getNextStartedService();
        if (serviceIntent != null) {
            chain.service = startService(Class.forName(serviceIntent.getComponent().getClassName()).asSubclass(Service.class), serviceIntent);
            idle();
        }
        final Intent mainIntent = shadowApp.getNextStartedActivity();
        if (mainIntent == null || !MainActivity.class.getName().equals(mainIntent.getComponent().getClassName())) {
            throw new AssertionError("the launcher did not open MainActivity: " + mainIntent);
        }
        chain.mainController = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        chain.main = chain.mainController.get();
        idle();
        return chain;
    }

    private static <T extends Service> T startService(final Class<T> serviceClass, final Intent intent) {
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    /**
     * Lets time pass on the main thread for ms milliseconds, drawing the activity's window every
     * 16 ms as the screen would (views animate as they draw).
     */
    public static void frames(final Activity activity, final int ms) {
        final View decor = activity.getWindow().getDecorView();
        final Bitmap frame = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(frame);
        for (int time = 0; time < ms; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        frame.recycle();
    }

    /**
     * Runs what is due on the main thread.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
