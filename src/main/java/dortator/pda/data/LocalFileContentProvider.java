/*
 * Serves files to other components as read-only descriptors. URI paths under "~asserts/" come from
 * the app's bundled assets, and any other path is opened straight from the file system. Assets are
 * first copied into the app's files directory, because a descriptor needs a real file. getType
 * derives a MIME type from the extension, and query, insert, update and delete all throw
 * UnsupportedOperationException.
 */
package dortator.pda.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import dortator.adr.logger.Logger;
import dortator.adr.util.FileHelper;

public class LocalFileContentProvider extends ContentProvider {
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file;
		String path = uri.getPath();
		Logger.i("LocalFileContentProvider", "path=" + path);
		String assert_path = null;
		// Both "/~asserts/x" and "~asserts/x" are accepted, and 10 and 9 are the prefix lengths,
		// so "/~asserts/web/a.html" gives the asset path "web/a.html".
		if (path.startsWith("/~asserts/")) {
			assert_path = path.substring(10);
		} else if (path.startsWith("~asserts/")) {
			assert_path = path.substring(9);
		}
		if (assert_path != null) {
			// assets文件需复制到本地后才能打开
			try {
				InputStream is = getContext().getAssets().open(assert_path);
				try {
					file = new File(getContext().getFilesDir(), "~asserts/" + assert_path); // 复制到应用文件目录
					FileHelper.writeFile(file, is);
				} finally {
					is.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				// A missing or unreadable asset yields null rather than FileNotFoundException.
				return null;
			}
		} else {
			file = new File(path);
		}

		// The requested mode is ignored and the file is always opened read-only; a missing
		// non-asset path surfaces as FileNotFoundException from open.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		String path = uri.getPath();
		// The last '.' is looked for after the first '/', so "/web/app.js" gives "js". A path with
		// no '/' or no dot returns null, as does an extension MimeTypeMap does not know.
		int p = path.indexOf('/');
		if (p >= 0) {
			String s = path.substring(p + 1);
			p = s.lastIndexOf('.');
			if (p >= 0) {
				String ext = s.substring(p + 1);
				Logger.i("LocalFileContentProvider", "path=" + path);
				if ("js".equals(ext)) {
					type = "text/javascript";
				} else {
					Logger.i("LocalFileContentProvider", "type=" + MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);					
				}
			}
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
