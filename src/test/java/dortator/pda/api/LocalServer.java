/*
 * Runs a loopback HTTP server on a port the system picks, and routes every path through one
 * handler. Tests fill files and encodings before they send requests, then read requests
 * afterwards. The handler runs on pool threads while the test thread reads and writes these
 * collections, so all of them are concurrent or synchronized. Call url only after the constructor
 * has started the server, and call stop when the test is done.
 */
package dortator.pda.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Loopback HTTP server for the plugin tests: serves the bodies in files (from a Range start, in
 * 1 KB pieces, chunkDelayMs apart) with their Content-Encoding from encodings, echoes the request
 * body at /echo, answers 404 otherwise, and keeps each request as "METHOD uri Range\nbody".
 */
public class LocalServer implements HttpHandler {
	final HttpServer server;
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public final Map<String, String> encodings = new ConcurrentHashMap<String, String>();
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public volatile int chunkDelayMs;

	public LocalServer() throws IOException {
		// Port 0 asks the system for any free port, and url reads the chosen port back. A backlog
		// of 0 leaves the queue length at the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		// A cached pool gives each exchange its own thread, so a slow download paced by
		// chunkDelayMs does not hold up a second request made at the same time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			String range = ex.getRequestHeaders().getFirst("Range");
			// The request is recorded before the path lookup, so requests that end in 404 are kept
			// too. A missing Range header is recorded as the text "null".
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + range + "\n" + new String(body, "UTF-8"));
			// Only the path is matched, so "/echo?q=v" still echoes the body, and the query string
			// survives only in the recorded URI.
			byte[] data = "/echo".equals(ex.getRequestURI().getPath()) ? body : files.get(ex.getRequestURI().getPath());
			if (data == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			// Every non-digit is stripped from the header, so "bytes=2048-" gives a start of 2048.
			// A 3000-byte file then answers 206 with 952 bytes.
			int start = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			String encoding = encodings.get(ex.getRequestURI().getPath());
			if (encoding != null) {
				ex.getResponseHeaders().set("Content-Encoding", encoding);
			}
			// A length of 0 makes HttpServer send a chunked body. That happens for an empty file
			// or when the start equals the file's length.
			ex.sendResponseHeaders(start > 0 ? 206 : 200, data.length - start);
			OutputStream os = ex.getResponseBody();
			// Each piece is flushed before the sleep, so the client sees data arrive in steps.
			// From offset 0, a 3000-byte file goes out as 1024, 1024 and 952 bytes.
			for (int i = start; i < data.length; i += 1024) {
				os.write(data, i, Math.min(1024, data.length - i));
				os.flush();
				Thread.sleep(chunkDelayMs);
			}
		} catch (Exception e) {
			// the client went away (a cancelled download)
		} finally {
			// The exchange is closed on every path, including 404 and a client that dropped the
			// connection, so no connection is left open.
			ex.close();
		}
	}

	/**
	 * Copies the stream into memory in 8 KB reads until read reports the end. The caller still
	 * owns the stream and must close it.
	 */
	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0;) {
			os.write(buf, 0, n);
		}
		return os.toByteArray();
	}
}
