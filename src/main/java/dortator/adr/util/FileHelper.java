/*
 * Static helpers turn the uri forms the app passes around into paths or streams: file:, content:,
 * the app's own localfile provider, android_asset and bare paths. They also move, copy, delete,
 * read and write files. getRealPath is the hub: the stream opener, checkFileExists and moveFile
 * all resolve through it. Content uris outside the app's provider are looked up in the media
 * store's DATA column.
 */
package dortator.adr.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import dortator.adr.app.AppWebViewClient;
import dortator.commons.io.IOStreamUtils;

/**
 * File helpers shared by the plugins: uri to path, streams, app directories.
 */
public class FileHelper {
	static final String ASSET_PREFIX = "file:///android_asset/";

	public static String stripFileProtocol(String uriString) {
		if (uriString.startsWith("file:")) {
			uriString = Uri.parse(uriString).getPath();
		}
		return uriString;
	}

	/**
	 * The file system path of a file:, content: (local file provider or media store) uri or a bare path.
	 */
	public static String getRealPath(String uriString, Context ctx) {
		if (uriString.startsWith("content://")) {
			String localPrefix = "content://localfile." + ctx.getPackageName() + "/";
			if (uriString.startsWith(localPrefix)) {
				return uriString.substring(localPrefix.length() - 1);
			}
			// The result is null when the query gives no cursor or no row.
			return getContentUriRealPath(Uri.parse(uriString), ctx);
		}
		return stripFileProtocol(uriString);
	}

	public static String getRealPath(Uri uri, Context ctx) {
		return getRealPath(uri.toString(), ctx);
	}

	public static String getContentUriRealPath(Uri uri, Context ctx) {
		String path = null;
		Cursor cursor = ctx.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		return path;
	}

	public static InputStream getInputStreamFromUriString(String uriString, Context ctx) throws IOException {
		if (uriString.startsWith("content://")) {
			return ctx.getContentResolver().openInputStream(Uri.parse(uriString));
		}
		if (uriString.startsWith(ASSET_PREFIX)) {
			return ctx.getAssets().open(Uri.parse(uriString).getPath().substring(15));
		}
		return new FileInputStream(getRealPath(uriString, ctx));
	}

	/**
	 * Opens an asset, file, content or network url.
	 */
	public static InputStream openURL(Context ctx, String url) throws IOException {
		// ftp: also goes through URL.openStream; every other scheme goes to the local resolver.
		if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
			return new URL(url).openStream();
		}
		return getInputStreamFromUriString(url, ctx);
	}

	public static void checkFileExists(String uriString, Context ctx, String message) {
		// Remote, content and asset uris are not checked and always pass.
		if (uriString.startsWith("http:") || uriString.startsWith("https:") || uriString.startsWith("content:")
				|| uriString.startsWith(ASSET_PREFIX)) {
			return;
		}
		if (!new File(getRealPath(uriString, ctx)).isFile()) {
			throw new IllegalArgumentException(message + ":" + uriString);
		}
	}

	public static String getMimeType(String uriString, Context ctx) {
		if (uriString.startsWith("content://")) {
			return ctx.getContentResolver().getType(Uri.parse(uriString));
		}
		return AppWebViewClient.getMimeType(uriString);
	}

	/**
	 * Deletes a file or a whole directory.
	 */
	public static boolean delete(File file) {
		// listFiles is null for a plain file, so only directories recurse. Children are deleted
		// first because a directory must be empty before it can be deleted. The return value
		// reflects only the top file.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		return file.delete();
	}

	/**
	 * Moves (or copies) a file or directory; returns the new file uri.
	 */
	public static String moveFile(Context ctx, String fullPath, String newPath, boolean copy) throws IOException {
		File src = new File(getRealPath(fullPath, ctx));
		File dst = new File(getRealPath(newPath, ctx));
		if (!src.exists()) {
			throw new FileNotFoundException(fullPath);
		}
		if (dst.getParentFile() != null) {
			dst.getParentFile().mkdirs();
		}
		// When copy is set, the rename is never tried. Otherwise a failed rename, for example
		// across file systems, falls back to copy-then-delete.
		if (copy || !src.renameTo(dst)) {
			copyFile(src, dst);
			if (!copy) {
				delete(src);
			}
		}
		return dst.toURI().toString();
	}

	static void copyFile(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			dst.mkdirs();
			// The recursion rebuilds nested directories under dst with the same names.
			for (File f : src.listFiles()) {
				copyFile(f, new File(dst, f.getName()));
			}
		} else {
			InputStream is = new FileInputStream(src);
			try {
				writeFile(dst, is);
			} finally {
				is.close();
			}
		}
	}

	public static void writeFile(File file, InputStream is) throws IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream os = new FileOutputStream(file);
		try {
			IOStreamUtils.copy(is, os);
		} finally {
			os.close();
		}
	}

	public static void writeFile(File file, String text, String encoding) throws IOException {
		// The text is encoded with the named charset; an unknown name throws
		// UnsupportedEncodingException.
		writeFile(file, new ByteArrayInputStream(text.getBytes(encoding)));
	}

	public static String readFileAsText(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			// The file is always decoded as UTF-8, whatever charset it was written with.
			return new String(IOStreamUtils.toByteArray(is), "UTF-8");
		} finally {
			is.close();
		}
	}

	public static File getTempDirectoryPath(Context ctx) {
		// getExternalCacheDir is null when external storage is unavailable, so the internal cache
		// is used instead.
		File cache = ctx.getExternalCacheDir();
		if (cache == null) {
			cache = ctx.getCacheDir();
		}
		cache.mkdirs();
		return cache;
	}

	public static File getFilesDirectoryPath(Context ctx) {
		return ctx.getFilesDir();
	}

	public static String getLogDirectoryPath(Context ctx) {
		return new File(ctx.getFilesDir(), "logs").getPath();
	}

	public static File getTempFile(Context ctx, String suffix) throws IOException {
		// The file is created empty on disk with a unique tmp-prefixed name; a null suffix gives
		// .tmp.
		return File.createTempFile("tmp", suffix, getTempDirectoryPath(ctx));
	}
}
