package com.dravonex.spencommand;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's entry (launcher and boot): runs the start-up checks, shows a warning for each one
 * that fails, starts the service and opens the main screen on its status section.
 */
public class launcherActivity extends Activity {

    /**
     * The root check in progress, if any (su may wait for the user's answer).
     */
    static volatile Thread rootCheck = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app can't start at boot from external storage
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
            warn(getString(R.string.launcherActivity_installedInExternalSD));
        }
        if (isSELinuxEnforcing()) {
            warn(getString(R.string.launcherActivity_warningSELinux) + ": " + getString(R.string.launcherActivity_warningSELinuxNeedToBeLowered));
        }
        if (hasActiveAdmins(this)) {
            warn(getString(R.string.launcherActivity_warningDisableAdministrativePermissions));
        }
        startRootCheck(getApplicationContext());
        startService(new Intent(this, backgroundSpenPoller.class));
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void warn(final String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks for root on a worker thread. The status page shows the waiting message until the
     * answer sets AppConfig.rootGranted and the page is told to refresh.
     */
    static void startRootCheck(final Context context) {
        if (rootCheck != null && rootCheck.isAlive()) return;
        final int previousState = MainActivity.state == 49110 ? 0 : MainActivity.state;
        MainActivity.state = 49110;
        rootCheck = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean granted = askForRoot();
                AppConfig.rootGranted = granted;
                // A test may have changed the state meanwhile; only the waiting state is undone.
                if (MainActivity.state == 49110) MainActivity.state = previousState;
                if (!granted) {
                    backgroundSpenPoller.showToast(context.getString(R.string.launcherActivity_noRootPermissions), Toast.LENGTH_LONG);
                }
                SpenStatusFragment.sendDefaultBroadcast(context);
            }
        }, "rootCheck");
        rootCheck.start();
    }

    /**
     * Runs "su -c id" the way apps ask for root and reads uid=0 from its answer. The su command
     * is the one on the path, or the one the Java system property "spencommand.su" names.
     * @return TRUE when root was granted
     */
    static boolean askForRoot() {
        Process process = null;
        try {
            process = new ProcessBuilder(System.getProperty("spencommand.su", "su"), "-c", "id").redirectErrorStream(true).start();
            process.getOutputStream().close();
            // su waits for the user's answer on a device; no answer counts as refused.
            if (!process.waitFor(30, TimeUnit.SECONDS)) return false;
            boolean root = false;
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("uid=0")) root = true;
            }
            reader.close();
            return root && process.exitValue() == 0;
        } catch (IOException e) {
            // No su
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * @return TRUE when SELinux is enforcing (/sys/fs/selinux/enforce holds 1, or getenforce says
     * Enforcing)
     */
    static boolean isSELinuxEnforcing() {
        final File enforce = new File("/sys/fs/selinux/enforce");
        if (enforce.canRead()) {
            try {
                final BufferedReader reader = new BufferedReader(new FileReader(enforce));
                final String line = reader.readLine();
                reader.close();
                return line != null && line.trim().equals("1");
            } catch (IOException e) {
                // Ask getenforce below
            }
        }
        Process process = null;
        try {
            process = new ProcessBuilder("getenforce").redirectErrorStream(true).start();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final String line = reader.readLine();
            reader.close();
            return line != null && line.trim().equalsIgnoreCase("Enforcing");
        } catch (IOException e) {
            // No SELinux
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * @return TRUE when some app holds device administration rights
     */
    static boolean hasActiveAdmins(final Context context) {
        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) return false;
        final List<ComponentName> admins = dpm.getActiveAdmins();
        return admins != null && !admins.isEmpty();
    }
}
