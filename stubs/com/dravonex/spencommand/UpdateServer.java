// Stand-in for the update server (its address is hidden in the code): answers the update check and
// serves the update file.
package com.dravonex.spencommand;

import com.googlecode.tesseract.android.ResBaseAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Serves, on a loopback port, one update file of a given version. A check (a path ending in the
 * version the app sends) is answered in the JSON checkForUpdate reads: the failed flag (the file is
 * missing), the file's address in Base64 (with the marker the app looks for; empty when the app's
 * version is not older) and its size. The file itself is served at /&lt;file name&gt;. The address
 * goes to the app's setting spencommand.update.url.
 */
public final class UpdateServer {

    /** The request paths received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File file;
    private final String version;
    private final HttpServer server;

    private UpdateServer(File file, String version) throws IOException {
        this.file = file;
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public static UpdateServer start(File file, String version) throws IOException {
        return new UpdateServer(file, version);
    }

    /** The server's address, ending in '/'. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Compares dotted version names number by number. */
    private static boolean older(String asked, String served) {
        final String[] a = asked.split("\\.");
        final String[] s = served.split("\\.");
        for (int i = 0; i < Math.max(a.length, s.length); i++) {
            final int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            final int y = i < s.length ? Integer.parseInt(s[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private void answer(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getRawPath();
        requests.add(path);
        final String prefix = "/" + ResBaseAPI.V("A3e_SQy2");
        byte[] body;
        if (path.equals("/" + file.getName()) && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        } else if (path.startsWith(prefix)) {
            String address = "";
            try {
                if (older(path.substring(prefix.length()), version)) {
                    // The marker the app requires stands in the address's fragment
                    address = url() + file.getName() + "#" + ResBaseAPI.V("3X%#Ew2XlX");
                }
                body = new JSONObject().put(ResBaseAPI.V("VfzJuz5enwF"), !file.isFile())
                        .put(ResBaseAPI.V("J*hTB0nw6"), Base64.getEncoder().encodeToString(address.getBytes(StandardCharsets.UTF_8)))
                        .put(ResBaseAPI.V("Uu,OB"), file.length())
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | NumberFormatException e) {
                body = null;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
