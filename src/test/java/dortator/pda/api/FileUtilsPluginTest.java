/*
 * Robolectric tests for the fileUtils plugin. The first works on file: URIs under the app's files
 * directory: it creates entries, writes with and without an offset, and reads back, also through a
 * content: URI. It then moves, lists and removes entries and reads a missing file. The second
 * downloads from a LocalServer that sends slowly, cancels midway, resumes from the partial .tmp
 * file with a range request, and asks for a path the server lacks. map builds option objects from
 * alternating keys and values.
 */
package dortator.pda.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dortator.pda.app.AppHarness;

/** Job 10: the page's fileUtils plugin. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsPluginTest {
	/**
	 * Pairs kv[0] with kv[1], kv[2] with kv[3] and so on. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
	 */
	static JSONObject map(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	@Test
	public void entriesWriteReadMoveRemove() throws Exception {
		AppHarness app = new AppHarness();
		String root = "file://" + app.activity.getFilesDir().getAbsolutePath();
		assertTrue(app.exec("fileUtils", "getDirectory", root, "docs", map("create", true)).contains("isDirectory:true"));
		assertTrue(app.exec("fileUtils", "getFile", root, "docs/a.txt", map("create", true)).contains("isFile:true"));
		String f = root + "/docs/a.txt";
		// write answers the number of bytes written: 11 for "hello world".
		assertEquals("11", app.exec("fileUtils", "write", f, "hello world", 0, false));
		// an offset cuts the file there and appends
		assertEquals("5", app.exec("fileUtils", "write", f, "there", 6, false));
		// Writing "there" at offset 6 over "hello world" leaves "hello there", which reads back
		// whole from offset 0 with -1 as the length.
		assertEquals("\"hello there\"", app.exec("fileUtils", "readFileAs", f, 0, -1, null, 1));
		// the same file through LocalFileContentProvider
		String content = "content://localfile." + app.activity.getPackageName() + f.substring("file://".length());
		// The content URI joins the authority localfile.<package> with the absolute path. Read
		// from offset 6 it gives "there".
		assertEquals("\"there\"", app.exec("fileUtils", "readFileAs", content, 6, -1, null, 1));
		assertTrue(app.exec("fileUtils", "listEntries", root + "/docs").contains("name:\"a.txt\""));

		// The move creates the moved directory and answers the new file's URI.
		assertTrue(app.exec("fileUtils", "moveFile", f, root + "/moved/b.txt", false).endsWith("/moved/b.txt\""));
		assertFalse(app.exec("fileUtils", "listEntries", root + "/docs").contains("a.txt"));
		assertEquals("\"hello there\"", app.exec("fileUtils", "readFileAs", root + "/moved/b.txt", 0, -1, "UTF-8", 1));
		app.exec("fileUtils", "remove", root + "/moved");
		assertFalse(new File(app.activity.getFilesDir(), "moved").exists());
		assertEquals("true", app.exec("fileUtils", "deleteFile", root + "/docs"));

		// Reading a file that does not exist answers a script Error naming it.
		String missing = app.exec("fileUtils", "readFileAs", root + "/missing.txt", 0, 5, null, 1);
		assertTrue(missing, missing.startsWith("new Error(") && missing.contains("missing.txt"));
	}

	@Test
	public void downloadWithProgressCancelResumeAnd404() throws Exception {
		LocalServer server = new LocalServer();
		try {
			// 64 KB where byte i holds i*7 cut to a byte, so a misplaced range shows up as wrong
			// bytes; for example byte 37 holds 259 & 0xFF = 3.
			byte[] data = new byte[64 * 1024];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (i * 7);
			}
			server.files.put("/big.bin", data);
			// A 30 ms pause between chunks keeps the download running long enough to be cancelled
			// after the first progress report.
			server.chunkDelayMs = 30;
			AppHarness app = new AppHarness();
			File dest = new File(app.activity.getFilesDir(), "dl/big.bin");

			app.exec("fileUtils", "download", dest.getPath(), server.url("/big.bin"), map("progress", true));
			String id = app.lastCallbackId("fileUtils", "download");
			AppHarness.awaitCallback(5000, id, "\"progress\"", "progSize");
			// cancelDownload takes the part of the callback id after '#'. The cancelled download
			// answers error with code 1 and leaves only a partial .tmp file, not the destination.
			app.exec("fileUtils", "cancelDownload", id.substring(id.indexOf('#') + 1));
			AppHarness.awaitCallback(5000, id, "\"error\"", ",1)");
			long partial = new File(dest.getPath() + ".tmp").length();
			assertTrue(partial > 0 && partial < data.length);
			assertFalse(dest.exists());

			// a new download goes on from the partial file
			server.chunkDelayMs = 0;
			// Progress given as 1 rather than true. The second request the server saw must ask for
			// bytes from the partial length on, and the finished file must equal the data.
			app.exec("fileUtils", "download", dest.getPath(), server.url("/big.bin"), map("progress", 1));
			String id2 = app.lastCallbackId("fileUtils", "download");
			AppHarness.awaitCallback(5000, id2, "\"success\"", dest.getName());
			assertTrue(server.requests.get(1).startsWith("GET /big.bin bytes=" + partial + "-"));
			assertArrayEquals(data, LocalServer.readAll(new FileInputStream(dest)));

			// A path the server does not have answers error carrying the 404 status.
			app.exec("fileUtils", "download", dest.getPath() + "2", server.url("/none.bin"));
			AppHarness.awaitCallback(5000, app.lastCallbackId("fileUtils", "download"), "\"error\"", "404");
		} finally {
			server.stop();
		}
	}
}
