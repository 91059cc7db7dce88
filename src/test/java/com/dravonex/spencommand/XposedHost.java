package com.dravonex.spencommand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The example that plays the Xposed framework's part (the framework isn't served; its API is the
 * stand-in in stubs/de/robv/android/xposed). It reads the module's entry class from the app's
 * assets/xposed_init, creates the module in each process and calls its handleLoadPackage for the
 * app's own package (before the app starts through StartChain) and for another app, whose screen
 * it opens. The stand-in can't divert a method, so the host runs the recorded hooks
 * (XposedBridge.callHookedMethod) where the framework would: on the service's call of
 * XPen.stopSendStartedIntent, on the other app's Activity.onCreate, on onHoverEvent of the view of
 * the other app under the pen, and on View.onTouchEvent of the views a pen touch reaches.
 */
public final class XposedHost {

    public static final String OTHER_APP = "org.example.notes";

    public StartChain chain;
    /** The other app's screen; the test sets its views. */
    public Activity otherApp;
    private View hovered;
    private long downTime;

    /** moduleInApp: the module is also active in the app's own package. */
    public static XposedHost start(final boolean moduleInApp) throws Throwable {
        final XposedHost host = new XposedHost();
        // A new boot and new processes
        XposedBridge.hooks.clear();
        XPen.startedIntentRequested = false;
        backgroundSpenPoller.extraKeys = null;
        ReflectionHelpers.setStaticField(backgroundSpenPoller.class, "xpenConfiguration", null);
        ReflectionHelpers.setStaticField(PrefsStore.class, "prefs", null);
        ReflectionHelpers.setStaticField(PrefsStore.class, "shortcutPrefs", null);
        if (moduleInApp) load(RuntimeEnvironment.getApplication().getPackageName());
        host.chain = StartChain.run();
        // The service asked for the handshake at its start: the module's hook runs on that call
        if (moduleInApp && XPen.startedIntentRequested) call(XPen.class, "stopSendStartedIntent", null, host.chain.service);
        StartChain.idle();
        load(OTHER_APP);
        host.otherApp = Robolectric.buildActivity(OtherApp.class).setup().get();
        StartChain.idle();
        return host;
    }

    /** Creates the module(s) named by assets/xposed_init and loads them into the package. */
    private static void load(final String packageName) throws Throwable {
        final ClassLoader classLoader = XposedHost.class.getClassLoader();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open("xposed_init"), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                final IXposedHookLoadPackage module = (IXposedHookLoadPackage) Class.forName(line.trim(), true, classLoader).getDeclaredConstructor().newInstance();
                module.handleLoadPackage(new XC_LoadPackage.LoadPackageParam(packageName, classLoader));
            }
        }
    }

    /** A call of owner's method name on thisObject, with the hooks the module recorded on it. */
    public static Object call(final Class<?> owner, final String name, final Object thisObject, final Object... args) throws Throwable {
        for (Method method : owner.getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
                return XposedBridge.callHookedMethod(method, thisObject, args);
        throw new NoSuchMethodError(owner.getName() + "#" + name);
    }

    /**
     * The pen hovers at screen point (x, y) for ms milliseconds, its side button held or not: the
     * view of the other app under it gets onHoverEvent (enter when it changes, then a move every
     * 20 ms).
     */
    public void hover(final int x, final int y, final boolean button, final int ms) throws Throwable {
        final View view = viewAt(otherApp.getWindow().getDecorView(), x, y);
        if (view != hovered) {
            hoverExit();
            hovered = view;
            hovered(MotionEvent.ACTION_HOVER_ENTER, x, y, button);
        }
        for (int time = 0; time < ms; time += 20) {
            hovered(MotionEvent.ACTION_HOVER_MOVE, x, y, button);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The pen leaves the hovered view. */
    public void hoverExit() throws Throwable {
        if (hovered != null) hovered(MotionEvent.ACTION_HOVER_EXIT, 0, 0, false);
        hovered = null;
        StartChain.idle();
    }

    private void hovered(final int action, final int x, final int y, final boolean button) throws Throwable {
        final MotionEvent event = pen(action, x, y, button);
        final int[] at = new int[2];
        hovered.getLocationOnScreen(at);
        event.offsetLocation(-at[0], -at[1]);
        call(View.class, "onHoverEvent", hovered, event);
    }

    private static View viewAt(final View view, final int x, final int y) {
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                final View child = ((ViewGroup) view).getChildAt(i);
                final Rect bounds = new Rect();
                if (child.getVisibility() == View.VISIBLE && child.getGlobalVisibleRect(bounds) && bounds.contains(x, y)) return viewAt(child, x, y);
            }
        return view;
    }

    /**
     * The pen touches the other app's window at screen point (x, y): the window dispatches it.
     * Each view's View.onTouchEvent (reached from a subclass's onTouchEvent through its super call)
     * runs the module's hooks first: a TouchDelegate, which View.onTouchEvent asks before its own
     * work, stands in for the diversion.
     */
    public boolean touch(final int action, final int x, final int y, final boolean button) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        divertTouches(otherApp.getWindow().getDecorView());
        final boolean handled = otherApp.getWindow().getDecorView().dispatchTouchEvent(pen(action, x, y, button));
        StartChain.idle();
        return handled;
    }

    private static void divertTouches(final View view) {
        if (!(view.getTouchDelegate() instanceof Hooks)) view.setTouchDelegate(new Hooks(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) divertTouches(((ViewGroup) view).getChildAt(i));
    }

    /** Runs View.onTouchEvent's hooks; the original is the rest of View.onTouchEvent. */
    private static final class Hooks extends TouchDelegate {
        private final View view;
        private boolean inHooks, originalCalled;

        Hooks(final View view) {
            super(new Rect(), view);
            this.view = view;
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            if (inHooks) {
                // A hook calls the original: it runs when the hooks are done
                originalCalled = true;
                return true;
            }
            inHooks = true;
            originalCalled = false;
            try {
                final boolean result = (Boolean) call(View.class, "onTouchEvent", view, event);
                // false lets View.onTouchEvent go on: the original's run
                return !originalCalled && result;
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            } finally {
                inHooks = false;
            }
        }
    }

    /** A pen event at screen point (x, y): the stylus on the touchscreen. */
    private MotionEvent pen(final int action, final int x, final int y, final boolean button) {
        final MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        final MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        final long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(action == MotionEvent.ACTION_DOWN || downTime == 0 ? now : downTime, now, action, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords}, 0,
                button ? MotionEvent.BUTTON_STYLUS_PRIMARY : 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS | InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The other app's activity: its call of Activity.onCreate goes through the framework. */
    public static final class OtherApp extends Activity {
        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            try {
                call(Activity.class, "onCreate", this, savedInstanceState);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }
}
