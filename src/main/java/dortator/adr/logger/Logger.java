/*
 * Offers two kinds of logging. Static tag-based methods forward to android.util.Log when the
 * global level threshold allows it. Each instance appends to its own file under a directory that
 * init sets once. A message of level X prints only when level >= X, so LVOFF blocks everything and
 * LVALL passes everything. An instance's file is fixed when it is built, so instances built before
 * init write nothing.
 */
package dortator.adr.logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import dortator.adr.util.FileHelper;

@SuppressLint("SimpleDateFormat")
public class Logger {

	static String logDir;
	public static final int LVOFF = 0;
	public static final int LVERROR = 3;
	public static final int LVWARN = 4;
	public static final int LVINFO = 6;
	public static final int LVDEBUG = 7;
	public static final int LVVERVOSE = 8;
	public static final int LVALL = 9;
	/**
	 * The default of LVINFO passes i, w and e and drops d and v.
	 */
	public static int level = LVINFO;

	/**
	 * Only the first call sets the directory. Later calls with another Context leave it unchanged.
	 */
	public static void init(Context ctx) {
		if (logDir == null)
			Logger.logDir = FileHelper.getLogDirectoryPath(ctx);
	}

	final File logFile;

	public Logger(String id) {
		super();
		// A Logger built before init has a null file. The name is "<id>-yyyyMMdd-HHmmss".
		logFile = (logDir == null) ? (null) : new File(logDir, id + "-"
				+ getTodayString());
	}

	/**
	 * A new formatter is made on each call. Since the name has second precision, two instances
	 * with the same id built within the same second get the same file and append to it.
	 */
	private static String getTodayString() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
		return df.format(new Date());
	}

	private static final SimpleDateFormat TIMESTAMP_FMT = new SimpleDateFormat(
			"[HH:mm:ss] ");

	public static void log(String tag, String message) {
		if (logDir == null)
			return;
	}

	/**
	 * Each call opens the file in append mode, writes one UTF-8 line such as "[14:03:09] message",
	 * and closes it. A null file makes the call do nothing.
	 */
	public static void log(File logFile, String message) {
		if (logFile == null)
			return;
		try {
			PrintStream out = new PrintStream(new FileOutputStream(logFile,
					true), false, "UTF-8");
			try {
				out.println(TIMESTAMP_FMT.format(new Date()) + message);
				out.flush();
			} finally {
				out.close();
			}
		} catch (Throwable ex) {
			// A write failure goes to the error log with the message and exception, so it shows
			// only if level allows errors.
			Logger.e("Logger", message, ex);
		}
	}

	public void println(String message) {
		Logger.log(logFile, message);
	}

	/**
	 * Each write closes its own stream, so nothing stays open here to release.
	 */
	public void close() {

	}

	public static void i(String tag, Object info) {
		// A null info is skipped, and toString runs only after the level check passes. The other
		// tag methods follow the same rule.
		if (info != null && level >= LVINFO)
			Log.i(tag, info.toString());
	}

	public static void d(String tag, Object info) {
		if (info != null && level >= LVDEBUG)
			Log.d(tag, info.toString());
	}

	public static void v(String tag, Object info) {
		if (info != null && level >= LVVERVOSE) {
			Log.v(tag, info.toString());
		}
	}

	public static void e(String tag, Object info) {
		if (info != null && level >= LVERROR)
			Log.e(tag, info.toString());
	}

	public static void e(String tag, Object info, Throwable ex) {
		if (info != null && level >= LVERROR)
			Log.e(tag, info.toString(), ex);
	}

	public static void w(String tag, Object info) {
		if (info != null && level >= LVWARN)
			Log.w(tag, info.toString());
	}

	public static void w(String tag, Object info, Throwable ex) {
		if (info != null && level >= LVWARN)
			Log.w(tag, info.toString(), ex);
	}

	public static void info(String tag, String format, Object... args) {
		// The format methods skip a null format. A format that doesn't match its args throws from
		// String.format.
		if (format != null && level >= LVINFO)
			Log.i(tag, String.format(format, args));
	}

	public static void debug(String tag, String format, Object... args) {
		if (format != null && level >= LVDEBUG)
			Log.d(tag, String.format(format, args));
	}

	public static void verbose(String tag, String format, Object... args) {
		if (format != null && level >= LVVERVOSE)
			Log.v(tag, String.format(format, args));
	}

	public static void error(String tag, String format, Object... args) {
		if (format != null && level >= LVERROR)
			Log.e(tag, String.format(format, args));
	}

	public static void error(String tag, Throwable ex, String format,
			Object... args) {
		if (format != null && level >= LVERROR)
			Log.e(tag, String.format(format, args), ex);
	}

	public static void warn(String tag, Throwable ex, String format,
			Object... args) {
		if (format != null && level >= LVWARN)
			Log.w(tag, String.format(format, args), ex);
	}

	public static void warn(String tag, String format, Object... args) {
		if (format != null && level >= LVWARN)
			Log.w(tag, String.format(format, args));
	}
}
