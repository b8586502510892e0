/*
 * Robolectric tests for the picture list, gallery, multiple-pick and video screens. Each test
 * builds the activity from the intent that the media plugin or the test sends. It drives the
 * activity through its views, touch events and the main looper, then checks what the activity
 * shows, starts or returns. Content providers registered under the "media" authority answer the
 * picker's media-store queries with fixed rows.
 */
package dortator.adr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.MediaController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import dortator.adr.media.IMediaPlayer;
import dortator.adr.media.MediaDataSource;
import dortator.adr.media.MediaPlayerAdapter;
import dortator.adr.media.impl.AdrMediaPlayer;
import dortator.adr.view.CheckableRelativeLayout;
import dortator.adr.view.TouchImageView;
import dortator.pda.app.AppHarness;
import dortator.pda.app.QueryProvider;

/** Job 17: the picture and video screens, opened by the intents the media plugin sends. */
@RunWith(RobolectricTestRunner.class)
public class PictureScreensTest {

	/** Two pictures on disk, as the page names them. */
	public static JSONArray pictures(File dir) throws Exception {
		// Writes p0.png at 64x48 and p1.png at 32x48, since the width is 64 / (i + 1). The array
		// holds their absolute paths in that order.
		JSONArray a = new JSONArray();
		for (int i = 0; i < 2; i++) {
			File f = new File(dir, "p" + i + ".png");
			FileOutputStream os = new FileOutputStream(f);
			Bitmap.createBitmap(64 / (i + 1), 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			a.put(f.getAbsolutePath());
		}
		return a;
	}

	/**
	 * Sends a horizontal drag at mid-height: one DOWN at fromX, ten MOVEs that each go a tenth of
	 * the way, then UP at toX 110 ms after the start. For example, with fromX 900 and toX 100 the
	 * moves land at 820, 740 and so on down to 100.
	 */
	static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void listAndGallery() throws Exception {
		AppHarness app = new AppHarness();
		JSONArray pics = pictures(app.activity.getCacheDir());

		// With no options, viewPicture opens the list screen.
		app.exec("media", "viewPicture", (Object) pics);
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(PictureListActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its grid adapter is
		// filled.
		PictureListActivity list = Robolectric.buildActivity(PictureListActivity.class, intent).setup().get();
		assertEquals(2, list.gridView.getAdapter().getCount());
		// a cell recycled for the second picture is not handed out again for the first
		Adapter cells = list.gridView.getAdapter();
		View first = cells.getView(0, null, list.gridView);
		// Reusing first as the convertView binds it to picture 1, so the next call with no
		// convertView has to build a new cell.
		cells.getView(1, first, list.gridView);
		assertNotSame(first, cells.getView(0, null, list.gridView));
		// Clicking position 1 opens the gallery on the second picture, passing its index as
		// SelectedIdx.
		list.gridView.performItemClick(null, 1, 1);
		Intent toGallery = shadowOf(list).getNextStartedActivity();
		assertEquals(PictureGalleryActivity.class.getName(), toGallery.getComponent().getClassName());
		assertEquals(1, toGallery.getIntExtra("SelectedIdx", 0));

		// ViewMode 1 skips the list and opens the gallery directly.
		app.exec("media", "viewPicture", pics, new JSONObject().put("ViewMode", 1));
		intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(PictureGalleryActivity.class.getName(), intent.getComponent().getClassName());
		PictureGalleryActivity gallery = Robolectric.buildActivity(PictureGalleryActivity.class, intent).setup().get();
		AppHarness.idle();
		assertEquals("1/2", gallery.pageIndView.getText().toString());
		// mCurrentView is the page that BasePagerAdapter.setPrimaryItem stores. A drawable on it
		// means that page's bitmap was set.
		TouchImageView page = gallery.mViewPager.mCurrentView;
		assertNotNull(page.getDrawable());
		// The page lets the pager take horizontal drags, which the swipe below relies on.
		assertEquals(true, page.pagerCanScroll());
		int w = gallery.mViewPager.getWidth();
		// Dragging from 90% to 10% of the width, right to left, should move to the next page.
		swipe(gallery.mViewPager, w * 0.9f, w * 0.1f);
		AppHarness.idle();
		assertEquals(1, gallery.mViewPager.getCurrentItem());
		assertEquals("2/2", gallery.pageIndView.getText().toString());
		// the bar hides after 3 s; a tap on the picture brings it back
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		assertEquals(View.GONE, gallery.topLayout.getVisibility());
		// The click reaches the listener that newPage put on the page from onImageClickListener.
		gallery.mViewPager.mCurrentView.performClick();
		assertEquals(View.VISIBLE, gallery.topLayout.getVisibility());
	}

	/** A media-store provider holding two pictures. */
	public static class Media extends QueryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query gets these two rows, whatever it asks. Both paths share one folder,
			// which matches the single folder the test expects, and the two rows differ in
			// orientation, 0 and 90.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "orientation" });
			c.addRow(new Object[] { 11, "/sdcard/DCIM/Camera/a.jpg", 0 });
			c.addRow(new Object[] { 12, "/sdcard/DCIM/Camera/b.jpg", 90 });
			return c;
		}
	}

	@Test
	public void multiplePick() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		MultiplePicturePickActivity pick = Robolectric.buildActivity(MultiplePicturePickActivity.class).setup().get();
		assertEquals(1, pick.folderList.getAdapter().getCount());
		// Opening the only folder shows its pictures in the grid.
		pick.folderList.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, pick.gridView.getVisibility());
		for (int i = 0; i < 2; i++) {
			// Each cell is built fresh with no convertView. Clicking it must check it and show its
			// selection icon.
			CheckableRelativeLayout cell = (CheckableRelativeLayout) pick.gridView.getAdapter().getView(i, null, pick.gridView);
			pick.gridView.performItemClick(cell, i, i);
			assertEquals(View.VISIBLE, cell.selectedIcon.getVisibility());
		}
		// Each checked picture adds one view to the selected strip.
		assertEquals(2, pick.selectedViewLayout.getChildCount());
		pick.finishBtn.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		// The result holds media-store image uris built from each row's _id, in the order picked:
		// 11, then 12.
		String[] uris = shadowOf(pick).getResultIntent().getStringArrayExtra("SELECTED_URIS");
		assertEquals("content://media/external/images/media/11", uris[0]);
		assertEquals("content://media/external/images/media/12", uris[1]);
	}

	/** A media store whose video table has no orientation column; it notes thumbnail requests and its cursor. */
	public static class Videos extends QueryProvider {
		/**
		 * Every uri asked for through openTypedAssetFile, in order.
		 */
		final List<String> thumbnails = new ArrayList<String>();
		/**
		 * The last cursor handed out, kept so the test can check that the activity closed it.
		 */
		MatrixCursor cursor;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The table has no orientation column, so the picker must read video rows without it.
			cursor = new MatrixCursor(new String[] { "_id", "_data" });
			cursor.addRow(new Object[] { 21, "/sdcard/DCIM/Camera/c.mp4" });
			return cursor;
		}

		@Override
		public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
			thumbnails.add(uri.toString());
			// Throwing means no thumbnail can be had; the test checks only which uri was asked
			// for.
			throw new FileNotFoundException();
		}
	}

	@Test
	public void multiplePickVideos() throws Exception {
		Videos videos = Robolectric.setupContentProvider(Videos.class, "media");
		// With MediaType "video" the picker lists videos.
		MultiplePicturePickActivity pick = Robolectric.buildActivity(MultiplePicturePickActivity.class, new Intent().putExtra("MediaType", "video")).setup().get();
		// The picker must have closed its query cursor by the time setup returns.
		assertTrue(videos.cursor.isClosed());
		assertEquals(1, pick.folderList.getAdapter().getCount());
		// Building the folder row and then a grid cell is what leads to the thumbnail requests
		// checked below.
		pick.folderList.getAdapter().getView(0, null, pick.folderList);
		pick.folderList.performItemClick(null, 0, 0);
		pick.gridView.getAdapter().getView(0, null, pick.gridView);
		// Each request must name the video's own uri, built from _id 21 under video/media.
		assertFalse(videos.thumbnails.isEmpty());
		for (String uri : videos.thumbnails)
			assertEquals("content://media/external/video/media/21", uri);
	}

	@Test
	public void videoPlay() throws Exception {
		String url = "http://127.0.0.1/v.mp4";
		// Registers the url's media as 5000 ms long, with a 10 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 10));
		final List<Boolean> hardware = new ArrayList<Boolean>();
		// Each player this adapter makes records every setHardwareDecoder call in hardware.
		VideoPalyActivity.setDefaultMediaPlayerAdapter(new MediaPlayerAdapter() {
			@Override
			public IMediaPlayer createMediaPlayer(Context ctx) {
				return new AdrMediaPlayer(ctx) {
					@Override
					public void setHardwareDecoder(boolean hardwareDecoder) {
						hardware.add(hardwareDecoder);
					}
				};
			}
		});
		VideoPalyActivity video = Robolectric.buildActivity(VideoPalyActivity.class, new Intent().putExtra("url", url)).setup().get();
		// Cleared once the activity is built, so players made later do not use this adapter.
		VideoPalyActivity.setDefaultMediaPlayerAdapter(null);
		assertEquals(View.VISIBLE, video.progBar.getVisibility());
		// The decoder choice is set before the surface exists. The check below shows that the
		// player made on surfaceCreated received exactly one true.
		video.mVideoView.setHardwareDecoder(true);
		// Calling surfaceCreated by hand starts loading the url.
		video.mVideoView.surfaceCreated(video.mVideoView.getHolder());
		assertEquals(url, video.getInPlayingUrl());
		assertEquals("[true]", hardware.toString());
		// 100 ms is past the 10 ms preparation delay, so preparation has finished when progBar is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertEquals(View.GONE, video.progBar.getVisibility());

		// the controller's pause button acts on the player made for a new surface
		video.mVideoView.setMediaControlsVisiblity(1);
		video.mVideoView.surfaceDestroyed(video.mVideoView.getHolder());
		video.mVideoView.surfaceCreated(video.mVideoView.getHolder());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertTrue(video.mVideoView.isPlaying());
		// The controller is a private field read by reflection. Its pause button is found by the
		// platform id android:id/pause.
		MediaController controller = ReflectionHelpers.getField(video.mVideoView, "mediaController");
		controller.findViewById(Resources.getSystem().getIdentifier("pause", "id", "android")).performClick();
		assertFalse(video.mVideoView.isPlaying());

		// a video a little smaller than the screen, of another shape, fits by its height
		video.onVideoSizeChanged(video.screenSize.x * 5 / 8, video.screenSize.y * 7 / 8);
		assertTrue(video.mVideoView.getLayoutParams().height <= video.screenSize.y);

		// a seek asked for before preparation is where playback starts
		AdrMediaPlayer player = new AdrMediaPlayer(video);
		player.setDataSource(new MediaDataSource(url), null);
		// The seek is asked for before prepareAsync. After preparation the position must be at
		// least 2000 ms.
		player.seekTo(2000);
		player.prepareAsync();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertTrue(player.getCurrentPosition() >= 2000);
		player.release();
	}
}
