package com.dravonex.spencommand.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonex.spencommand.MainActivity;
import com.dravonex.spencommand.R;
import com.dravonex.spencommand.StartChain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric from the manifest's LAUNCHER activity through the real start
 * chain (launcherActivity, the service, MainActivity), then opens the drawer and each of its
 * sections. For each screen it writes a PNG to target/start/ and prints the texts on screen, the
 * toasts and the dialogs shown. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private File outDir;
    private int screens = 0;
    private int toastsPrinted = 0;
    private final List<String> failures = new ArrayList<>();

    @Test
    public void start() throws Exception {
        outDir = new File(System.getProperty("build.dir", "target"), "start");
        outDir.mkdirs();
        final StartChain chain = StartChain.run();
        System.out.println("== Launcher: " + chain.launcher.getClass().getSimpleName() + (chain.launcher.isFinishing() ? " (finished)" : ""));
        System.out.println("== Service: " + (chain.service != null ? chain.service.getClass().getSimpleName() + " started" : "none started"));
        final MainActivity main = chain.main;
        show(main, "status");

        // The action bar's home button opens the drawer
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        StartChain.frames(main, 1000);
        show(main, "drawer");

        final ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
        final String[] names = {"", "status", "gestures", "settings", "about"};
        for (int position = 2; position <= 4; position++) {
            try {
                list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
                StartChain.frames(main, 1000);
                show(main, names[position]);
            } catch (Throwable t) {
                failures.add(names[position] + ": " + t);
                t.printStackTrace(System.out);
            }
        }
        if (!failures.isEmpty()) throw new AssertionError("screens that failed: " + failures);
    }

    /**
     * Writes the activity's window as a PNG and prints what it shows.
     */
    private void show(final Activity activity, final String name) throws Exception {
        final View decor = activity.getWindow().getDecorView();
        final File file = new File(outDir, (++screens) + "-" + name + ".png");
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println();
        System.out.println("== Screen " + screens + ": " + name + " (" + activity.getClass().getSimpleName() + ", title \""
                + activity.getTitle() + "\") -> " + file.getPath());
        printTexts(decor, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  [dialog]");
                printTexts(dialog.getWindow().getDecorView(), "    ");
            }
        }
        printToasts();
    }

    private void printToasts() {
        final List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            final Object shadow = Shadow.extract(toasts.get(toastsPrinted));
            System.out.println("  [toast] " + ReflectionHelpers.getField(shadow, "text"));
        }
    }

    private static void printTexts(final View view, final String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text.toString().replace("\n", "\n" + indent));
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
