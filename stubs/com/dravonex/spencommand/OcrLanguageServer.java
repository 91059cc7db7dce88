// Stand-in for the OCR language server (its address is hidden in the code): answers the language
// list and serves each language as the zip the app extracts, built from Debian's tesseract data.
package com.dravonex.spencommand;

import com.googlecode.tesseract.android.ResBaseAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves, on a loopback port, the languages of a tessdata folder (code.traineddata, where the code
 * names a language) in the form the app reads: the list as JSON, each language as a zip of
 * code.&lt;extension the app scans for&gt;. The address goes to the app's setting spencommand.ocr.url.
 */
public final class OcrLanguageServer {

	/** The request targets (path and query) received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** "Name-code" to the language's zip. */
	public final Map<String, byte[]> zips = new LinkedHashMap<>();
	private final HttpServer server;

	private OcrLanguageServer(File tessdata) throws IOException {
		final File[] files = tessdata.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			final String name = file.getName();
			if (!name.endsWith(".traineddata")) continue;
			final String code = name.substring(0, name.indexOf('.'));
			for (String iso : Locale.getISOLanguages()) {
				final Locale locale = new Locale(iso);
				if (locale.getISO3Language().equals(code)) {
					zips.put(locale.getDisplayLanguage(Locale.ENGLISH) + "-" + code, zip(code, file));
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public static OcrLanguageServer start(File tessdata) throws IOException {
		return new OcrLanguageServer(tessdata);
	}

	/** The server's address, ending in '/'. */
	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private static byte[] zip(String code, File traineddata) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(code + "." + ResBaseAPI.V("=KtOs6qjWF")));
			zip.write(Files.readAllBytes(traineddata.toPath()));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	private void answer(HttpExchange exchange) throws IOException {
		final String query = exchange.getRequestURI().getRawQuery();
		final String target = exchange.getRequestURI().getRawPath() + (query != null ? "?" + query : "");
		requests.add(target);
		final String download = "/" + ResBaseAPI.V("IB0QHX(h8") + ResBaseAPI.V("4C9RDx?LQ");
		byte[] body = null;
		if (target.equals("/" + ResBaseAPI.V("DR0vVA;lhAd_"))) {
			// Each item: "Name-code", the separator, the zip's size
			final StringBuilder list = new StringBuilder();
			for (Map.Entry<String, byte[]> language : zips.entrySet()) {
				if (list.length() > 0) list.append(',');
				list.append(language.getKey()).append(ResBaseAPI.V("S1zG=Sc9P;")).append(language.getValue().length);
			}
			try {
				body = new JSONObject().put(ResBaseAPI.V("bMd#JmApt7="), false)
						.put(ResBaseAPI.V("wuHUS-65H("), ResBaseAPI.V("Osru_;R,d2u"))
						.put(ResBaseAPI.V("FX9Dxl8h!37"), list.toString())
						.toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		} else if (target.startsWith(download)) {
			body = zips.get(target.substring(download.length()));
			exchange.getResponseHeaders().set("Content-Type", "application/zip");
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
