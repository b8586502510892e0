/*
 * Calls a native main with an argument array, after loading three native libraries when the class
 * initializes. The Context overloads build the absolute path of libffmpeg-jni.so in the app's
 * native library directory and pass it with the args to the native entry. The String overload
 * trims the text and splits it on whitespace. The test methods send a fixed command through this
 * path or through FFMpegJNI.
 */
package dortator.adr.jni;

import android.content.Context;

import java.io.File;

@Deprecated
public class FFMpegInvoke {
	static {
		// The libraries load in this order. If any load fails, Java throws UnsatisfiedLinkError
		// and the class cannot initialize.
		System.loadLibrary("ffmpeg-invoke");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("ffmpeg-jni");
	}

	public static int main(Context ctx, String[] args) {
		String libpath = new File(ctx.getApplicationInfo().nativeLibraryDir,
				"libffmpeg-jni.so").getAbsolutePath();
		return main(libpath, args);
	}

	public static int main(Context ctx, String args) {
		if (args != null)
			args = args.trim();
		// Splitting on runs of whitespace does not keep quoted arguments together. Trimming first
		// avoids an empty leading token, and null or blank text gives an empty array.
		return main(ctx, (args == null || args.length() == 0) ? (new String[0])
				: args.split("\\s+"));
	}

	private static native int main(String libPath, String[] args);

	public static Object test(Context ctx) {
		return test1(ctx);
	}

	public static Object test1(Context ctx) {
		String args = "-y -i /mnt/sdcard/temp/3.3gp -vf transpose=1 -r 30000/1001 -b 200k -bt 240k -vcodec mpeg4 -acodec aac -ac 2 -ar 48000 -ab 192k -strict experimental /mnt/sdcard/temp/3-out.mp4";
		return main(ctx, args);
	}

	public static Object test2() {
		int v = FFMpegJNI
				.ffmpegMain("-y -i /mnt/sdcard/temp/3.3gp -vf transpose=1 -r 30000/1001 -b 200k -bt 240k -vcodec mpeg4 -acodec aac -ac 2 -ar 48000 -ab 192k -strict experimental /mnt/sdcard/temp/3-out.mp4");
		return "返回值=" + v;
	}

}
