package com.dravonex.spencommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.googlecode.tesseract.android.ResBaseAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The update check from the About page's button and from the service's schedule, against the
 * update server's stand-in (UpdateServer) that spencommand.update.url points at; the update file
 * left over at start.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private StartChain chain;
    private final List<UpdateServer> servers = new ArrayList<>();

    @After
    public void reset() {
        if (chain != null && chain.service != null) chain.service.onDestroy();
        if (launcherActivity.rootCheck != null) launcherActivity.rootCheck.interrupt();
        for (UpdateServer server : servers) server.stop();
        System.clearProperty("spencommand.update.url");
    }

    /** Starts the stand-in with a file of the given size and version and points the app at it. */
    private UpdateServer serve(final String version, final int size) throws Exception {
        final File file = File.createTempFile("update", ".apk");
        Files.write(file.toPath(), new byte[size]);
        final UpdateServer server = UpdateServer.start(file, version);
        servers.add(server);
        System.setProperty("spencommand.update.url", server.url());
        return server;
    }

    /** Points the app at a host on this machine that answers the next request with the given bytes (null: never). */
    private static void host(final String answer) throws Exception {
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("spencommand.update.url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        new Thread(() -> {
            try (ServerSocket s = socket; Socket client = s.accept()) {
                final InputStream in = client.getInputStream();
                in.read(new byte[8192]);
                if (answer != null) {
                    final OutputStream out = client.getOutputStream();
                    out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } else {
                    while (in.read() != -1) ;
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    private static String http(final String status, final String body) {
        return "HTTP/1.1 " + status + "\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body;
    }

    /** Waits (real time, the main thread running what is due) for the next toast. */
    private static String toast(final int shown, final long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            StartChain.idle();
            if (ShadowToast.shownToastCount() > shown) return ShadowToast.getTextOfLatestToast();
        }
        throw new AssertionError("no toast");
    }

    private String click(final long ms) throws Exception {
        final int shown = ShadowToast.shownToastCount();
        chain.main.findViewById(R.id.update_button_check).performClick();
        return toast(shown, ms);
    }

    private MainActivity about() throws Exception {
        chain = StartChain.run();
        final ListView list = (ListView) chain.main.findViewById(R.id.navigation_drawer);
        list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));
        StartChain.idle();
        return chain.main;
    }

    private static File updateFile() {
        return DisplayUtils.getStorageFile(ResBaseAPI.V("v_Ich)62w0"), "", false, false);
    }

    /** Waits (real time) until the running check has ended. */
    private static void ended() throws Exception {
        for (int i = 0; i < 500 && DisplayUtils.updateChecking; i++) {
            Thread.sleep(20);
            StartChain.idle();
        }
        assertFalse(DisplayUtils.updateChecking);
    }

    @Test
    public void manualCheckSaysUpToDateOrStartsTheDownload() throws Exception {
        final MainActivity main = about();
        final String appName = main.getString(R.string.app_name);
        // The server's version is the app's own (1.0)
        final UpdateServer same = serve("1.0", 100);
        assertEquals(main.getString(R.string.update_already_updated), click(10000));
        assertEquals("[/" + ResBaseAPI.V("A3e_SQy2") + "1.0]", same.requests.toString());

        // A newer version of no size starts no download and says nothing
        final int shown = ShadowToast.shownToastCount();
        final UpdateServer empty = serve("1.1", 0);
        main.findViewById(R.id.update_button_check).performClick();
        ended();
        assertEquals(1, empty.requests.size());
        assertEquals(shown, ShadowToast.shownToastCount());

        // A newer one: the download starts and first removes a file left over. It ends there: the
        // connection rejects the code's request method V("qoO?xfq"), so the file is never asked for.
        final UpdateServer newer = serve("1.10", 100);
        updateFile().getParentFile().mkdirs();
        Files.write(updateFile().toPath(), new byte[3]);
        assertEquals(main.getString(R.string.update_general_error, appName), click(10000));
        assertFalse(updateFile().exists());
        assertEquals("[/" + ResBaseAPI.V("A3e_SQy2") + "1.0]", newer.requests.toString());

        // The ended download lets the button check again
        System.setProperty("spencommand.update.url", same.url());
        assertEquals(main.getString(R.string.update_already_updated), click(10000));
    }

    @Test
    public void manualCheckShowsEachErrorKind() throws Exception {
        final MainActivity main = about();
        final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("spencommand.update.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        assertEquals(main.getString(R.string.general_errorConnection), click(10000));
        host(http("401 Unauthorized", "no"));
        assertEquals(main.getString(R.string.general_errorAuthentication), click(10000));
        host(http("500 Internal Server Error", "no"));
        assertEquals(main.getString(R.string.general_errorServer), click(10000));
        // The answer breaks off in its body
        host("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\nabc");
        assertEquals(main.getString(R.string.general_errorNetwork), click(10000));
        // Any other kind: a redirect without an address
        host(http("302 Found", "no"));
        assertEquals(main.getString(R.string.general_error), click(10000));
        // An answer that is no JSON
        host(http("200 OK", "no"));
        assertEquals(main.getString(R.string.general_error), click(10000));
        // The server reports a failure (its file is missing); the button still checks afterwards
        final UpdateServer failing = UpdateServer.start(new File("missing"), "2.0");
        servers.add(failing);
        System.setProperty("spencommand.update.url", failing.url());
        assertEquals(main.getString(R.string.general_errorServer), click(10000));
        // No answer within the check's 30 s
        host(null);
        assertEquals(main.getString(R.string.general_errorTimeout), click(40000));
    }

    /**
     * Lets the service's minute ticks run up to the scheduled time (no check starts before it, one
     * starts at the next tick) and waits for the check's end.
     */
    private static void checkWhenDue() throws Exception {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(PrefsStore.nextCheckTime - SystemClock.elapsedRealtime() - 1));
        assertFalse(DisplayUtils.updateChecking);
        looper.idleFor(Duration.ofMinutes(1));
        assertTrue(DisplayUtils.updateChecking);
        ended();
    }

    @Test
    public void serviceChecksAtTheScheduledTimeAndSchedulesTheNext() throws Exception {
        final UpdateServer same = serve("1.0", 100);
        chain = StartChain.run();
        // Loading the settings at start put the first check 5 minutes ahead
        final long wait = PrefsStore.nextCheckTime - SystemClock.elapsedRealtime();
        assertTrue(String.valueOf(wait), wait > 299000 && wait <= 300000);
        checkWhenDue();
        assertEquals(1, same.requests.size());
        // Up to date: the next check in 48 h
        assertEquals(SystemClock.elapsedRealtime() + 172800000L, PrefsStore.nextCheckTime);

        // A newer version: the download starts (and ends on the request method), next check in 1 h
        final UpdateServer newer = serve("2.0", 100);
        int shown = ShadowToast.shownToastCount();
        checkWhenDue();
        assertEquals(1, newer.requests.size());
        assertEquals(chain.main.getString(R.string.update_general_error, chain.main.getString(R.string.app_name)), toast(shown, 10000));
        assertEquals(SystemClock.elapsedRealtime() + 3600000L, PrefsStore.nextCheckTime);

        // An error: no toast in the background, only the next check in 360 h
        final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("spencommand.update.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        shown = ShadowToast.shownToastCount();
        checkWhenDue();
        assertEquals(shown, ShadowToast.shownToastCount());
        assertEquals(SystemClock.elapsedRealtime() + 1296000000L, PrefsStore.nextCheckTime);
    }

    @Test
    public void startDeletesALeftoverUpdateFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final File file = updateFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        chain = StartChain.run();
        assertFalse(file.exists());
    }
}
