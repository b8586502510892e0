/*
 * Exercises the media plugin and AudioPlayer through AppHarness. Robolectric shadows stand in for
 * MediaPlayer, MediaMetadataRetriever, started activities and the speech recognizer. The shadow
 * players answer only for data sources registered with addMediaInfo, so each test registers a path
 * or URL before playing it. The file helper writes small placeholder files that these shadows look
 * up by path. The phone helper broadcasts call-state changes. playersAsOnDevice changes how every
 * player created after it behaves, so tests call it right after building the harness. One test
 * checks AudioDataBuffer alone, on a plain thread.
 */
package dortator.pda.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import dortator.adr.media.AudioDataBuffer;
import dortator.pda.app.AppHarness;
import dortator.pda.media.AudioPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginTest {

	/**
	 * The contents do not matter, since the shadows answer from the info registered for the path.
	 * The file only has to exist and be non-empty.
	 */
	static File file(File dir, String name) throws Exception {
		File f = new File(dir, name);
		FileOutputStream os = new FileOutputStream(f);
		os.write(new byte[] { 1, 2, 3 });
		os.close();
		return f;
	}

	static void phone(AppHarness app, String state) {
		app.activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		// Idling runs the plugin's receiver before the caller checks for the pause or resume it
		// causes.
		AppHarness.idle();
	}

	/** Job 15: play a local file with state and progress events, pause/resume around a call, seek, stop, release. */
	@Test
	public void playAudio() throws Exception {
		AppHarness app = new AppHarness();
		String path = file(app.activity.getCacheDir(), "a.mp3").getAbsolutePath();
		// Registers a 60000 ms duration with no preparation delay, so playback reaches running at
		// once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));

		String json = app.exec("media", "playAudio", path);
		// the player's id is its callback id
		String id = app.lastCallbackId("media", "playAudio"), cb = id;
		// playAudio answers with the JSON-quoted id, the same id the page later passes to the
		// other audio calls.
		assertEquals("\"" + id + "\"", json);
		AppHarness.awaitCallback(2000, cb, "state", "running");
		AppHarness.awaitCallback(2000, cb, "progress", "totalTime", "60000");
		assertEquals("60000", app.exec("media", "getAudioDuration", id));

		phone(app, TelephonyManager.EXTRA_STATE_RINGING);
		AppHarness.awaitCallback(2000, cb, "state", "paused");
		// Only callbacks after this point are searched, so the earlier running state cannot
		// satisfy the resume check.
		int before = AppHarness.callbacks().size();
		phone(app, TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(AppHarness.callbacks().subList(before, AppHarness.callbacks().size()).toString().contains("running"));

		// Pausing first keeps the position from moving between the seek and the read.
		app.exec("media", "pauseAudio", id);
		app.exec("media", "seekAudio", id, 30000);
		assertEquals("30000", app.exec("media", "getAudioCurrentPosition", id));
		// a position the page computed with a fraction
		app.exec("media", "seekAudio", id, 45000.5);
		assertEquals("45000", app.exec("media", "getAudioCurrentPosition", id));
		app.exec("media", "stopAudio", id);
		AppHarness.awaitCallback(2000, cb, "state", "stopped");
		assertEquals("true", app.exec("media", "releaseAudio", id));
		// Once released, the id no longer names a player, and the position query answers -1.
		assertEquals("-1", app.exec("media", "getAudioCurrentPosition", id));

		// a decode error while playing reaches the page as that player's error callback
		String broken = file(app.activity.getCacheDir(), "b.mp3").getAbsolutePath();
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// The error is scheduled 1000 ms into playback, with MEDIA_ERROR_MALFORMED as the extra
		// code.
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
		app.exec("media", "playAudio", broken);
		cb = app.lastCallbackId("media", "playAudio");
		AppHarness.awaitCallback(2000, cb, "state", "running");
		// Advancing the main looper's clock by 2 s carries playback past the 1000 ms offset, so
		// the scheduled error fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The extra code is the callback's last argument, which is why the text ends in that
		// number followed by ")".
		AppHarness.awaitCallback(2000, cb, "\"error\"", MediaPlayer.MEDIA_ERROR_MALFORMED + ")");
	}

	/** A reader waiting on an empty audio buffer ends when its thread is interrupted at shutdown. */
	@Test
	public void audioBufferReaderEndsOnInterrupt() throws Exception {
		final AudioDataBuffer buffer = new AudioDataBuffer();
		// nextAudioSamples blocks because nothing was ever written to the buffer.
		Thread reader = new Thread() {
			@Override
			public void run() {
				buffer.nextAudioSamples();
			}
		};
		// As a daemon, a reader that never ends cannot keep the JVM alive after the test fails.
		reader.setDaemon(true);
		reader.start();
		// The 100 ms pause lets the reader reach its wait before the interrupt arrives.
		Thread.sleep(100);
		reader.interrupt();
		// The join is bounded at 2 s, so a reader that ignores the interrupt fails the next
		// assertion instead of hanging the test.
		reader.join(2000);
		assertFalse(reader.isAlive());
	}

	/** Job 16: media duration, video thumbnail, system recorder, video player, single picture viewer, speech recognition. */
	@Test
	public void otherMedia() throws Exception {
		AppHarness app = new AppHarness();
		String video = file(app.activity.getCacheDir(), "v.mp4").getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		// Frame times are in microseconds, so 2500000 is 2.5 s, the midpoint of the 5000 ms
		// duration.
		ShadowMediaMetadataRetriever.addFrame(video, 2500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		assertEquals("5000", app.exec("media", "getMediaFileDuration", video));
		// The thumbnail is written beside the video under the path plus ".thumbnail.jpg", and that
		// path is the answer.
		assertEquals("\"" + video + ".thumbnail.jpg\"", app.exec("media", "createVideoThumbnail", video));
		assertTrue(new File(video + ".thumbnail.jpg").length() > 0);

		ShadowActivity sa = shadowOf(app.activity);
		app.exec("media", "recordAudio");
		ShadowActivity.IntentForResult rec = sa.getNextStartedActivityForResult();
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, rec.intent.getAction());
		// Feeding the recorder's result back to the activity is what lets the plugin answer the
		// page with the content URI.
		sa.receiveResult(rec.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
		AppHarness.awaitCallback(1000, app.lastCallbackId("media", "recordAudio"), "success", "audio/media/7");
		// Clearing the queue makes the next getNextStartedActivity return playVideo's intent, not
		// the recorder's.
		sa.clearNextStartedActivities();

		// The URL is built from the package name and the absolute path. The assertions then expect
		// a view intent whose data path is the file path itself.
		app.exec("media", "playVideo", "content://localfile." + app.activity.getPackageName() + video);
		Intent play = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(video, play.getData().getPath());

		String pic = file(app.activity.getCacheDir(), "p.jpg").getAbsolutePath();
		app.exec("media", "viewPicture", pic);
		Intent view = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(Uri.fromFile(new File(pic)), view.getData());

		// no recognition service: an error answer; then one is installed and the text comes back
		app.exec("media", "speechRecognize", "appid", false);
		AppHarness.awaitCallback(1000, app.lastCallbackId("media", "speechRecognize"), "error");
		ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
		// Registering a service with the RecognitionService interface filter is what makes a
		// recognizer available for the second attempt.
		shadowOf(app.activity.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		app.exec("media", "speechRecognize", "appid", false);
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("你好")));
		// The results go to the most recently created recognizer, which is the one the second call
		// made.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		AppHarness.awaitCallback(1000, app.lastCallbackId("media", "speechRecognize"), "success", "你好");
	}

	/** Robolectric's players then answer a call in a wrong state as a device's do: with an error, or an exception once released. */
	static void playersAsOnDevice() {
		// The create listener is static, so every player created from here on emulates device
		// behaviour, not just one player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
	}

	/** Job 15: a stream sought while it still loads plays from there; a player an error stopped answers as stopped. */
	@Test
	public void seekWhileStreamLoadsAndCallsAfterError() throws Exception {
		AppHarness app = new AppHarness();
		playersAsOnDevice();
		String url = "http://example.com/a.mp3";
		// A 1000 ms preparation delay means the seek that follows arrives while the stream is
		// still preparing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 1000));
		app.exec("media", "playAudio", url);
		String id = app.lastCallbackId("media", "playAudio");
		app.exec("media", "seekAudio", id, 30000);
		// Two seconds of looper time finishes the preparation, and playback should then start from
		// the position sought.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppHarness.awaitCallback(2000, id, "state", "running");
		assertTrue(Integer.parseInt(app.exec("media", "getAudioCurrentPosition", id)) >= 30000);

		String broken = file(app.activity.getCacheDir(), "b.mp3").getAbsolutePath();
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
		app.exec("media", "playAudio", broken);
		String cb = app.lastCallbackId("media", "playAudio");
		AppHarness.awaitCallback(2000, cb, "state", "running");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppHarness.awaitCallback(2000, cb, "\"error\"", MediaPlayer.MEDIA_ERROR_MALFORMED + ")");
		// a seek then loads the file again instead of calling the released player, which answers -38
		app.exec("media", "seekAudio", cb, 0);
		assertFalse(AppHarness.callbacks().toString().contains("-38"));
		assertEquals("true", app.exec("media", "releaseAudio", cb));
	}

	/** AudioPlayer's own recorder: no playing meanwhile, the recording kept where it is if it cannot be moved, then played. */
	@Test
	public void recordThenPlay() throws Exception {
		AppHarness app = new AppHarness();
		playersAsOnDevice();
		// A Vector is used because the handler may run on any thread that throws.
		List<Throwable> crashes = new Vector<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from background threads are collected rather than lost. The finally
		// block restores the previous handler for later tests.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			AudioPlayer rec = new AudioPlayer((MediaPlugin) app.webView.getPluginManager().getAppPlugin("media"), "r", null, "media.r#1");
			// The target directory does not exist, so the recording cannot end up there.
			rec.startRecording(new File(app.activity.getCacheDir(), "missing/r.3gp").getPath());
			AppHarness.awaitCallback(1000, "media.r#1", "running");
			String song = file(app.activity.getCacheDir(), "s.mp3").getAbsolutePath();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(9000, 0));
			// A play request during recording is refused, and the state stays at the recording's
			// MEDIA_RUNNING.
			rec.startPlaying(song);
			assertEquals(AudioPlayer.STATE.MEDIA_RUNNING.ordinal(), rec.getState());

			// what the recorder wrote
			Files.write(new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? app.activity.getExternalCacheDir()
					: app.activity.getCacheDir(), "tmprecording.3gp").toPath(), new byte[] { 1, 2, 3 });
			String recording = rec.stopRecording();
			// stopRecording returns where the recording actually ended up, and that file must
			// exist.
			assertTrue(new File(recording).isFile());
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(5000, 0));
			rec.startPlaying(recording);
			// Progress reporting the registered 5000 ms duration shows the recording was played.
			AppHarness.awaitCallback(2000, "media.r#1", "progress", "5000");
			rec.destroy();
			// No thread may have thrown, including during destroy.
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
