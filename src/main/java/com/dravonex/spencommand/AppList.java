/*
 * Shows a floating overlay popup of shortcut buttons and a dialog for assigning them. When
 * PrefsStore.modeIndex is 0, it inflates one of four fixed layouts picked by shortcut count,
 * centres it on the given point and clamps it to the screen. Mode 1 covers the screen with a
 * background image and fans buttons along an arc whose geometry computeLayout derives. A state
 * code orders the lifecycle: show sets 1 and attaches the window, fadeOutPopup asks
 * backgroundSpenPoller to schedule a hide, hide schedules release, and release sets 4. The
 * shortcut list, background and animations are static and shared. Empty shortcuts open AppChooser,
 * whose nested lists end by storing and saving a pick.
 */
package com.dravonex.spencommand;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each instance keeps its own popupView, state and arc geometry, while the shortcut list,
 * background drawable and popup animations are static and therefore shared with every other
 * instance.
 */
final class AppList
{
    /**
     * Arc button edge in dp before density: 45 unless PrefsStore.alpha differs from 1. Mode 1
     * multiplies it by the display density for pixel sizes and margins.
     */
    private int buttonSize;
    /**
     * Horizontal dp offset for mode 1 buttons, multiplied by density and added to their
     * translationX. computeLayout gives -5 for eight shortcuts and -15 for four.
     */
    private int menuOffsetX;
    /**
     * Degrees between the first and last arc button. computeLayout divides it by one less than the
     * shortcut count to get angleStep.
     */
    private final int arcSpan = 150;
    /**
     * Degrees between neighbouring arc buttons. The 20 is replaced on the first computeLayout
     * call, which the constructor makes.
     */
    private double angleStep = 20.0;
    /**
     * Arc radius, used directly as pixels in the sin and cos offsets, without the density factor
     * that buttonSize gets.
     */
    private int menuRadius;
    /**
     * Running angle of the next arc button during a layout pass. Each pass resets it to 15 and
     * adds angleStep after every placed button.
     */
    private double currentAngle = 0;
    /**
     * Read to set the touchscreen toggle's checked state, its animation drawable and its hover
     * text. Nothing in this class assigns it.
     */
    boolean touchscreenEnabled;

    /**
     * Distance from the touch-down point to the window origin. Keeping it lets a drag move the
     * window without it jumping under the finger.
     */
    private int touchOffsetX, touchOffsetY;
    /**
     * Root view of the current popup. While it is non-null, show builds no new popup; release sets
     * it back to null. Listeners test it for null because they can still fire after release.
     */
    View popupView = null;
    /**
     * Popup lifecycle code shared across threads: 0 before any show, 1 once show starts, 2 while
     * hide tears down, 4 after release. hide proceeds with teardown only when it reads 3. While a
     * popup exists, show reschedules itself unless it reads 3 or 4.
     */
    volatile short state = 0;
    /**
     * Fetched on each show, so click and toggle handlers do not vibrate before the first show.
     */
    private Vibrator vibrator = null;
    /**
     * Mode 1 background shared by all instances. show calls loadBackground whenever it is null,
     * and release may clear it.
     */
    static volatile Drawable customBackground = null;
    /**
     * animateButtonsIn returns at once if this is null.
     */
    Handler handler = new Handler();
    /**
     * Created by the first show of this instance and re-enabled on every later show; hide disables
     * it.
     */
    private OrientationEventListener orientationListener = null;
    /**
     * True from fadeOutPopup until the next show or animateButtonsIn. While it is set, hover-enter
     * no longer changes the label, so the text is not rewritten during the fade.
     */
    private boolean hiding = false;
    /**
     * Frames shown on the mode 0 popup image while it is idle. Being static, one load serves every
     * instance.
     */
    private static AnimationDrawable idleAnimation;
    /**
     * Played once fadeOutPopup starts. While it runs, a further fadeOutPopup call returns without
     * doing anything.
     */
    private static AnimationDrawable activeAnimation;
    /**
     * True when loadAnimations last ran with an invalid image path. release recycles frames only
     * when it is false.
     */
    private static boolean usingDefaultAnimations = true;
    /**
     * Slot of the button that most recently got hover-enter. A hover-exit blanks the label only if
     * this still names its own slot. So if button 2 is entered before button 1 reports its exit,
     * button 2's label stays.
     */
    private int hoveredIndex = -1;
    /**
     * Shortcut entries bound to the popup buttons. Mode 1 reads indices shortcutCount - 1 down to
     * 0, so the list must hold at least PrefsStore.shortcutCount entries.
     */
    static ArrayList<MenuItem2> menuItems;

    /**
     * One entry of a shortcut or chooser list, with target selecting the action. An empty target
     * is an unassigned slot, and a string of digits is a built-in tool or chooser list number. A
     * string holding the component separator is an activity class followed by its package, and
     * anything else is a package to launch.
     */
    static final class MenuItem2
    {
        /**
         * In the popup this is passed as the slot to the hover and click listeners. In the
         * chooser, -1 marks the remove entry and -3 the entry that returns to the app list.
         */
        short actionCode = 0;
        /**
         * When true, picking this entry in the chooser opens the activity list of the package in
         * target instead of storing the entry.
         */
        boolean opensActivityList = false;
        String mName = "";
        String target = "";
        Drawable icon = null;
        /**
         * Popup button currently showing this item. show assigns it and release clears it, so it
         * is null while no popup exists.
         */
        Button button = null;

        MenuItem2(String name, Drawable icon, String target, short action)
        {
            mName = name;
            this.target = target;
            this.icon = icon;
            actionCode = action;
            button = null;
        }

        /**
         * Used by listInstalledApps to mark entries that open their activity list when picked.
         */
        MenuItem2(String name, Drawable icon, String target, short action, boolean opensActivityList)
        {
            this(name, icon, target, action);
            this.opensActivityList = opensActivityList;
        }

        /**
         * ArrayAdapter uses this text for the chooser row, so each row shows the item's name.
         */
        @Override
        public String toString()
        {
            return mName;
        }
    }

    /**
     * Scales a view's size and its right and bottom margins by PrefsStore.scaleFactor; the left and
     * top margins stay. The view must have RelativeLayout params with fixed pixel sizes, because
     * the negative size constants would be multiplied too. A factor of 1.5 turns width 100 into
     * 150.
     */
    private static void scaleView(View v)
    {
        if (PrefsStore.scaleFactor == 1f) {
            return;
        }

        ViewGroup.LayoutParams p = v.getLayoutParams();
        // Both casts read the same params object. Params of any type other than
        // RelativeLayout.LayoutParams throw ClassCastException here.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) p;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)p;
        rlp.setMargins(mlp.leftMargin, mlp.topMargin, (int)(mlp.rightMargin * PrefsStore.scaleFactor), (int)(mlp.bottomMargin * PrefsStore.scaleFactor));
        rlp.width = (int) ((float) rlp.width * PrefsStore.scaleFactor);
        rlp.height = (int) ((float) rlp.height * PrefsStore.scaleFactor);
        // Text is rescaled only when PrefsStore.vibrate is set and the view's class is exactly
        // TextView, so subclasses such as Button keep their text size.
        if (PrefsStore.vibrate && v.getClass() == TextView.class) {
            TextView tv = (TextView) v;
            tv.measure(0, 0); // Tell the text view to check its size...
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * PrefsStore.scaleFactor); // ... and use the updated size.
        }
        // Reassigning the params makes the view request a new layout with the scaled values.
        v.setLayoutParams(rlp);
    }

    /**
     * Shows a button's name in the popup's dynamic text view while a stylus or mouse hovers over
     * the button, and blanks it on exit.
     */
    private final class HoverListener implements View.OnGenericMotionListener
    {
        private String hoverLabel = "";
        private int slot = -1;

        /**
         * slotInd is the item's actionCode and identifies the button in hoveredIndex.
         */
        HoverListener(int slotInd, String txtLabel)
        {
            hoverLabel = txtLabel;
            slot = slotInd;
        }

        @Override
        public boolean onGenericMotion(View v, MotionEvent event)
        {
            // The listener stays attached after release nulls popupView, so late hover events are
            // ignored.
            if (popupView == null) {
                return false;
            }

            TextView tv = popupView.findViewById(R.id.textViewDynText);
            switch (event.getAction())
            {
                // Moves are consumed without change, so the label set on enter stays.
                case MotionEvent.ACTION_HOVER_MOVE:
                    return true;
                case MotionEvent.ACTION_HOVER_ENTER:
                    if (hiding) {
                        return true;
                    }
                    hoveredIndex = slot;
                    tv.setText(hoverLabel);
                    return true;
                // Exit clears the label with a space only when no other button has entered since.
                case MotionEvent.ACTION_HOVER_EXIT:
                    if (hoveredIndex == slot) {
                        tv.setText(" ");
                    }
                    return true;
            }

            return false;
        }
    }

    /**
     * Stops the toggle's current animation and resets its background to match touchscreen
     * availability and touchscreenEnabled, showing the first frame. The existing background must
     * be an AnimationDrawable or null, or the cast throws.
     */
    private void updateTouchscreenButton(ToggleButton tb)
    {
        if (tb == null) {
            return;
        }
        AnimationDrawable a = (AnimationDrawable) tb.getBackground();
        if (a != null) {
            a.stop();
        }
        if (PrefsStore.touchscreenControlAvailable) {
            tb.setBackgroundResource(touchscreenEnabled ? R.drawable.touchscreen_toggle_anim : R.drawable.touchscreen_toggle_no_anim);
            // The new resource is read back so its frame can be reset. selectDrawable(0) shows the
            // first frame without starting playback.
            a = (AnimationDrawable) tb.getBackground();
            if (a != null) {
                a.selectDrawable(0);
            }
        } else {
            tb.setBackgroundResource(R.drawable.ic_touchscreen_disabled);
        }
    }

    /**
     * Resolves the mode 1 background into customBackground. Fallback mode reads the cached blurred
     * copy in the files directory. forceLoadingFromDA or a missing file rebuilds that copy from
     * PrefsStore.appPackage. Images smaller than 300 px on either side, or undecodable ones, leave
     * customBackground null. Any other mode, or an invalid path, clears the background and loads
     * the popup animations instead.
     */
    static void loadBackground(Context context, boolean isFallbackMode, boolean forceLoadingFromDA)
    {
        Drawable ad = null;

        if (PrefsStore.modeIndex == 1 && DisplayUtils.isValidFile(PrefsStore.appPackage))
        {
            File f;
            if (isFallbackMode) {
                // Fallback mode prefers the blurred copy cached by an earlier call.
                f = new File(context.getFilesDir(), "QuickMenuBackground.png");
            } else {
                f = new File(PrefsStore.appPackage);
            }
            // A missing cache, a non-file path or a forced load decodes PrefsStore.appPackage
            // again and rebuilds the cache.
            if (!f.exists() || !f.isFile() || forceLoadingFromDA)
            {
                f = new File(PrefsStore.appPackage);
                Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (b != null && b.getWidth() >= 300 && b.getHeight() >= 300) // Avoid showing a ridiculously small image.
                {
                    // The blurred bitmap is both written to the cache file and used now. The next
                    // fallback call can then skip decoding and blurring.
                    Bitmap bt = DisplayUtils.blurBitmap(context, b);
                    ScreenshotEditorFullscreenActivity.saveBitmap(bt, new File(context.getFilesDir(), "QuickMenuBackground.png"));
                    ad = new BitmapDrawable(context.getResources(), bt);
                }
            }
            else
            {
                if (f.exists()) {
                    // Outside fallback mode and without forceLoadingFromDA, this branch loads the
                    // original image at PrefsStore.appPackage unblurred.
                    ad = Drawable.createFromPath(f.getAbsolutePath());
                }
            }
            // A failed decode or an image under 300 px leaves ad null, so customBackground is
            // cleared.
            customBackground = ad;
        }
        else
        {
            // The animations are built from the same PrefsStore.appPackage path that mode 1 would
            // use as a background.
            customBackground = null;
            loadAnimations(context, PrefsStore.appPackage);
        }
    }

    /**
     * Loads the idle and active popup animations. It builds them from the image at imagePath when
     * that is a valid, existing file, and falls back to the resource animation for any that cannot
     * be built.
     */
    private static void loadAnimations(Context context, String imagePath)
    {
        // Index 0 holds the idle animation resource and index 1 the active one.
        int[] animationIds = DisplayUtils.getPopupAnimationIds();
        int idleId = animationIds[0];
        int activeId = animationIds[1];
        if (DisplayUtils.isValidFile(imagePath))
        {
            File f = new File(imagePath);
            if (f.exists() && f.isFile())
            {
                // The file is decoded separately for each animation, so each gets its own bitmap.
                idleAnimation = DisplayUtils.buildPopupAnimation(context, idleId, BitmapFactory.decodeFile(f.getAbsolutePath()));
                activeAnimation = DisplayUtils.buildPopupAnimation(context, activeId, BitmapFactory.decodeFile(f.getAbsolutePath()));
                if (idleAnimation == null) {
                    idleAnimation = (AnimationDrawable) context.getResources().getDrawable(idleId);
                }
                if (activeAnimation == null) {
                    activeAnimation = (AnimationDrawable) context.getResources().getDrawable(activeId);
                }
            }
            else
            {
                idleAnimation = (AnimationDrawable) context.getResources().getDrawable(idleId);
                activeAnimation = (AnimationDrawable) context.getResources().getDrawable(activeId);
            }
            usingDefaultAnimations = false;
            return;
        }
        // An invalid path uses the resource animations and marks them as defaults, so release does
        // not recycle their frames.
        idleAnimation = (AnimationDrawable) context.getResources().getDrawable(idleId);
        activeAnimation = (AnimationDrawable) context.getResources().getDrawable(activeId);
        usingDefaultAnimations = true;
    }

    /**
     * The first instance created becomes SpenCommandApplication's canvasController; later instances leave it
     * alone.
     */
    public AppList()
    {
        super();
        // Geometry must be ready before show, which reads buttonSize, menuRadius and angleStep.
        computeLayout();
        if (SpenCommandApplication.getInstance().canvasController == null) {
            SpenCommandApplication.getInstance().canvasController = this;
        }
    }

    /**
     * Fades the popup's controls in after show adds the window. Mode 0 only raises alpha to 1 with
     * staggered delays. Mode 1 also moves each button from its right-edge start onto the arc and
     * slides its tip leftwards.
     */
    private void animateButtonsIn()
    {
        if (handler == null) {
            return;
        }
        // Clears the flag fadeOutPopup sets, so hover labels work again.
        hiding = false;
        if (PrefsStore.modeIndex == 0)
        {
            // With seven or eight shortcuts, every control fades in together after 270 ms, and the
            // return skips the staggered branches below.
            if (PrefsStore.shortcutCount > 6)
            {
                Button bt8 = popupView.findViewById(R.id.buttonPopupTest8);
                if (bt8 != null) {
                    bt8.animate().setStartDelay(270).setDuration(250).alpha(1).start();
                }
                Button bt7 = popupView.findViewById(R.id.buttonPopupTest7);
                if (bt7 != null) {
                    bt7.animate().setStartDelay(270).setDuration(250).alpha(1).start();
                }
                Button bt6 = popupView.findViewById(R.id.buttonPopupTest6);
                if (bt6 != null) {
                    bt6.animate().setStartDelay(270).setDuration(250).alpha(1).start();
                }
                Button bt5 = popupView.findViewById(R.id.buttonPopupTest5);
                if (bt5 != null) {
                    bt5.animate().setStartDelay(270).setDuration(250).alpha(1).start();
                }
                Button bt4 = popupView.findViewById(R.id.buttonPopupTest4);
                if (bt4 != null) {
                    bt4.animate().setStartDelay(270).setDuration(250).alpha(1).start();
                }
                Button bt3 = popupView.findViewById(R.id.buttonPopupTest3);
                if (bt3 != null) {
                    bt3.animate().setStartDelay(270).setDuration(250).alpha(1).start();
                }
                Button bt2 = popupView.findViewById(R.id.buttonPopupTest2);
                if (bt2 != null) {
                    bt2.animate().setStartDelay(270).setDuration(250).alpha(1).start();
                }
                Button bt1 = popupView.findViewById(R.id.buttonPopupTest1);
                if (bt1 != null) {
                    bt1.animate().setStartDelay(270).setDuration(250).alpha(1).start();
                }
                ToggleButton tb = popupView.findViewById(R.id.toggleButtonTouchscreen);
                if (tb != null) {
                    tb.animate().setStartDelay(270).setDuration(250).alpha(1).start();
                }
                return;
            }
            else if (PrefsStore.shortcutCount > 4)
            {
                // With five or six shortcuts, buttons 6 and 5 start at 280 and 250 ms. Since the
                // count is not 4, buttons 4 to 1 then take the else branch delays of 250, 180, 130
                // and 80 ms.
                Button bt6 = popupView.findViewById(R.id.buttonPopupTest6);
                if (bt6 != null) {
                    bt6.animate().setStartDelay(280).setDuration(200).alpha(1).start();
                }
                Button bt5 = popupView.findViewById(R.id.buttonPopupTest5);
                if (bt5 != null) {
                    bt5.animate().setStartDelay(250).setDuration(200).alpha(1).start();
                }
            }
            // With exactly four shortcuts, buttons 4 and 3 start at 230 and 200 ms instead of the
            // 250 and 180 of the branch below.
            if (PrefsStore.shortcutCount == 4)
            {
                Button bt4 = popupView.findViewById(R.id.buttonPopupTest4);
                if (bt4 != null) {
                    bt4.animate().setStartDelay(230).setDuration(200).alpha(1).start();
                }
                Button bt3 = popupView.findViewById(R.id.buttonPopupTest3);
                if (bt3 != null) {
                    bt3.animate().setStartDelay(200).setDuration(200).alpha(1).start();
                }
                Button bt2 = popupView.findViewById(R.id.buttonPopupTest2);
                if (bt2 != null) {
                    bt2.animate().setStartDelay(130).setDuration(200).alpha(1).start();
                }
                Button bt1 = popupView.findViewById(R.id.buttonPopupTest1);
                if (bt1 != null) {
                    bt1.animate().setStartDelay(80).setDuration(200).alpha(1).start();
                }
            }
            else
            {
                Button bt4 = popupView.findViewById(R.id.buttonPopupTest4);
                if (bt4 != null) {
                    bt4.animate().setStartDelay(250).setDuration(200).alpha(1).start();
                }
                Button bt3 = popupView.findViewById(R.id.buttonPopupTest3);
                if (bt3 != null) {
                    bt3.animate().setStartDelay(180).setDuration(200).alpha(1).start();
                }
                Button bt2 = popupView.findViewById(R.id.buttonPopupTest2);
                if (bt2 != null) {
                    bt2.animate().setStartDelay(130).setDuration(200).alpha(1).start();
                }
                Button bt1 = popupView.findViewById(R.id.buttonPopupTest1);
                if (bt1 != null) {
                    bt1.animate().setStartDelay(80).setDuration(200).alpha(1).start();
                }
            }
            // The toggle fades in first, after 75 ms, for counts up to six.
            ToggleButton tb = popupView.findViewById(R.id.toggleButtonTouchscreen);
            if (tb != null) {
                tb.animate().setStartDelay(75).setDuration(200).alpha(1).start();
            }
        }
        else
        {
            // Mode 1 buttons start at the right edge with translation 0. translationXBy and
            // translationYBy move them by the arc offset relative to that start.
            if (popupView instanceof RelativeLayout)
            {
                // Both angles start at 15 degrees like the layout pass in show, so each button
                // ends where the resize handler would place it.
                double buttonAngle = 15;
                double labelAngle = 15;
                // The index works out to shortcutCount - 1 - s. With eight items and five
                // shortcuts, it reads 4, 3, 2, 1, 0.
                for (int s = 0; s < PrefsStore.shortcutCount; ++s)
                {
                    // Takes the first n shortcuts, in reverse order.
                    MenuItem2 m = menuItems.get(menuItems.size() - 1 - (menuItems.size() - PrefsStore.shortcutCount) - s);
                    if (m != null)
                    {
                        // The delay is 80 ms times the remaining count, so with eight shortcuts
                        // index 7 waits 640 ms and index 0 waits 80 ms. At 15 degrees, with radius
                        // 310, density 2 and menuOffsetX -5, X moves by -10 - round(0.2588 * 310)
                        // = -90 px and Y by round(0.9659 * 310) - 10 = 289 px.
                        m.button.animate().setStartDelay(80 * (PrefsStore.shortcutCount - s))
                                .setDuration(280)
                                .translationXBy((menuOffsetX * DisplayUtils.displayInfo.metrics.density)
                                        - Math.round(Math.sin(Math.toRadians(buttonAngle)) * menuRadius))
                                .translationYBy(Math.round(Math.cos(Math.toRadians(buttonAngle)) * menuRadius) - 10L)
                                .scaleX(1).scaleY(1).alpha(1).start();
                        buttonAngle += angleStep;
                        if (m.button != null)
                        {
                            // The tag is the tip TextView only when show created tips under
                            // PrefsStore.useDefaults; otherwise it is null.
                            TextView tip = (TextView) m.button.getTag();
                            if (tip != null) {
                                // The tip slides left by buttonSize plus a cosine-weighted share
                                // of 100 / shortcutCount dp. With eight shortcuts, buttonSize 45,
                                // density 2 and 15 degrees, that is (45 + 12.5 * 0.9659) * 2 ≈ 114
                                // px.
                                tip.animate().setStartDelay(100 * (PrefsStore.shortcutCount - s))
                                        .setDuration(100)
                                        .translationXBy(-Math.round((buttonSize + 20.0f / PrefsStore.shortcutCount * 5.0f
                                                * Math.abs(Math.cos(Math.toRadians(labelAngle)))) * DisplayUtils.displayInfo.metrics.density))
                                        .alpha(1).start();
                                // labelAngle advances only for items that have a tip, while
                                // buttonAngle advances for every item.
                                labelAngle += angleStep;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the popup's exit. It fades the buttons, and in mode 0 swaps the idle animation for
     * the active one. It then asks backgroundSpenPoller to schedule a hide after longestDelay ms.
     */
    private void fadeOutPopup()
    {
        // A running active animation means a fade is already under way, so repeated taps do
        // nothing.
        if (activeAnimation != null && activeAnimation.isRunning()) {
            return;
        }
        hiding = true;
        int longestDelay;
        if (PrefsStore.modeIndex != 0) // SCREENSHOT EDITOR
        {
            for (int s = 0; s < PrefsStore.shortcutCount; ++s)
            {
                // Takes the first n shortcuts, in reverse order.
                MenuItem2 m = menuItems.get(menuItems.size() - 1 - (menuItems.size() - PrefsStore.shortcutCount) - s);
                // Mode 1 buttons and tips all fade after 600 ms, while the hide scheduled below
                // uses a delay of 0.
                m.button.animate().setStartDelay(600).alpha(0).start();
                if (m.button != null)
                {
                    TextView tip = (TextView) m.button.getTag();
                    if (tip != null)
                    {
                        tip.animate().setStartDelay(600).alpha(0).start();
                    }
                }
            }
        }
        else // COMMANDER
        {
            ViewPropertyAnimator vpa;
            TextView dynText = popupView.findViewById(R.id.textViewDynText);
            // The label is blanked with a space before the buttons fade.
            if (dynText != null) {
                dynText.setText(" ");
            }
            // Seven or eight shortcuts fade every control at once in 80 ms. Fewer shortcuts
            // stagger buttons 6 down to 1 and then the toggle, from 0 to 200 ms.
            if (PrefsStore.shortcutCount > 6)
            {
                Button bt8 = popupView.findViewById(R.id.buttonPopupTest8);
                if (bt8 != null) {
                    bt8.animate().setStartDelay(0).setDuration(80).alpha(0).start();
                }
                Button bt7 = popupView.findViewById(R.id.buttonPopupTest7);
                if (bt7 != null) {
                    bt7.animate().setStartDelay(0).setDuration(80).alpha(0).start();
                }
                Button bt6 = popupView.findViewById(R.id.buttonPopupTest6);
                if (bt6 != null) {
                    bt6.animate().setStartDelay(0).setDuration(80).alpha(0).start();
                }
                Button bt5 = popupView.findViewById(R.id.buttonPopupTest5);
                if (bt5 != null) {
                    bt5.animate().setStartDelay(0).setDuration(80).alpha(0).start();
                }
                Button bt4 = popupView.findViewById(R.id.buttonPopupTest4);
                if (bt4 != null) {
                    bt4.animate().setStartDelay(0).setDuration(80).alpha(0).start();
                }
                Button bt3 = popupView.findViewById(R.id.buttonPopupTest3);
                if (bt3 != null) {
                    bt3.animate().setStartDelay(0).setDuration(80).alpha(0).start();
                }
                Button bt2 = popupView.findViewById(R.id.buttonPopupTest2);
                if (bt2 != null) {
                    bt2.animate().setStartDelay(0).setDuration(80).alpha(0).start();
                }
                Button bt1 = popupView.findViewById(R.id.buttonPopupTest1);
                if (bt1 != null) {
                    bt1.animate().setStartDelay(0).setDuration(80).alpha(0).start();
                }
                ToggleButton tb = popupView.findViewById(R.id.toggleButtonTouchscreen);
                if (tb != null) {
                    vpa = tb.animate().setStartDelay(0);
                    vpa.setDuration(80).alpha(0).start();
                }
            }
            else
            {
                if (PrefsStore.shortcutCount > 4)
                {
                    Button bt6 = popupView.findViewById(R.id.buttonPopupTest6);
                    if (bt6 != null) {
                        bt6.animate().setStartDelay(0).setDuration(20).alpha(0).start();
                    }
                    Button bt5 = popupView.findViewById(R.id.buttonPopupTest5);
                    if (bt5 != null) {
                        bt5.animate().setStartDelay(20).setDuration(50).alpha(0).start();
                    }
                }
                Button bt4 = popupView.findViewById(R.id.buttonPopupTest4);
                if (bt4 != null) {
                    bt4.animate().setStartDelay(80).setDuration(80).alpha(0).start();
                }
                Button bt3 = popupView.findViewById(R.id.buttonPopupTest3);
                if (bt3 != null) {
                    bt3.animate().setStartDelay(100).setDuration(80).alpha(0).start();
                }
                Button bt2 = popupView.findViewById(R.id.buttonPopupTest2);
                if (bt2 != null) {
                    bt2.animate().setStartDelay(130).setDuration(80).alpha(0).start();
                }
                Button bt1 = popupView.findViewById(R.id.buttonPopupTest1);
                if (bt1 != null) {
                    bt1.animate().setStartDelay(170).setDuration(80).alpha(0).start();
                }
                ToggleButton tb = popupView.findViewById(R.id.toggleButtonTouchscreen);
                if (tb != null) {
                    vpa = tb.animate().setStartDelay(200);
                    vpa.setDuration(80).alpha(0).start();
                }
            }
        }
        if (PrefsStore.modeIndex == 0)
        {
            // Stops the idle animation and restarts the active one on the popup image's
            // background. The running active animation is what the guard at the top of this method
            // checks.
            ImageView iv = popupView.findViewById(R.id.imageViewPopup);
            if (iv != null) {
                if (idleAnimation != null) {
                    idleAnimation.stop();
                }
                if (activeAnimation != null) {
                    activeAnimation.stop();
                }
                iv.setBackground(activeAnimation);
                if (activeAnimation != null) {
                    activeAnimation.start();
                }
            }
        }
        if (PrefsStore.modeIndex == 0)
        {
            // Delay passed to scheduleHide: 280 ms for eight shortcuts, 200 for four, 230 for
            // five, and 360 for any other count. Once show has rewritten the count, that other
            // count is six.
            switch (PrefsStore.shortcutCount) {
                case 8:
                    longestDelay = 280;
                    break;
                case 4:
                    longestDelay = 200;
                    break;
                case 5:
                    longestDelay = 230;
                    break;
                default:
                    longestDelay = 360;
                    break;
            }
        }
        else
        {
            longestDelay = 0;
        }
        // The first argument is the back-button fallback mode, passed as 0 here as in the
        // chooser's scheduleHide calls.
        backgroundSpenPoller.scheduleHide(0, longestDelay);
    }

    /**
     * Sends the backgroundSpenPoller service an intent whose action is the package name plus a
     * suffix from ResBaseAPI.V; the toggle calls it when checked. startService returns null when
     * no matching service exists, so the result tells whether the intent was delivered.
     */
    static boolean enableTouchscreenService(Context context)
    {
        Intent intent = new Intent(context, backgroundSpenPoller.class);
        intent.setAction(context.getPackageName() + ResBaseAPI.V("dp79xSEx8zO"));
        return context.startService(intent) != null;
    }

    /**
     * Counterpart called when the toggle is unchecked. It makes the same delivery check with a
     * different action suffix.
     */
    static boolean disableTouchscreenService(Context context)
    {
        Intent intent = new Intent(context, backgroundSpenPoller.class);
        intent.setAction(context.getPackageName() + ResBaseAPI.V("KU%62LHbST_"));
        return context.startService(intent) != null;
    }

    /**
     * Builds, positions and attaches the popup window around the raw screen point x, y, wires its
     * listeners, starts the fade-in and enables orientation tracking. In mode 1 without a
     * background, it first loads one. If the image path is invalid, it instead sends the service
     * an intent and returns without showing.
     */
    @SuppressLint("HandlerLeak")
    final void show(Context context, int x, int y)
    {
        // Stop anything before it even starts...
        if (!PrefsStore.popupEnabled) {
            return;
        }
        // A popup already exists: unless state is 3 or 4, the show is retried through the poller
        // after 250 ms.
        if (popupView != null)
        {
            if (state != 4 && state != 3) {
                backgroundSpenPoller.scheduleShow(x, y, 250);
            }
            return;
        }
        // Also used below as the resize retry delay and as the orientation throttle window.
        final int flyAnimationDuration = 250;
        hiding = false;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A state of 1 makes this call return before loading again.
        if (PrefsStore.modeIndex == 1 && customBackground == null)
        {
            if (state == 1) {
                return;
            }
            state = 1;
            // With no usable image path, the service receives an intent carrying an extra of 2 and
            // no popup is shown. State stays 1, so later mode 1 shows return at the check above
            // until state changes.
            if (!DisplayUtils.isValidFile(PrefsStore.appPackage))
            {
                customBackground = null;
                Intent intent = new Intent(context, backgroundSpenPoller.class);
                intent.setAction(context.getPackageName() + ResBaseAPI.V(":eafFoh=Nk"));
                intent.putExtra(ResBaseAPI.V("reaGZx-?"), 2);
                context.startService(intent);
                return;
            }
            // Fallback mode reads the cached blurred copy when one exists.
            loadBackground(context, true, false);
        }

        // Refreshes realDisplayInfo so the clamping below uses the current screen size.
        DisplayUtils.refreshDisplayInfo(context);
        state = 1;

        WindowManager.LayoutParams params = null;
        // Mode 0 window size. PrefsStore.angleA and angleB serve as width and height through
        // scaleWithFactor.
        int w = DisplayUtils.scaleWithFactor(PrefsStore.angleA, true);
        int h = DisplayUtils.scaleWithFactor(PrefsStore.angleB, true);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int activityLayout = 0;
        // Only 4, 5, 6 and 8 have layouts, and any other count is rewritten to 6 in PrefsStore. After
        // this switch, PrefsStore.shortcutCount in Commander is always one of those four values.
        if (PrefsStore.modeIndex == 0) // COMMANDER
        {
            switch (PrefsStore.shortcutCount) {
            case 8:
                activityLayout = R.layout.activity_popup_round;
                break;
            case 6:
                activityLayout = R.layout.activity_popup;
                PrefsStore.shortcutCount = 6;
                break;
            case 5:
                activityLayout = R.layout.activity_popup_esag;
                break;
            case 4:
                activityLayout = R.layout.activity_popup_90;
                break;
            default:
                activityLayout = R.layout.activity_popup;
                PrefsStore.shortcutCount = 6;
            }
        }
        else // SCREENSHOT EDITOR: covers the whole screen
        {
            activityLayout = R.layout.activity_popup_note5;
            // -1 is MATCH_PARENT, so the window fills the screen.
            w = -1;
            h = -1;
        }
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        popupView = layoutInflater.inflate(activityLayout, null);
        // A hardware layer lets the alpha and translation animations run without redrawing the
        // view tree each frame.
        popupView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // TYPE_PHONE places the popup above other apps. FLAG_LAYOUT_IN_SCREEN lays the window out
        // against the whole screen rather than the area inside system decorations.
        params = new WindowManager.LayoutParams(w, h,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes params.x and params.y offsets from the top-left corner, as the
        // clamping assumes.
        params.gravity = Gravity.TOP | Gravity.START;

        // The window alpha takes PrefsStore.scaleX and dimAmount takes PrefsStore.offsetX. Both are
        // applied only when either value departs from its no-effect value, 1 or 0.
        if (PrefsStore.modeIndex == 0) {
            // Only add the transparencies for the glassy effect.
            if (PrefsStore.offsetX > 0 || PrefsStore.scaleX < 1f) {
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                params.alpha = PrefsStore.scaleX;
                params.dimAmount = PrefsStore.offsetX;
            }
            // Touches outside the window are reported to it as ACTION_OUTSIDE, which the touch
            // listener passes over through its default case.
            params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            // The X,Y coordinates here are absolute!
            params.x = x - w / 2;
            if ((params.x + w) > DisplayUtils.realDisplayInfo.size.x) {
                params.x = DisplayUtils.realDisplayInfo.size.x - w;
            }
            else if (params.x < 0) {
                params.x = 0;
            }
            // Same clamping vertically, against the real display height.
            params.y = y - h / 2;
            if ((params.y + h) > DisplayUtils.realDisplayInfo.size.y) {
                params.y = DisplayUtils.realDisplayInfo.size.y - h;
            }
            else if (params.y < 0) {
                params.y = 0;
            }
        }
        else {
            // The full-screen mode 1 window sits at the origin.
            params.x = 0;
            params.y = 0;
        }


        // Repositions the circular menu when the screen size changes.
        final int deviceOrientation = PrefsStore.modeIndex;
        final Context localContext = context;
        // Runs on the main looper because it changes view layout params. deviceOrientation holds
        // PrefsStore.modeIndex from the time of this show() call, not an orientation.
        final Handler resizePopupHandler = new Handler(context.getMainLooper())
        {
            // Starts at 0, 0, so the first message counts as a size change on any real display.
            private final Point lastScreenSize = new Point();

            @Override
            public final void handleMessage(Message message)
            {
                switch (message.what)
                {
                    case AppList.MSG_HANDLE_ORIENTATION:
                        DisplayUtils.refreshDisplayInfo(localContext);
                        // An arg2 of 1 forces a relayout; messages from the orientation listener
                        // leave arg2 at 0.
                        if (lastScreenSize.x != DisplayUtils.realDisplayInfo.size.x
                                || lastScreenSize.y != DisplayUtils.realDisplayInfo.size.y
                                || message.arg2 == 1) // Forced update
                        {
                            // Only mode 1 repositions anything; mode 0 just records the new size.
                            if (deviceOrientation == 1) // SCREENSHOT EDITOR
                            {
                                currentAngle = 15;
                                for (int s = 0; s < PrefsStore.shortcutCount; ++s)
                                {
                                    // Takes the first n shortcuts, in reverse order.
                                    MenuItem2 m = menuItems.get(menuItems.size() - 1 - (menuItems.size() - PrefsStore.shortcutCount) - s);
                                    if (m != null && m.button != null)
                                    {
                                        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) m.button.getLayoutParams();
                                        if (rp != null) {
                                            // Same vertical placement as the initial layout. With
                                            // height 2000, PrefsStore.alpha 1 and buttonSize 45:
                                            // 1000 - 40 + 45 - 90 / 2 = 960.
                                            rp.topMargin = (DisplayUtils.realDisplayInfo.size.y / 2) - Math.round(40f * PrefsStore.alpha)
                                                    + Math.round((float) buttonSize / PrefsStore.alpha)
                                                    - Math.round((float) (buttonSize + (((float) buttonSize / PrefsStore.alpha)))) / 2;
                                            // Parks the button's left edge buttonSize dp from the
                                            // right screen edge: 1080 - 45 * 2 = 990 at density 2.
                                            rp.leftMargin = DisplayUtils.realDisplayInfo.size.x - ((int) (((float) buttonSize) * DisplayUtils.displayInfo.metrics.density));
                                        }
                                        m.button.setLayoutParams(rp);
                                        // These absolute translations equal the relative ones
                                        // animateButtonsIn applies from zero, so a resized button
                                        // lands on the same arc point.
                                        m.button.setTranslationX((menuOffsetX * DisplayUtils.displayInfo.metrics.density)
                                                - (float) Math.round(Math.sin(Math.toRadians(currentAngle)) * menuRadius));
                                        m.button.setTranslationY(Math.round(Math.cos(Math.toRadians(currentAngle)) * menuRadius) - 10L);

                                        Object o = m.button.getTag();
                                        if (o != null) {
                                            TextView tip = (TextView) o;
                                            RelativeLayout.LayoutParams trp = (RelativeLayout.LayoutParams) tip.getLayoutParams();
                                            if (trp != null) {
                                                // Tip top margin with height 2000, radius 310 and 15
                                                // degrees: 985 - round(cos 165° * 356.5) - 10 = 985
                                                // + 344 - 10 = 1319.
                                                trp.topMargin = (int) (((DisplayUtils.realDisplayInfo.size.y - 30) / 2f)
                                                        - (Math.round(Math.cos(Math.toRadians(180 - currentAngle)) * menuRadius * 1.15f))
                                                        - 10.0f);
                                                // The end margin grows with the sine of the angle:
                                                // round(0.2588 * 356.5) = 92 at 15 degrees.
                                                trp.setMarginEnd((int) Math.round(Math.sin(Math.toRadians(currentAngle)) * menuRadius * 1.15f));
                                                tip.setLayoutParams(trp);
                                            }
                                        }
                                        // Advances only for items with a button, matching the
                                        // creation loop, which skips null items.
                                        currentAngle += angleStep;
                                    }
                                }
                            }
                            // Stored after a change or forced update, so the next message compares
                            // against this size.
                            lastScreenSize.set(DisplayUtils.realDisplayInfo.size.x, DisplayUtils.realDisplayInfo.size.y);
                        }
                        else // If the size hasn't changed, this could have been a partial screen resize only.
                        {
                            // The retry copies arg1 but not arg2, so it is never forced. It
                            // re-posts itself every 250 ms for as long as the size stays the same.
                            Message m = new Message(); // Schedules another check.
                            m.what = AppList.MSG_HANDLE_ORIENTATION;
                            m.arg1 = message.arg1;
                            sendMessageDelayed(m, flyAnimationDuration);
                        }
                        break;
                }
            }
        };

        // Mode 1 background image view. It is kept only when a custom background was set, so it
        // can be faded in after the window is added.
        ImageView l = null;
        if (PrefsStore.modeIndex == 0) // COMMANDER
        {
            ImageView iv = popupView.findViewById(R.id.imageViewPopup);
            // The idle animation restarts from its first frame; a null animation just clears the
            // background.
            if (idleAnimation != null) {
                idleAnimation.stop();
            }
            iv.setBackground(idleAnimation);
            if (idleAnimation != null) {
                idleAnimation.start();
            }
            final WindowManager.LayoutParams finalParams = params;
            final WindowManager finalWindowManager = mWindowManager;
            // Handles dismissal and, when PrefsStore.popupDraggable is set, dragging. A lift
            // outside the view's on-screen bounds fades the popup out.
            popupView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public final boolean onTouch(View v, MotionEvent event)
                {
                    Rect outRect = new Rect();
                    int[] location = new int[2];

                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // finalParams is the parameter set provided to the view manager.
                            touchOffsetX = ((int) event.getRawX()) - finalParams.x;
                            touchOffsetY = ((int) event.getRawY()) - finalParams.y;
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getLocationOnScreen(location);
                            outRect.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
                            // The bounds come from the view's current screen location, so they
                            // follow the window after a drag.
                            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()))
                            {
                                TextView tv = v.findViewById(R.id.textViewDynText);
                                tv.setText("");
                                fadeOutPopup();
                                return true;
                            }
                            // A lift inside the view places the window at the final drag position.
                            if (PrefsStore.popupDraggable) {
                                finalParams.x = (int) event.getRawX() - touchOffsetX;
                                finalParams.y = (int) event.getRawY() - touchOffsetY;
                                finalWindowManager.updateViewLayout(v, finalParams);
                            }
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            if (PrefsStore.popupDraggable)
                            {
                                v.getLocationOnScreen(location);
                                outRect.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
                                // The window moves only while the pointer stays inside its bounds.
                                // Returning false leaves the event unconsumed.
                                if (outRect.contains((int) event.getRawX(), (int) event.getRawY())) // Drag the popup
                                {
                                    finalParams.x = (int) event.getRawX() - touchOffsetX;
                                    finalParams.y = (int) event.getRawY() - touchOffsetY;
                                    finalWindowManager.updateViewLayout(v, finalParams);
                                    return false;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                        default:
                            return false;
                    }
                    return false;
                }
            });

            final TextView dynText = popupView.findViewById(R.id.textViewDynText);
            scaleView(dynText);
            // PrefsStore.lastPage is used as the text colour here and for the mode 1 tips.
            dynText.setTextColor(PrefsStore.lastPage);
            dynText.setText(R.string.popupCommander_title);

            ToggleButton toggleBtn = (ToggleButton) popupView.findViewById(R.id.toggleButtonTouchscreen);
            scaleView(toggleBtn);

            // The toggle is enabled only when touchscreen control is available and
            // PrefsStore.lastValue is not "-1".
            toggleBtn.setEnabled(PrefsStore.touchscreenControlAvailable && !PrefsStore.lastValue.equals("-1") ? true : false);
            updateTouchscreenButton(toggleBtn);
            // The change listener is attached after this, so setting the initial state calls
            // neither service method.
            toggleBtn.setChecked(touchscreenEnabled);
            toggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Only when the intent was delivered does the toggle vibrate for
                    // PrefsStore.fontSize ms, disable itself and fade the popup out. An
                    // undelivered intent leaves the popup open.
                    if (isChecked ? enableTouchscreenService(buttonView.getContext()) : disableTouchscreenService(buttonView.getContext()))
                    {
                        if (vibrator != null) {
                            vibrator.vibrate(PrefsStore.fontSize);
                        }
                        buttonView.setBackgroundResource(isChecked ? R.drawable.ic_touchscreen_no : R.drawable.ic_touchscreen);
                        buttonView.setEnabled(false);
                        ((TextView) popupView.findViewById(R.id.textViewDynText)).setText("");
                        fadeOutPopup();
                    }
                }
            });

            toggleBtn.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View v, MotionEvent event) {
                     if (popupView == null) {
                         return false;
                     }
                     TextView tv = popupView.findViewById(R.id.textViewDynText);
                     switch (event.getAction()) {
                     case MotionEvent.ACTION_HOVER_ENTER:
                         // Setting -1 keeps a late hover-exit from a shortcut button from blanking
                         // the toggle's text.
                         hoveredIndex = -1;
                         AnimationDrawable ad = (AnimationDrawable) v.getBackground();
                         if (ad != null) {
                             ad.start();
                         }
                         tv.setText(touchscreenEnabled ? v.getContext().getString(R.string.popupCommander_enableTouchscreen)
                                                       : v.getContext().getString(R.string.popupCommander_disableTouchscreen));
                         return true;
                     case MotionEvent.ACTION_HOVER_EXIT:
                         updateTouchscreenButton((ToggleButton) v);
                         tv.setText(" ");
                         return true;
                     }
                     return false;
                }
            });

            // Index 0 is a placeholder so btIndex can count buttons from 1.
            int[] btNums = { -1, R.id.buttonPopupTest1, R.id.buttonPopupTest2, R.id.buttonPopupTest3, R.id.buttonPopupTest4,
                             R.id.buttonPopupTest5, R.id.buttonPopupTest6, R.id.buttonPopupTest7, R.id.buttonPopupTest8 };
            int btIndex = 1; // The first button associated with a shortcut is #1 (#R.buttonPopupTest1)
            // btIndex advances only when a button was found. So once the layout lacks an id, every
            // later item is left unbound.
            for (MenuItem2 m : menuItems)
            {
                Button btn = popupView.findViewById(btNums[btIndex]);
                if (btn != null)
                {
                    scaleView(btn);
                    // Both listeners get actionCode as the slot. The click listener later hands it
                    // to AppChooser as the 1-based slot to fill.
                    btn.setOnGenericMotionListener(new HoverListener(m.actionCode, m.mName));
                    btn.setOnClickListener(new ItemClickListener(m.actionCode, m.target));
                    if (!m.target.isEmpty() && TextUtils.isDigitsOnly(m.target))
                    {
                        switch (Integer.valueOf(m.target)) {
                            default:
                                break;
                        }
                    }
                    // The item's icon is the whole button background, with no text.
                    btn.setBackground(m.icon);
                    // Later passes reach buttons through this reference, and release clears it.
                    m.button = btn;
                    ++btIndex;
                }
            }
        }
        else // SCREENSHOT EDITOR
        {
            l = popupView.findViewById(R.id.imageView_popupNote5_bkg);
            // Tapping the background fades the popup out, as a lift outside does in mode 0.
            if (customBackground != null) {
                l.setImageDrawable(customBackground);
                l.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fadeOutPopup();
                    }
                });
            } else {
                // Without a background, l is nulled so the fade-in after addView is skipped.
                l = null;
            }
            if (popupView instanceof RelativeLayout)
            {
                // Buttons and tips are added to this container rather than to the root view.
                RelativeLayout rl = popupView.findViewById(R.id.relativeLayer_popupNote5_circularMenuContainer);
                currentAngle = 15;
                // The index works out to shortcutCount - 1 - s, so with eight items and five
                // shortcuts it reads 4, 3, 2, 1, 0.
                for (int s = 0; s < PrefsStore.shortcutCount; ++s)
                {
                    // Takes the first n shortcuts, in reverse order.
                    MenuItem2 m = menuItems.get(menuItems.size() - 1 - (menuItems.size() - PrefsStore.shortcutCount) - s);
                    if (m != null) {
                        Button btn = new Button(context);
                        btn.setId(View.generateViewId());
                        // Converts buttonSize from dp to pixels: 45 dp is 90 px at density 2.
                        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(((int) (buttonSize * DisplayUtils.displayInfo.metrics.density)),
                                                                                         ((int) (buttonSize * DisplayUtils.displayInfo.metrics.density)));

                        // All buttons share one start position at the right edge, near mid-height,
                        // and animateButtonsIn fans them out from there.
                        rp.topMargin = (DisplayUtils.realDisplayInfo.size.y / 2) - Math.round(40f * PrefsStore.alpha)
                                       + Math.round((float) buttonSize / PrefsStore.alpha)
                                       - Math.round((float) (buttonSize + (((float) buttonSize / PrefsStore.alpha)))) / 2;
                        rp.leftMargin = DisplayUtils.realDisplayInfo.size.x - ((int) (((float) buttonSize) * DisplayUtils.displayInfo.metrics.density));
                        // Unassigned slots show the add-application icon and stay tappable, since
                        // an empty target opens AppChooser.
                        btn.setBackground(m.target != null && !m.target.isEmpty() ? m.icon : context.getResources().getDrawable(R.drawable.ic_add_application));
                        btn.setScaleX(0.3f); // All of these are over-written by the fly-in animation.
                        btn.setScaleY(0.3f);
                        btn.setAlpha(0f);

                        // Same click listener as mode 0, so an empty target opens AppChooser for
                        // this slot.
                        btn.setOnClickListener(new ItemClickListener(m.actionCode, m.target));
                        m.button = btn;
                        rl.addView(btn, rp);

                        // Tips exist only with PrefsStore.useDefaults. The button tag is then the tip
                        // TextView, which the fade-in, fade-out and resize code read back by
                        // casting the tag.
                        if (PrefsStore.useDefaults) {
                            TextView tip = new TextView(context);
                            // The tip width spans the screen minus the arc offset, and the
                            // right-aligned text is placed by its end margin.
                            RelativeLayout.LayoutParams trp = new RelativeLayout.LayoutParams(DisplayUtils.realDisplayInfo.size.x
                                    - (int) ((menuOffsetX * DisplayUtils.displayInfo.metrics.density)
                                    - (float) Math.round(Math.sin(Math.toRadians(currentAngle)) * menuRadius * 1.15f)), ViewGroup.LayoutParams.WRAP_CONTENT);
                            trp.topMargin = (int) (((DisplayUtils.realDisplayInfo.size.y - 30) / 2f)
                                    - (Math.round(Math.cos(Math.toRadians(180 - currentAngle)) * menuRadius * 1.15f))
                                    - 10.0f);
                            trp.setMarginEnd((int) Math.round(Math.sin(Math.toRadians(currentAngle)) * menuRadius * 1.15f));
                            if (m.target != null && !m.target.isEmpty()) {
                                tip.setText(m.mName);
                            } else {
                                // An unassigned slot still gets a tip, with no text.
                                tip.setText(null);
                            }
                            tip.setTextColor(PrefsStore.lastPage);
                            tip.setAlpha(0f);
                            tip.setGravity(Gravity.END);
                            tip.setShadowLayer(2, 1, 1, Color.BLACK);
                            btn.setTag(tip);
                            rl.addView(tip, trp);
                        }
                        // Only non-null items advance the angle, so this pass and the resize
                        // handler stay in step.
                        currentAngle += angleStep;
                    }
                }
                ToggleButton tb = popupView.findViewById(R.id.toggleButton_popupNote5_touchscreen);
                if (tb != null)
                {
                    // Needs control to be available and a non-empty PrefsStore.lastValue;
                    // otherwise the toggle is made inert below.
                    if (PrefsStore.touchscreenControlAvailable && PrefsStore.lastValue != null && !PrefsStore.lastValue.isEmpty())
                    {
                        tb.setEnabled(PrefsStore.touchscreenControlAvailable && !PrefsStore.lastValue.isEmpty() && !PrefsStore.lastValue.equals("-1"));
                        updateTouchscreenButton(tb);
                        // setChecked runs before the listener is attached, so it calls neither
                        // service method.
                        tb.setChecked(touchscreenEnabled);
                        tb.setBackground(touchscreenEnabled ? context.getResources().getDrawable(R.drawable.touchscreen_toggle_anim)
                                : context.getResources().getDrawable(R.drawable.touchscreen_toggle_no_anim));
                        // Unlike mode 0, the popup fades out even when the intent was not
                        // delivered.
                        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked ? enableTouchscreenService(buttonView.getContext()) : disableTouchscreenService(buttonView.getContext())) {
                                    buttonView.setBackground(isChecked ? buttonView.getContext().getResources().getDrawable(R.drawable.touchscreen_toggle_no_anim)
                                            : buttonView.getContext().getResources().getDrawable(R.drawable.touchscreen_toggle_anim));
                                }
                                fadeOutPopup();
                            }
                        });
                    } else {
                        tb.setClickable(false);
                        // The inert toggle shows the launcher icon.
                        tb.setBackground(context.getResources().getDrawable(R.drawable.ic_launcher));
                    }
                }
            }
        }

        // The fade-in animations below start only after the window is attached.
        mWindowManager.addView(popupView, params);
        // Tells the poller the popup is now visible.
        backgroundSpenPoller.onPopupShown();
        if (PrefsStore.modeIndex == 1 && l != null) {
            l.animate().setDuration(300).alpha(1).start();
        }
        animateButtonsIn();

        // The listener is built once per instance and captures the resize handler and
        // flyAnimationDuration of that first show. Later shows only re-enable it.
        if (orientationListener == null)
        {
            orientationListener = new OrientationEventListener(context, android.hardware.SensorManager.SENSOR_DELAY_NORMAL)
            {
                // Starts undefined, so the first event posts a resize message.
                private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
                private long lastChangeTime = 0;

                @Override
                public final void onOrientationChanged(int orientation)
                {
                    if (popupView == null) {
                        return;
                    }
                    int configOrientation = popupView.getResources().getConfiguration().orientation;
                    // Throttles sensor callbacks: after each callback that passes, the next ones
                    // are ignored for 250 ms. An event at 1000 ms elapsed blocks others until 1250
                    // ms.
                    if (SystemClock.elapsedRealtime() > lastChangeTime)
                    {
                        if (lastOrientation != configOrientation)
                        {
                            Message m = new Message();
                            m.what = AppList.MSG_HANDLE_ORIENTATION;
                            // arg1 carries the configuration orientation; the handler only copies
                            // it into retries.
                            m.arg1 = configOrientation;
                            resizePopupHandler.sendMessage(m);
                            lastOrientation = configOrientation;
                        }
                        lastChangeTime = SystemClock.elapsedRealtime() + flyAnimationDuration;
                    }
                }
            };
        }
        orientationListener.enable();
    }

    /**
     * Drops the popup's views and, depending on state, its drawables. It then marks the popup
     * released with state 4 and nulls popupView. hide passes PrefsStore.modeIndex as
     * deviceOrientation. forceUnload decides whether custom animation frames and the mode 1
     * background are freed.
     */
    final void release(Context context, int deviceOrientation, boolean forceUnload)
    {
        if (state == 0) {
            return;
        }

        // Unbinds every item so no list entry keeps a button from the discarded view.
        for (MenuItem2 m : menuItems) {
            m.button = null;
        }

        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Only mode 1 windows are removed here; in mode 0, hide removes the window before
        // scheduling release.
        if (PrefsStore.modeIndex == 1 && popupView != null && popupView.isAttachedToWindow()) {
            mWindowManager.removeView(popupView);
        }
        if (idleAnimation != null) {
            idleAnimation.stop();
        }
        if (activeAnimation != null) {
            activeAnimation.stop();
        }

        // Drawables are cleared only when release finds state 3. Otherwise it just stops the
        // animations and drops the view.
        if (state == 3)
        {
            if (deviceOrientation == 0) // COMMANDER
            {
                if (popupView != null)
                {
                    if (popupView.isAttachedToWindow()) {
                        ((ImageView) popupView.findViewById(R.id.imageViewPopup)).setBackground(null);
                    }
                }
                // Frames are recycled only for animations that are not the defaults, and only on a
                // forced unload.
                if (!usingDefaultAnimations && forceUnload) // Saves some memory
                {
                    DisplayUtils.recycleAnimationFrames(idleAnimation);
                    idleAnimation = null;
                    DisplayUtils.recycleAnimationFrames(activeAnimation);
                    activeAnimation = null;
                }
                // The shared background is cleared too, so a later mode 1 show reloads it.
                customBackground = null;
            }
            else
            {
                if (popupView != null)
                {
                    if (popupView.isAttachedToWindow()) {
                        ((ImageView) popupView.findViewById(R.id.imageView_popupNote5_bkg)).setImageDrawable(null);
                    }
                }
                // Keeps the background unless forced or its path is no longer valid.
                if (forceUnload || !DisplayUtils.isValidFile(PrefsStore.appPackage))
                {
                    customBackground = null;
                }
            }
        }
        // Released: show will build a new popup, and hide returns at once.
        state = 4;
        popupView = null;
    }

    /**
     * Starts removing the popup. It returns if the popup is already released or being removed
     * (state 4 or 2). While a popup exists in any state other than 3, it re-schedules itself
     * through the poller every 250 ms. Otherwise it removes or fades the window and schedules
     * release, which force-unloads when the fallback mode is 1 or 2.
     */
    final void hide(Context context, int mBackBtnFallbackMode)
    {
        if (state == 4 || state == 2) {
            return;
        }
        if (!(this.popupView == null) && !(state == 3))
        {
            backgroundSpenPoller.scheduleHide(mBackBtnFallbackMode, 250);
            return;
        }
        if (state == 3 || state == 2)
        {
            if (this.popupView != null)
            {
                // State 2 makes further hide calls return until release sets 4.
                state = 2;
                if (PrefsStore.modeIndex == 0) // COMMANDER
                {
                    ImageView iv = popupView.findViewById(R.id.imageViewPopup);
                    if (iv != null)
                    {
                        Drawable ia = iv.getDrawable();
                        if (ia != null && ia instanceof AnimationDrawable)
                        {
                            AnimationDrawable aad = (AnimationDrawable) ia;
                            aad.stop();
                            iv.clearAnimation();
                        }
                        // Clearing the background detaches the animation that show placed there.
                        iv.setBackground(null);
                    }
                    // The mode 0 window is removed here at once, because release does not remove
                    // it.
                    if (popupView.isAttachedToWindow()) {
                        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        mWindowManager.removeView(popupView);
                    }
                }
                else // SCREENSHOT EDITOR
                {
                    // Mode 1 fades the whole window out over 350 ms; scheduleRelease is given 500,
                    // longer than the fade.
                    popupView.animate().setStartDelay(0).setDuration(350).alpha(0).start();
                }
                backgroundSpenPoller.scheduleRelease(500, PrefsStore.modeIndex,
                        mBackBtnFallbackMode == 1 || mBackBtnFallbackMode == 2);
            }
            else // Cancel
            {
                // With no popup view, release runs at once.
                release(context, PrefsStore.modeIndex, mBackBtnFallbackMode == 1 || mBackBtnFallbackMode == 2);
            }
        }
        // Orientation tracking stops whenever hide gets past its early returns.
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /**
     * Derives the arc geometry from PrefsStore.shortcutCount and the scale values. With 8 shortcuts,
     * scaleFactor 1 and alpha 1 the results are: buttonSize 45, menuOffsetX -25 + 20 = -5, bias
     * max(1.35, 0.85) = 1.35, menuRadius (int)(230 * 1.35) = 310 and angleStep 150 / 7 ≈ 21.43.
     * With 4 shortcuts the bias floors at 0.85, giving radius 195 and a step of 50.
     */
    final void computeLayout()
    {
        buttonSize = PrefsStore.alpha != 1.0f ? ((int) (45 * PrefsStore.scaleFactor * PrefsStore.alpha)) : 45;
        menuOffsetX = (-25 + (int)(20 * ((float) PrefsStore.shortcutCount / 8)));
        float newBias = Math.max(1.35f * ((float) PrefsStore.shortcutCount) / 8f, 0.85f);
        menuRadius = (int) (230 * newBias * (PrefsStore.scaleFactor));
        // A shortcut count of 1 divides by zero in float arithmetic and gives an infinite step.
        angleStep = (float) arcSpan / ((PrefsStore.shortcutCount - 1) * 1.0f);
        currentAngle = 15;
    }

    // MESSAGE CODES
    private static final int MSG_HANDLE_ORIENTATION = 48;

    /**
     * Runs a shortcut: a built-in tool, an activity of another package, or an app launch, then
     * fades the popup out. An unassigned slot instead opens AppChooser to fill it.
     */
    private final class ItemClickListener implements View.OnClickListener
    {
        private String target = "";
        private int slot = -1;
        /**
         * Always 0 from the constructor, so the chooser writes the pick into menuItems.
         */
        private int listType = -1;

        ItemClickListener(int mCode, String mTarget) {
            target = mTarget;
            slot = mCode;
            listType = 0;
        }

        @Override
        public final void onClick(View v)
        {
            // Vibrates for PrefsStore.fontSize ms on every tap, assigned or not.
            if (vibrator != null) {
                vibrator.vibrate(PrefsStore.fontSize);
            }
            if (!target.isEmpty())
            {
                // Digit targets other than 50 to 53 do nothing but still fade the popup.
                // Integer.valueOf throws NumberFormatException for a digit string too long for an
                // int.
                if (TextUtils.isDigitsOnly(target)) // Builtin function
                {
                    switch (Integer.valueOf(target))
                    {
                    case 50:
                        // Post-it position and size: 12 dp in pixels, and 1.5 times
                        // PostItNote.baseSize.
                        backgroundSpenPoller.showPostIt((int) (12.0f * DisplayUtils.displayInfo.metrics.density),
                                (int) (PostItNote.baseSize * 1.5f));
                        break;
                    case 51:
                        backgroundSpenPoller.showMagnifier(v.getContext());
                        break;
                    case 52:
                        backgroundSpenPoller.showClipboardManager();
                        break;
                    case 53:
                        backgroundSpenPoller.showScrapbook();
                        break;
                    }
                }
                else if (target.contains(ResBaseAPI.V("xg3Wi!3"))) // That's a service or activity
                {
                    // Targets built by listActivities put the activity class first and its package
                    // second, so exactly two parts are required.
                    String[] s = target.split(ResBaseAPI.V("xg3Wi!3"));
                    if (s != null && s.length == 2)
                    {
                        String aName = s[0];
                        String pName = s[1];
                        if (DisplayUtils.isPackageInstalled(v.getContext(), pName))
                        {
                            // Creates a context for the other package with its code, loads the
                            // activity class and starts it from that context with an explicit
                            // component. FLAG_ACTIVITY_NEW_TASK is required because that context
                            // is not an activity. Any failure is ignored, and the popup still
                            // fades out.
                            try {
                                Context ctx = v.getContext().createPackageContext(pName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                                Class<?> c = ctx.getClassLoader().loadClass(aName);
                                Intent i = new Intent(v.getContext(), c);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ComponentName cn = new ComponentName(pName, aName);
                                i.setComponent(cn);
                                ctx.startActivity(i);
                            } catch (LinkageError | Exception e) {}
                        }
                    }
                }
                else // That's an app
                {
                    // A package with no launch intent gets a toast instead.
                    Intent intent = v.getContext().getPackageManager().getLaunchIntentForPackage(target);
                    if (intent != null) {
                        v.getContext().startActivity(intent);
                    } else {
                        backgroundSpenPoller.showToast(v.getContext().getString(R.string.popupCommander_unableToLaunchApplication), 1);
                    }
                }
                fadeOutPopup();
            } else {
                // The chooser shows its dialog from its constructor, so the instance is not kept.
                // It opens the root menu (mode 0) for this slot, listing system activities and
                // built-in tools but no remove entry. PrefsStore.compactAppChooser sets
                // launchableOnly.
                AppChooser c = new AppChooser(v.getContext(), 0, (short) slot, false, true, listType, true, PrefsStore.compactAppChooser);
            }
        }
    }

    /**
     * Builds the list for one chooser level and shows it in a dark dialog over other apps. Picking
     * a list number, the back entry or an app with activities opens a new chooser for that level.
     * A final pick is written into the list chosen by listType at slotIndex - 1. It is then saved
     * through PrefsStore and the shortcut icons reloaded.
     */
    static final class AppChooser
    {
        /**
         * 0 is the root menu, 1 apps leading to activity lists, 2 activities of filterPackage, 3
         * installed apps and 4 tools; any other value builds the root menu.
         */
        final int mode;
        final Context mContext;
        final ArrayList<MenuItem2> items;
        /**
         * 1-based slot to fill. Every store uses slotIndex - 1, so it must lie between 1 and the
         * target list's size.
         */
        final short slotIndex;
        final int listType;
        final boolean allowRemove, includeSystemActivities, includeBuiltinApps, launchableOnly;
        /**
         * Package whose activities mode 2 lists; empty for the other modes.
         */
        private final String filterPackage;

        /**
         * Delegates with no package filter.
         */
        AppChooser(Context context, int mode, short slotInd, boolean pickerRemovable, boolean includeSysActs, final int ItemsListType, boolean includeBuiltin, boolean onlyLaunchable)
        {
            this(context, mode, slotInd, pickerRemovable, includeSysActs, ItemsListType, "", includeBuiltin, onlyLaunchable);
        }

        /**
         * Settings.canDrawOverlays below is reached only on API 23 and above.
         */
        @TargetApi(23)
        AppChooser(Context context, int mode, short slotInd, boolean pickerRemovable, boolean includeSysActs, final int ItemsListType, String appPackage, boolean includeBuiltin, boolean onlyLaunchable)
        {
            mContext = context;
            slotIndex = slotInd;
            allowRemove = pickerRemovable;
            filterPackage = appPackage;
            includeSystemActivities = includeSysActs; includeBuiltinApps = includeBuiltin;
            launchableOnly = onlyLaunchable;
            switch (mode)
            {
                case 2: // ACTIVITIES OF ONE APP
                    items = listActivities(filterPackage);
                    break;
                case 1: // APPS WITH ACTIVITY LISTS
                    // An empty filter returns the list from listInstalledApps(true), whose entries
                    // open their activity list when picked.
                    items = listActivities("");
                    break;
                case 3: // FROM INSTALLED APPS
                    // Entries here do not open activity lists, so picking one stores the app.
                    items = listInstalledApps(false);
                    break;
                case 4: // ACCESSORY (TOOLS)
                    items = new ArrayList<>();
                    // Tool targets 50 to 53 match the built-in cases in ItemClickListener. Each is
                    // 5 or more, so picking one stores it rather than opening a list.
                    items.add(new MenuItem2(mContext.getResources().getString(R.string.postIT_name),
                                            mContext.getResources().getDrawable(R.drawable.ic_postit),
                                            "50", slotInd));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        items.add(new MenuItem2(mContext.getResources().getString(R.string.magnifier_title),
                                                mContext.getResources().getDrawable(R.drawable.ic_magnifier),
                                                "51", slotInd));
                    }
                    if (PrefsStore.clipboardManagerEnabled)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            items.add(new MenuItem2(mContext.getResources().getString(R.string.clipboardManager_name),
                                                    mContext.getResources().getDrawable(R.drawable.ic_clipboard2),
                                                    "52", slotInd));
                        }
                    }
                    items.add(new MenuItem2(mContext.getResources().getString(R.string.scrapbook_title),
                                            mContext.getResources().getDrawable(R.drawable.ic_scrapbook),
                                            "53", slotInd));
                    break;
                // Root menu: the digit targets 4, 1 and 3 reopen the chooser in that mode when
                // picked, and the remove entry has an empty target and actionCode -1.
                default:
                    items = new ArrayList<>();
                    if (allowRemove) {
                        items.add(new MenuItem2(mContext.getString(R.string.popupCommander_removeCurrent),
                                                mContext.getResources().getDrawable(android.R.drawable.ic_delete),
                                                "", (short) -1));
                    }
                    if (includeBuiltin) {
                        items.add(new MenuItem2(mContext.getString(R.string.settings_builtinAppsTitle),
                                                mContext.getResources().getDrawable(android.R.drawable.ic_menu_edit),
                                                "4", slotInd));
                    }
                    if (includeSystemActivities) {
                        items.add(new MenuItem2(mContext.getString(R.string.popupCommander_applicationChooserSystemActivities),
                                                mContext.getResources().getDrawable(android.R.drawable.ic_menu_manage),
                                                "1", slotInd));
                    }
                    items.add(new MenuItem2(mContext.getString(R.string.popupCommander_applicationChooserInstalledApps),
                                            mContext.getResources().getDrawable(android.R.drawable.ic_menu_view),
                                            "3", slotInd));
            }
            listType = ItemsListType;
            this.mode = mode;
            // getView adds the item's icon left of the row text, which ArrayAdapter takes from
            // toString.
            ArrayAdapter<MenuItem2> adapter = new ArrayAdapter<MenuItem2>(mContext, R.layout.select_dialog_item_medium, R.id.textView_selectDialogItem, items)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = v.findViewById(R.id.textView_selectDialogItem);
                    tv.setCompoundDrawablesWithIntrinsicBounds(items.get(position).icon, null, null, null);
                    tv.setCompoundDrawablePadding(DisplayUtils.scaleWithFactor(13, false));
                    return v;
                }
            };
            final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialog_Dark_Window))
                    .setTitle(mContext.getString(R.string.popupCommander_chooseAnApplication))
                    .setCancelable(true)
                    .setAdapter(adapter, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int selection)
                            {
                                MenuItem2 m = items.get(selection);
                                int selectedTool = -1; // Tool ID
                                // Entries with an empty target, such as the remove entry, skip
                                // navigation and go straight to storing with selectedTool -1.
                                if (!m.target.isEmpty()) // Ignore blank entries
                                {
                                    if (m.actionCode == -2) {
                                        selectedTool = -2;
                                    }
                                    else if (m.actionCode == -3) // RETURN...
                                    {
                                        // -3 marks the ".." entry of an activity list; picking it
                                        // reopens the app list in mode 1.
                                        dialog.cancel();
                                        new AppChooser(mContext, 1, slotIndex,
                                                allowRemove, includeSystemActivities, listType, includeBuiltinApps, launchableOnly);
                                        return; // BACK TO APPLICATION LIST
                                    }
                                    else
                                    {
                                        if (TextUtils.isDigitsOnly(m.target))
                                        {
                                            // Example: "3" opens the installed apps list as mode
                                            // 3, while "51" goes on to be stored with selectedTool
                                            // 51.
                                            selectedTool = Integer.valueOf(m.target);
                                            if (selectedTool < 5) // Values below 5 open another list.
                                            {
                                                dialog.cancel();
                                                new AppChooser(mContext, selectedTool, slotIndex, allowRemove,
                                                        includeSystemActivities, listType, includeBuiltinApps, launchableOnly);
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            // An entry flagged opensActivityList opens mode 2 for
                                            // its package instead of being stored.
                                            if (!m.opensActivityList)
                                            {
                                                selectedTool = -1;
                                            }
                                            else // OPEN THE ACTIVITY LIST
                                            {
                                                new AppChooser(mContext, 2, slotIndex,
                                                        allowRemove, includeSystemActivities, listType, m.target, includeBuiltinApps, launchableOnly);
                                                return;
                                            }
                                        }
                                    }
                                }
                                ArrayList<MenuItem2> statusArray = null;
                                // listType picks the destination: 0 the popup's own menuItems and
                                // 1 to 3 the poller's shortcut lists. Type 4 only records
                                // PrefsStore.selectedShortcut, and type 5 imports an icon pack from
                                // the chosen app's APK. Any other value closes the dialog without
                                // storing.
                                switch (listType)
                                {
                                    case 0: statusArray = menuItems;
                                        break;
                                    case 1: statusArray = backgroundSpenPoller.quickShortcuts;
                                        break;
                                    case 2: statusArray = backgroundSpenPoller.primaryApps;
                                        break;
                                    case 3: statusArray = backgroundSpenPoller.secondaryApps;
                                        break;
                                    case 4:
                                        // Stores a blank item for an empty target; mode and slot
                                        // are not used.
                                        PrefsStore.selectedShortcut = m.target.isEmpty() ? new MenuItem2("", null, "", (short) 0)
                                                                                     : new MenuItem2(m.mName, m.icon, m.target, (short) 0);
                                        backgroundSpenPoller.reloadShortcuts(listType, 0);
                                        return;
                                    case 5: // ICON PACK IMPORTER: INSTALLED APPS
                                        final PackageManager mPackageManager = mContext.getPackageManager();
                                        try {
                                            // The chosen app's APK path, sourceDir, is handed to
                                            // the icon pack loader thread.
                                            final ApplicationInfo ai = mPackageManager.getApplicationInfo(m.target, 0);
                                            new IconPackImporterActivity.IconPackLoaderThread(mContext, false, mContext.getResources()
                                                    .getXml(R.xml.icon_pack_importer), ai.sourceDir).start();
                                        } catch (PackageManager.NameNotFoundException e) {
                                            backgroundSpenPoller.showToast(mContext.getString(R.string.iconPackImporter_unableToUseInstalledApp,
                                                    mContext.getString(R.string.iconPackImporter_sourceTypeInstalledApp)), 1);
                                        }
                                        return;
                                }
                                if (statusArray == null)
                                {
                                    dialog.cancel();
                                    return;
                                }
                                // Mode 0 is the root menu. Only its remove entry gets this far,
                                // because its digit entries all open other lists.
                                if (mode == 0)
                                {
                                    if (m.actionCode == -1) // Remove current
                                    {
                                        // Resets the slot to a placeholder named after its 1-based
                                        // number: slot 3 reads index 2 and gets " n.3" appended to
                                        // the shortcut label.
                                        MenuItem2 a = statusArray.get(slotIndex - 1);
                                        a.mName = mContext.getString(R.string.settings_shortcut) + " n." + slotIndex;
                                        a.target = "";
                                        a.icon = mContext.getResources().getDrawable(R.drawable.ic_add_application);
                                    }
                                    // Icons and shortcuts are refreshed only if saving succeeded;
                                    // the hide is scheduled either way.
                                    if (PrefsStore.saveAll(mContext, true)) {
                                        backgroundSpenPoller.refreshShortcutIcons(listType, PrefsStore.useCustomIcon);
                                        backgroundSpenPoller.reloadShortcuts(listType, 0);
                                    }
                                    backgroundSpenPoller.scheduleHide(0, 0);
                                }
                                else if (mode == 3)
                                {
                                    if (m.actionCode == -1) // Remove current
                                    {
                                        MenuItem2 a = statusArray.get(slotIndex - 1);
                                        a.mName = mContext.getString(R.string.settings_shortcut) + " n." + slotIndex;
                                        a.target = "";
                                        a.icon = mContext.getResources().getDrawable(R.drawable.ic_add_application);
                                    } else if (m.actionCode == -2) {
                                        // Entries with actionCode -2 are appended to the list
                                        // rather than replacing the slot.
                                        statusArray.add(new MenuItem2(m.mName, m.icon, m.target, m.actionCode));
                                    } else {
                                        Drawable npdb = m.icon;
                                        // With PrefsStore.useCustomIcon, stored icons are
                                        // converted to grayscale.
                                        if (PrefsStore.useCustomIcon) {
                                            npdb = DisplayUtils.applyGrayscale(npdb);
                                        }
                                        // The slot gets a new MenuItem2, so the old entry's button
                                        // reference is not carried over.
                                        statusArray.set(slotIndex - 1, new MenuItem2(m.mName, npdb, m.target, m.actionCode));
                                    }
                                    if (PrefsStore.saveAll(mContext, true)) {
                                        backgroundSpenPoller.refreshShortcutIcons(listType, PrefsStore.useCustomIcon);
                                        backgroundSpenPoller.reloadShortcuts(listType, 0);
                                    }
                                    backgroundSpenPoller.scheduleHide(0, 0);
                                }
                                else if (mode == 4) // Tools
                                {
                                    // Tool picks arrive with selectedTool 50 to 53. A negative
                                    // value stores nothing and leaves the popup alone.
                                    if (selectedTool >= 0)
                                    {
                                        MenuItem2 a = statusArray.get(slotIndex - 1);
                                        a.mName = mContext.getString(DisplayUtils.getToolTitle(selectedTool));
                                        a.target = String.valueOf(selectedTool);
                                        // Title and icon come from DisplayUtils by tool number,
                                        // not from the list entry.
                                        Drawable npdb = DisplayUtils.resizeIconDrawable(mContext,
                                                mContext.getResources().getDrawable(DisplayUtils.getToolIcon(selectedTool)));

                                        a.icon = PrefsStore.useCustomIcon ? DisplayUtils.applyGrayscale(npdb) : npdb;
                                        if (PrefsStore.saveAll(mContext, true)) {
                                            backgroundSpenPoller.refreshShortcutIcons(listType, PrefsStore.useCustomIcon);
                                            backgroundSpenPoller.reloadShortcuts(listType, 0);
                                        }
                                        backgroundSpenPoller.scheduleHide(0, 0);
                                    }
                                }
                                else if (mode == 2)
                                {
                                    // Mode 2 activity picks overwrite the slot's name, target and
                                    // icon in place. The target keeps the class, separator,
                                    // package form that ItemClickListener splits.
                                    MenuItem2 a = statusArray.get(slotIndex - 1);
                                    a.mName = m.mName;
                                    a.target = m.target;
                                    Drawable npdb = m.icon;
                                    a.icon = PrefsStore.useCustomIcon ? DisplayUtils.applyGrayscale(npdb) : npdb;
                                    if (PrefsStore.saveAll(mContext, true)) {
                                        backgroundSpenPoller.refreshShortcutIcons(listType, PrefsStore.useCustomIcon);
                                        backgroundSpenPoller.reloadShortcuts(listType, 0);
                                    }
                                    backgroundSpenPoller.scheduleHide(0, 0);
                                }
                            }
                        })
                    .create();
            Window window = dialog.getWindow();
            // On API 23 and above, the dialog is shown only with overlay permission.
            // TYPE_SYSTEM_ALERT lets it appear over other apps from a non-activity context.
            if (window != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.setIconAttribute(android.R.attr.alertDialogIcon);
                dialog.show();
            }
            // The popup is scheduled to hide whether or not the dialog appeared.
            backgroundSpenPoller.scheduleHide(0, 0);
        }

        /**
         * Returns the installed app list, or, given a package name, a ".." back entry followed by
         * that package's exported activities sorted by label. An exception during the scan is
         * swallowed, leaving just the back entry.
         */
        private ArrayList<MenuItem2> listActivities(String packageName)
        {
            final PackageManager mPackageManager = mContext.getPackageManager();
            // Loads every app, each flagged to open its activity list, even when only one package
            // is wanted.
            ArrayList<MenuItem2> app_names = listInstalledApps(true);
            if (packageName != null && !packageName.isEmpty())
            {
                ArrayList<MenuItem2> mAppsandActivities = new ArrayList<>();
                mAppsandActivities.add(new MenuItem2("..", null, packageName, (short) -3)); // Entry leading back to the app list
                try {
                    ArrayList<MenuItem2> activityList = new ArrayList<>();
                    // The separator is the same ResBaseAPI.V string that ItemClickListener splits
                    // on.
                    final String componentSeparator = ResBaseAPI.V("xg3Wi!3");
                    final String nameMarker = ResBaseAPI.V("nme4IVQQL");
                    final String nameSplitPattern = ResBaseAPI.V("s(7tfbK-VLa");
                    for (MenuItem2 app : app_names)
                    {
                        if (packageName.equals(app.target))
                        {
                            PackageInfo packageInfo = mPackageManager.getPackageInfo(app.target, PackageManager.GET_ACTIVITIES);
                            if (packageInfo != null)
                            {
                                final ApplicationInfo ai = packageInfo.applicationInfo;
                                ActivityInfo[] aList = packageInfo.activities;
                                if (aList != null)
                                {
                                    for (ActivityInfo activity : aList)
                                    {
                                        // Only exported activities are listed, since another app
                                        // can start only those.
                                        if (activity.exported)
                                        {
                                            String activityName = String.valueOf(activity.loadLabel(mPackageManager));
                                            Drawable mIconToUse = DisplayUtils.resizeIconDrawable(mContext, DisplayUtils.getActivityIcon(activity, mPackageManager));
                                            // An activity labelled differently from its app keeps
                                            // its label. One sharing the app's label is named from
                                            // its class instead. That is the last piece after
                                            // splitting on nameSplitPattern when the name contains
                                            // nameMarker, and otherwise the full class name.
                                            if (!activityName.equals(mPackageManager.getApplicationLabel(ai)))
                                            {
                                                // The target is class name, separator and package,
                                                // the order ItemClickListener expects.
                                                activityList.add(new MenuItem2(activityName, mIconToUse,
                                                                               activity.name + componentSeparator + activity.packageName, slotIndex));
                                            }
                                            else
                                            {
                                                if (activity.name.contains(nameMarker))
                                                {
                                                    String[] res = activity.name.split(nameSplitPattern);
                                                    activityList.add(new MenuItem2(res[res.length - 1], mIconToUse,
                                                                                   activity.name + componentSeparator + activity.packageName, slotIndex));
                                                }
                                                else
                                                {
                                                    // Otherwise, use the activity name directly.
                                                    activityList.add(new MenuItem2(activity.name, mIconToUse,
                                                                                   activity.name + componentSeparator + activity.packageName, slotIndex));
                                                }
                                            }
                                        }
                                    }
                                    // Sorted case-insensitively by displayed name before being
                                    // appended after the back entry.
                                    Collections.sort(activityList, new Comparator<MenuItem2>() {
                                        @Override
                                        public final int compare(MenuItem2 a, MenuItem2 b) {
                                            return a.mName.compareToIgnoreCase(b.mName);
                                        }
                                    });
                                    mAppsandActivities.addAll(activityList);
                                    activityList.clear();
                                }
                            }
                        }
                    }
                } catch (Exception e) {}
                app_names = mAppsandActivities;
            }
            return app_names;
        }

        /**
         * Lists enabled apps that have an icon, sorted by label case-insensitively. When
         * launchableOnly is set, only apps DisplayUtils.isNotSystemApp accepts are kept.
         * loadInformation becomes each entry's opensActivityList flag.
         */
        private ArrayList<MenuItem2> listInstalledApps(boolean loadInformation)
        {
            final PackageManager mPackageManager = mContext.getPackageManager();
            // Flag 128 is GET_META_DATA
            @SuppressLint("WrongConstant") List<ApplicationInfo> pinfo = mPackageManager.getInstalledApplications(128);
            ArrayList<MenuItem2> packageList = new ArrayList<>();
            for (ApplicationInfo packageInfo : pinfo)
            {
                if (packageInfo.enabled)
                {
                    // launchableOnly filters through DisplayUtils.isNotSystemApp; otherwise every
                    // enabled app is considered.
                    if (!launchableOnly || DisplayUtils.isNotSystemApp(packageInfo))
                    {
                        try {
                            Drawable mIconToUse = DisplayUtils.resizeIconDrawable(mContext, DisplayUtils.getAppIcon(mContext, packageInfo.packageName));
                            // Apps whose icon comes back null, or whose lookup throws, are left
                            // out.
                            if (mIconToUse != null) {
                                // The label is cast to String, the target is the package name, and
                                // actionCode is the chooser's slot.
                                packageList.add(new MenuItem2((String) mPackageManager.getApplicationLabel(packageInfo), mIconToUse,
                                                              packageInfo.packageName, slotIndex, loadInformation));
                            }
                        } catch (Exception e) {}
                    }
                }
            }
            if (packageList.size() > 0)
            {
                Collections.sort(packageList, new Comparator<MenuItem2>()
                {
                    @Override
                    public final int compare(MenuItem2 a, MenuItem2 b) {
                        return a.mName.compareToIgnoreCase(b.mName);
                    }
                });
            }
            return packageList;
        }
    }
}
