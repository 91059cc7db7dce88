package com.dravonex.spencommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings section (drawer, Settings): its rows, what each kind of row sets, saves and hands
 * to the running service, and the values kept across restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StartChain chain;
    private MainActivity main;
    private backgroundSpenPoller service;
    private fragment_settings settings;

    /** Starts the app with the host's pen (licensed when the test says so) and opens Settings. */
    private void start(final boolean licensed) throws Exception {
        // A new process: the settings store opens its files again, the shortcut lists load again
        ReflectionHelpers.setStaticField(PrefsStore.class, "prefs", null);
        ReflectionHelpers.setStaticField(PrefsStore.class, "shortcutPrefs", null);
        AppList.menuItems = null;
        backgroundSpenPoller.quickShortcuts = null;
        PenDevice.install();
        if (licensed) MainActivity.state = 74326;
        chain = StartChain.run();
        main = chain.main;
        service = (backgroundSpenPoller) chain.service;
        final ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(drawer.getChildAt(3), 3, drawer.getItemIdAtPosition(3));
        StartChain.idle();
        settings = (fragment_settings) main.getFragmentManager().findFragmentById(R.id.container);
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
    }

    /** The process ends; the next one starts with the fields' defaults and reads the settings. */
    private void restart() throws Exception {
        chain.mainController.pause().stop().destroy();
        service.onDestroy();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        PrefsStore.secondAlarmSoundRepeat = 1;
        PrefsStore.translatorWindowPosition = 0;
        PrefsStore.selectedShortcut = null;
        backgroundSpenPoller.primaryApps.clear();
        start(true);
    }

    @After
    public void unlicense() {
        MainActivity.state = 0;
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T row(final String key) {
        return (T) settings.findPreference(key);
    }

    /** The system's part: hands the intents the app started to the running service. */
    private List<String> deliver() {
        final List<String> actions = new ArrayList<>();
        final Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!backgroundSpenPoller.class.getName().equals(intent.getComponent().getClassName())) continue;
            actions.add(intent.getAction().replace(app.getPackageName(), ""));
            service.onStartCommand(intent, 0, 1);
        }
        StartChain.idle();
        return actions;
    }

    /** A tap on the row. */
    private void tap(final Preference preference) {
        ReflectionHelpers.callInstanceMethod(preference, "performClick", ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        StartChain.idle();
    }

    /** Types text into an edit row's dialog and confirms it. */
    private void type(final EditTextPreference preference, final String text) {
        tap(preference);
        preference.getEditText().setText(text);
        ok(preference);
    }

    /** Picks an entry of a list row's dialog. */
    private void pick(final ListPreference preference, final int index) {
        tap(preference);
        final ListView list = ((AlertDialog) preference.getDialog()).getListView();
        list.performItemClick(null, index, index);
        StartChain.idle();
    }

    private static void ok(final DialogPreference preference) {
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartChain.idle();
    }

    @Test
    public void screenOpensWithEveryRowInTheStateTheDeviceListImplies() throws Exception {
        start(false);
        // The host's pen is the detected device; the screens that need one are open
        final ListPreference pen = row("D0Dzw73JVOZkY");
        assertEquals("sec_e-pen", pen.getValue());
        assertFalse(pen.isEnabled());
        for (String screen : new String[] {"e:kRD)puVJw?X", "4Cs=Egc%DD)tzx", "YqB-531,YL6I4", "JLBkMGMM;Psi=k", "C1oJug=9YsUcY", "7xKjSKiX%?Dza", "n?NplU#H?o8t#"}) {
            assertTrue(screen, row(screen).isEnabled());
        }
        assertTrue(row("ruQtZ2S5IB%VV").isEnabled());
        // Unlicensed: the options behind the licence stay off
        for (String key : new String[] {"veXQdLVaPz3)7", "FsfyKEDfDIK%g", "G9WOvg;ofIx)_", "mYgbTVyZuk;v0q", "77fU!4Anp,W", "F_lE(!qHQK8dD", "I,shU2.K7yHN0"}) {
            assertFalse(key, row(key).isEnabled());
        }
        // Automatic rotation keeps the rotation lists off, the keyboard switch (off) its lists
        for (String key : new String[] {"9z%2X:O_eEVV", "vyKk1ezsvN;w", ")uSw3pzm?)i:o", "MB*B#Wshbahe", "4dOQn=??C5.o(", "CaB:TywQr-NrDt"}) {
            assertFalse(key, row(key).isEnabled());
        }
        // No Xposed module, no secure lock screen
        assertEquals(main.getString(R.string.settings_xposedModule_notInstalled), row("2T-TTCpmY5*hWh").getSummary());
        assertFalse(row("dkTcNpCr#)ob2qw").isEnabled());
        // A text row shows its title as HTML
        final View text = row(";Yu0TFOVslYNVp").getView(null, new FrameLayout(main));
        assertEquals(row(";Yu0TFOVslYNVp").getTitle().toString(), ((TextView) text.findViewById(R.id.textViewPreferenceText)).getText().toString());
        // The last rows populatePreferences fills: the shortcut slots up to the count, each with
        // its chooser
        assertEquals(main.getString(R.string.settings_shortcut) + " #1", row("pJ?;oWbFORvp;1").getSummary());
        assertNotNull(row("pJ?;oWbFORvp;6").getOnPreferenceClickListener());
        assertFalse(row("pJ?;oWbFORvp;7").isEnabled());
    }

    @Test
    public void eachKindOfRowSetsItsValueSavesItAndReachesTheService() throws Exception {
        final InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setInputMethodInfoList(Arrays.asList(new InputMethodInfo("com.example.a", "com.example.a.Ime", "Keyboard A", null),
                new InputMethodInfo("com.example.b", "com.example.b.Ime", "Keyboard B", null)));
        start(true);
        final SharedPreferences saved = PrefsStore.prefs;
        assertTrue(row("G9WOvg;ofIx)_").isEnabled());
        // Check box: polling off stops the service's pen polling, on starts it again
        assertTrue(SpenCommandApplication.getInstance().touchState.isRunning);
        tap(row("ruQtZ2S5IB%VV"));
        assertFalse(saved.getBoolean("S38=:RM)", true));
        assertEquals(Arrays.asList("V9g2f:!8_!"), deliver());
        assertFalse(SpenCommandApplication.getInstance().touchState.isRunning);
        tap(row("ruQtZ2S5IB%VV"));
        deliver();
        assertTrue(PrefsStore.spenPollingEnabled && SpenCommandApplication.getInstance().touchState.isRunning);
        // Edit texts, clamped: repeat count 25 is 10; cursor size 0.5 is 1.0, the service told
        final EditTextPreference repeat = row("CKsg_ubbD4D");
        type(repeat, "25");
        assertEquals(10, saved.getInt("zl!lg7Z_-c", 0));
        assertTrue(String.valueOf(repeat.getSummary()).endsWith("10"));
        type(this.<EditTextPreference>row("HMcrQ)z#QwR:y"), "0.5");
        assertEquals(1f, saved.getFloat("z)OiG2-8DEh", 0), 0);
        assertEquals(Arrays.asList("Y51:nQQkb76"), deliver());
        // The two app-check interval rows edit one value: 1000 is 5000 in both
        type(this.<EditTextPreference>row("e)k7(Wi4wP_H"), "1000");
        assertEquals("5000", this.<EditTextPreference>row("!yudaOJRO0PR").getText());
        // Lists from res/values arrays: path effect (handed to the gesture overlay), date and
        // time formats
        pick(this.<ListPreference>row(",W#0NNUq8k8Tq"), 1);
        assertEquals(1, saved.getInt("o_4Gz,Bc!", 0));
        final ListPreference date = row("q6HQ)*cX(-)O");
        pick(date, 3);
        assertEquals(3, saved.getInt("jO.Ds(tJ", 0));
        assertEquals(main.getResources().getStringArray(R.array.dateFormatNames)[3], date.getEntry());
        pick(this.<ListPreference>row("c?6MB7WU:U:"), 2);
        assertEquals(2, saved.getInt("gf_L;zHKAFp", 0));
        // Automatic rotation off opens the rotation lists
        tap(row("b=U_1WaqMpS=v"));
        assertTrue(row("MB*B#Wshbahe").isEnabled());
        // Input methods: the switch opens the lists of installed ones, the pick is kept by id;
        // switched off, the lists close
        final ListPreference keyboard = row("CaB:TywQr-NrDt");
        tap(row("mYgbTVyZuk;v0q"));
        assertTrue(keyboard.isEnabled());
        pick(keyboard, 1);
        assertEquals("com.example.b/.Ime", saved.getString("Wi3lmWVGv)g", ""));
        tap(row("mYgbTVyZuk;v0q"));
        assertFalse(keyboard.isEnabled());
    }

    @Test
    public void valuesSetInOneRunAreShownAfterARestart() throws Exception {
        start(true);
        type(this.<EditTextPreference>row("g2k2hx%ypoxcF"), "7");
        pick(this.<ListPreference>row("Wqyfo8iVNkJiR"), 2);
        restart();
        assertTrue(String.valueOf(row("g2k2hx%ypoxcF").getSummary()).endsWith("7"));
        assertEquals("2", this.<ListPreference>row("Wqyfo8iVNkJiR").getValue());

        // Every setting saveAll writes, loadAll reads back into the same field
        final List<Field> fields = new ArrayList<>();
        for (Field field : PrefsStore.class.getDeclaredFields()) {
            final int m = field.getModifiers();
            if (Modifier.isStatic(m) && Modifier.isVolatile(m) && !Modifier.isFinal(m)
                    && !Arrays.asList("animationDurationMs", "minDragDistance", "iconSizeDp", "shortcutIndex", "activeAppsCsv", "secondaryAppsCsv", "nextCheckTime", "appPathId").contains(field.getName())
                    && (field.getType().isPrimitive() || field.getType() == String.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        final String ocrDir = Files.createTempDirectory("ocr").toString();
        final Object[] set = new Object[fields.size()];
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < fields.size(); i++) {
                final Field field = fields.get(i);
                final int v = 1000 * round + i + 7;
                final Class<?> type = field.getType();
                final Object value = type == int.class ? (Object) v : type == long.class ? (Object) (long) v : type == float.class ? (Object) (v + 0.5f)
                        : type == boolean.class ? (Object) (((v % 2) == 0) == (round == 0)) : field.getName().equals("ocrDirPath") && round == 0 ? ocrDir : "s" + v;
                field.set(null, value);
                if (round == 0) set[i] = value;
            }
            if (round == 0) assertTrue(PrefsStore.saveAll(main, false));
        }
        // A damaged backup is refused: the settings stay as saved
        Files.write(DisplayUtils.getStorageFile("P:RNOAQjboM" + "dLqGH_RZBB", "", true, false).toPath(), "0a1bzz\n".getBytes());
        PrefsStore.loadAll(main);
        for (int i = 0; i < fields.size(); i++) {
            assertEquals(fields.get(i).getName(), set[i], fields.get(i).get(null));
        }
    }

    @Test
    public void eachColourDialogOpensWithAndSavesItsOwnColour() throws Exception {
        start(true);
        // OK on the cursor colour without touching the wheel keeps the cursor colour
        final ColorDialogPreference cursor = row("t12pIU9!kFrvfN");
        tap(cursor);
        ok(cursor);
        assertEquals(0xFFFFFFFF, PrefsStore.cursorColor);
        deliver();
        // A touch straight below the drawn wheel's centre (130 + 25 dp in) picks blue; the cursor takes it
        tap(cursor);
        final View wheel = find(cursor.getDialog().getWindow().getDecorView(), ColorDialogPreference.ColorWheelView.class);
        final float x = 155 * wheel.getResources().getDisplayMetrics().density, y = wheel.getHeight() - 1;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        ok(cursor);
        assertEquals(0xFF0000FF, PrefsStore.cursorColor);
        assertEquals(0xFF0000FF, PrefsStore.prefs.getInt("u,F5tlYeSY*JB", 0));
        assertEquals(Arrays.asList("5g4s:C9!aqU0"), deliver());
        // The gesture ring colour still opens with its own
        final ColorDialogPreference ring = row("N8LNauG2)LDykeA");
        tap(ring);
        ok(ring);
        assertEquals(0xFFCCCCCC, PrefsStore.trailColor);
    }

    private static View find(final View view, final Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void soundPickersKeepTheirOwnSoundsAndUsageAccessLeavesThem() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        start(true);
        final Uri first = Uri.parse("content://media/internal/audio/media/11");
        final Uri second = Uri.parse("content://media/internal/audio/media/12");
        assertEquals(null, chooseSound("77fU!4Anp,W", 1, first));
        // Both pickers open on the sound saved under "alarma"
        assertEquals(first, chooseSound("bHweZ1XOP1jy4", 0, second));
        assertEquals(first.toString(), PrefsStore.prefs.getString("alarma", ""));
        assertEquals(second.toString(), PrefsStore.prefs.getString("4O?Y0-bbb?x", ""));
        // Disable by app: the advice, then the usage access settings; coming back from there
        // leaves the sounds alone
        tap(row("FR6X1=opk,f9s"));
        assertTrue(PrefsStore.prefs.getBoolean("sJvbiwVeq(FCZ", false));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartChain.idle();
        final ShadowActivity.IntentForResult usage = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", usage.intent.getAction());
        shadowOf(main).receiveResult(usage.intent, Activity.RESULT_OK, new Intent());
        assertEquals(second.toString(), PrefsStore.secondAlarmSoundUri);
    }

    /** Taps a sound row, answers the ringtone picker with the sound, returns the sound it opened on. */
    private Uri chooseSound(final String key, final int requestCode, final Uri sound) {
        tap(row(key));
        final ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(requestCode, picker.requestCode & 0xFFFF);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        return picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
    }

    @Test
    public void imagePickersTakeTheNewImageAndTheOffsetBarsMoveTheCursor() throws Exception {
        start(true);
        final File folder = Files.createTempDirectory("images").toFile();
        // Quick-menu background: the pick is kept and shown on the row; a tap then removes it
        final Preference background = row("QqdtRdJBgaBU(5");
        final File wallpaper = png(folder, "wallpaper.png", 300);
        assertEquals(5, chooseImage(background, wallpaper));
        assertEquals(wallpaper.getPath(), PrefsStore.prefs.getString("VWjugIvHAL", ""));
        assertNotNull(background.getIcon());
        tap(background);
        assertEquals("", PrefsStore.appPackage);
        assertEquals(null, background.getIcon());
        // Cursor image: one too big at the cursor's scale is refused, a small one is taken; the
        // drawn-cursor rows close, the image rows open, the service loads it
        final Preference cursor = row("B?qZECrYocJ?");
        assertEquals(3, chooseImage(cursor, png(folder, "big.png", 700)));
        assertEquals("", PrefsStore.cursorImageUri);
        assertEquals(main.getString(R.string.cursorService_cursorImageTooBig), ShadowToast.getTextOfLatestToast());
        final File arrow = png(folder, "arrow.png", 64);
        assertEquals(3, chooseImage(cursor, arrow));
        assertEquals(arrow.getPath(), PrefsStore.prefs.getString("GZ11r1Azf", ""));
        assertNotNull(cursor.getIcon());
        assertFalse(row("HMcrQ)z#QwR:y").isEnabled() || row("t12pIU9!kFrvfN").isEnabled() || row("mx4J-WtlZ9NMk").isEnabled());
        assertTrue(row("Fx!DujnRYcp0").isEnabled() && row("Rps=Q1f-.Z7").isEnabled() && row("yy*p4*w0-59Dd").isEnabled());
        assertEquals(Arrays.asList("V2h5k!AM!_"), deliver());
        // The offset bars: a drag sets the offset step by step and saves it at the end
        final View bars = row("yy*p4*w0-59Dd").getView(null, new FrameLayout(main));
        final SeekBar barX = (SeekBar) bars.findViewById(R.id.seekBar_settings_cursor_offsetX);
        final SeekBar.OnSeekBarChangeListener drag = shadowOf(barX).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(barX);
        drag.onProgressChanged(barX, 300, true);
        drag.onStopTrackingTouch(barX);
        assertEquals(-300, PrefsStore.prefs.getInt("0BwgXYksx", 0));
        assertEquals(Arrays.asList("uoEg:8SQ%4Me", "aVX3h,vPlY=5", "uoEg:8SQ%4Me"), deliver());
    }

    private static File png(final File folder, final String name, final int size) throws Exception {
        final File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps an image row, answers the document picker with the file, returns the request code. */
    private int chooseImage(final Preference row, final File image) {
        tap(row);
        final ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        StartChain.idle();
        return picker.requestCode & 0xFFFF;
    }

    @Test
    public void appChoosersFillTheAppListsAndShortcutRowsAndThePreviewFollows() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        final PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        final ActivityInfo activity = new ActivityInfo();
        activity.packageName = notes.packageName;
        activity.name = "com.example.notes.Main";
        activity.icon = 1;
        notes.activities = new ActivityInfo[] {activity};
        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(notes);
        final Drawable icon = new BitmapDrawable(null, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        shadowOf(pm).setApplicationIcon(notes.packageName, icon);
        shadowOf(pm).addDrawableResolution(notes.packageName, 1, icon);
        start(true);
        final String installed = main.getString(R.string.popupCommander_applicationChooserInstalledApps);
        // Keep screen on: the add button's chooser puts the app in the list
        View keepOn = row("F_lE(!qHQK8dD").getView(null, new FrameLayout(main));
        keepOn.findViewById(R.id.button_powerManagement_addApp).performClick();
        choose("Notes");
        assertEquals(1, ((ListView) keepOn.findViewById(R.id.listView_powerManagement_keepScreenOnByApp)).getAdapter().getCount());
        assertEquals("com.example.notes,", PrefsStore.prefs.getString("jQmkC?9JbS", ""));
        // Quick-menu slot 1 from the installed apps; the preview shows its icon
        final Preference preview = row(".IL%KvL3,M?uU0");
        View shown = preview.getView(null, new FrameLayout(main));
        final Drawable empty = shown.findViewById(R.id.buttonSettingsQuickMenuShortcut1).getBackground();
        tap(row("pJ?;oWbFORvp;1"));
        choose(installed);
        choose("Notes");
        assertEquals("Notes", row("pJ?;oWbFORvp;1").getTitle());
        shown = preview.getView(shown, new FrameLayout(main));
        assertNotSame(empty, shown.findViewById(R.id.buttonSettingsQuickMenuShortcut1).getBackground());
        // The blurred menu type has no preview
        pick(this.<ListPreference>row("4hR(a#c6oZ"), 1);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.textView_settingsQuickMenu_disabled).getVisibility());
        // Removal shortcut: choosing one turns the quick menu on removal off
        tap(row("knm1hQ_YZ88wI"));
        tap(row("I,shU2.K7yHN0"));
        choose(installed);
        choose("Notes");
        assertEquals("Notes", row("I,shU2.K7yHN0").getSummary());
        assertFalse(this.<CheckBoxPreference>row("knm1hQ_YZ88wI").isChecked() || PrefsStore.prefs.getBoolean("r14HV!(r", true));

        // The next start shows them (the quick-menu slots share one key: see README)
        restart();
        assertEquals("Notes", row("I,shU2.K7yHN0").getSummary());
        keepOn = row("F_lE(!qHQK8dD").getView(null, new FrameLayout(main));
        final ListView apps = (ListView) keepOn.findViewById(R.id.listView_powerManagement_keepScreenOnByApp);
        // A row's remove button takes the app out again
        apps.getAdapter().getView(0, null, apps).findViewById(R.id.button_powerManagement_keepScreenOnByAppItem).performClick();
        assertEquals("", PrefsStore.prefs.getString("jQmkC?9JbS", "-"));
    }

    /** Clicks the entry with that text in the app chooser on screen. */
    private static void choose(final String text) {
        final ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                StartChain.idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the chooser");
    }
}
