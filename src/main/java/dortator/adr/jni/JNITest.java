/*
 * Declares native test calls, including one that renders to a Surface.
 */
package dortator.adr.jni;

import android.view.Surface;

public class JNITest {

	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("ffmpeg-jni");
	}

	public static native String test();

	public static native void testSurfaceRender(Surface surface);

}
