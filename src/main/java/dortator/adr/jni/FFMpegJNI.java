/*
 * Declares native ffmpeg calls backed by two libraries loaded at class initialization. A String
 * overload of ffmpegMain trims the text and splits it on whitespace runs before calling the native
 * method.
 */
package dortator.adr.jni;

public class FFMpegJNI {

	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("ffmpeg-jni");
	}

	/**
	 * 注册FFMpeg
	 */
	public static native int ffmpegRegister();

	/**
	 * 执行FFMpeg
	 */
	public static native int ffmpegMain(String[] args);

	/**
	 * 获取版本
	 */
	public static native String ffmpegVersion();

	public static int ffmpegMain(String args) {
		if (args != null)
			args = args.trim();
		return ffmpegMain((args == null || args.length() == 0) ? (new String[0])
				: args.split("\\s+"));
	}

	public static native int ffmpegTest(String[] args);

}
