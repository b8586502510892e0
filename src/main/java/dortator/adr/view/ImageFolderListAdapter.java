/*
 * Groups the device's external media store images, or videos when isVideo is set, by parent folder
 * and shows each folder as a row. listImageFolderInfo scans the store once. It creates one
 * ImageFolderInfo per directory in first-seen order and appends an ImageInfo for every item. The
 * constructor runs that scan when no array is passed in. getView builds a new row on every call,
 * with the folder's micro thumbnail, its display name and item count, and a trailing arrow text.
 */
package dortator.adr.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dortator.adr.image.ImageInfo;
import dortator.commons.util.ArrayUtils;

public class ImageFolderListAdapter extends BaseAdapter {
	/**
	 * Applied in sp to both row texts when above zero; 0 or less keeps the TextView default.
	 */
	public int textSize = 18;
	/**
	 * 0 keeps the default colour, so fully transparent black cannot be chosen.
	 */
	public int textColor;
	/**
	 * May be null when the scan's query returned null; getCount then reports zero.
	 */
	final ImageFolderInfo[] imageFoldersInfo;
	protected final Context mContext;
	final ContentResolver cr;
	public final boolean isVideo;

	/**
	 * The thumbnail of an item of the scan, from the video store for a video scan, else from the
	 * image store. The two stores use the same kind numbers.
	 */
	public Bitmap getThumbnail(ContentResolver cr, long origId, int kind) {
		return isVideo ? MediaStore.Video.Thumbnails.getThumbnail(cr, origId, kind, null)
				: MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, null);
	}

	public ImageFolderListAdapter(Context context, ContentResolver cr, ImageFolderInfo[] imageFoldersInfo, boolean isVideo) {
		super();
		this.mContext = context;
		this.isVideo = isVideo;
		// A passed array is used as is. Null triggers a fresh media store scan, run on the calling
		// thread.
		this.imageFoldersInfo = imageFoldersInfo == null ? listImageFolderInfo(cr, isVideo) : imageFoldersInfo;
		this.cr = cr;
	}

	public ImageFolderInfo getImageFolderInfo(int i) {
		return imageFoldersInfo[i];
	}

	@Override
	public int getCount() {
		return imageFoldersInfo == null ? 0 : imageFoldersInfo.length;
	}

	@Override
	public Object getItem(int position) {
		return imageFoldersInfo[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		// A new row is built on every call without reusing convertView, and the thumbnail is
		// loaded synchronously here.
		RelativeLayout retView = new RelativeLayout(mContext);
		ImageView imgV = new ImageView(mContext);
		final ImageFolderInfo ifi = imageFoldersInfo[i];
		// The folder thumbnail comes from its origId, the first item seen for that folder during
		// the scan, in the video or image thumbnail store the scan read.
		Bitmap bm = getThumbnail(mContext.getContentResolver(), ifi.origId, MediaStore.Images.Thumbnails.MICRO_KIND);
		imgV.setImageBitmap(bm);
		imgV.setAdjustViewBounds(true);
		imgV.setScaleType(ImageView.ScaleType.FIT_XY);
		// Fixed 96x96 px thumbnail with 8 px margins, pinned to the left.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(96, 96);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp.setMargins(8, 8, 8, 8);
		retView.addView(imgV, rlp);
		// The image needs an id so that the name text can be placed RIGHT_OF it.
		imgV.setId(1);
		TextView tv = new TextView(mContext);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
		rlp2.addRule(RelativeLayout.RIGHT_OF, imgV.getId());
		// For example, a folder named Pictures with 12 items shows Pictures(12); a null item array
		// shows a count of 0.
		tv.setText(ifi.getDisplayName() + "(" + (ifi.imagesInfo == null ? 0 : ifi.imagesInfo.length) + ")");
		retView.addView(tv, rlp2);
		TextView tv3 = new TextView(mContext);
		RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp3.addRule(RelativeLayout.CENTER_VERTICAL);
		tv3.setText("> ");
		retView.addView(tv3, rlp3);
		if (textSize > 0) {
			tv.setTextSize(textSize);
			tv3.setTextSize(textSize);
		}
		if (textColor != 0) {
			tv.setTextColor(textColor);
			tv3.setTextColor(textColor);
		}
		return retView;
	}

	/**
	 * 根据扫描结果把图片或视频按文件夹归类
	 * 
	 * @return 文件夹数组，每项都包含该文件夹下面的所有图片；查询失败时返回 null
	 */
	public static ImageFolderInfo[] listImageFolderInfo(ContentResolver cr, boolean isVideo) {
		Uri uri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Null projection, selection and sort order: every column of every row, in the store's
		// default order.
		Cursor c = cr.query(uri, null, null, null, null);
		if (c == null)
			return null;
		try {
		List<ImageFolderInfo> imageFolderInfos = new ArrayList<ImageFolderInfo>();
		Map<String, ImageFolderInfo> addedFilders = new HashMap<String, ImageFolderInfo>();
		// Throws if the store lacks these columns; the finally block still closes the cursor.
		int data_index = c.getColumnIndexOrThrow("_DATA");
		int id_index = c.getColumnIndexOrThrow("_ID");
		// A video table without an orientation column gives -1, and its items keep rotation 0.
		int orientation_index = c.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
		// On an empty cursor isAfterLast is already true, so the loop is skipped and an empty
		// array is returned rather than null.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			final long origId = c.getLong(id_index);
			final String realPath = c.getString(data_index);
			final String dir = new File(realPath).getParentFile().getAbsolutePath();
			int orientation = orientation_index >= 0 ? c.getInt(orientation_index) : 0;
			// The map gives fast lookup by directory, while the list keeps first-seen order for
			// the result.
			ImageFolderInfo info = addedFilders.get(dir);
			if (info == null) {
				info = new ImageFolderInfo(dir);
				// The folder's thumbnail id and rotation come from its first row.
				info.origId = origId;
				info.imgRotate = orientation;
				imageFolderInfos.add(info);
				addedFilders.put(dir, info);
			}
			// The item URI is the content URI with the row id appended, so id 42 gives that URI
			// followed by /42.
			ImageInfo ii = new ImageInfo(Uri.parse(uri + "/" + origId));
			ii.origId = origId;
			if (orientation_index >= 0)
				ii.imgRotate = orientation;
			// The array returned by addElement replaces the folder's array; a folder's first item
			// is added to null.
			info.imagesInfo = ArrayUtils.addElement(info.imagesInfo, ii);
			c.moveToNext();
		}
		return imageFolderInfos.toArray(new ImageFolderInfo[imageFolderInfos.size()]);
		} finally {
			c.close();
		}
	}

	/**
	 * One directory from the scan: its absolute path, its items in scan order, and the id and
	 * orientation of its first item.
	 */
	public static class ImageFolderInfo {
		int imgRotate;
		long origId;
		public ImageInfo[] imagesInfo;
		public final String path;
		String displayName;

		public ImageFolderInfo(String path) {
			super();
			this.path = path;
			// The DCIM/Camera folder on primary external storage, matched ignoring case, gets the
			// fixed label meaning photo album.
			final String sdcard = Environment.getExternalStorageDirectory().getPath();
			if ((sdcard + "/" + Environment.DIRECTORY_DCIM + "/Camera").equalsIgnoreCase(path))
				displayName = "相册";
		}

		public String getDisplayName() {
			// Without that label the last path segment is shown, so /sdcard/Pictures/Trips gives
			// Trips.
			return 	displayName==null?new File(path).getName():displayName;
		}

	}
}
