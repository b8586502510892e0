/*
 * Runs a download on a worker thread started by download(), optionally preceded by a confirm
 * dialog from dialog() and shown in a progress dialog. transfer() streams into the .tmp file and
 * counts bytes in downLoadFileSize against totalSize. progress() hands each block both to the
 * dialog, through a main-thread Handler, and to onProgress. The run ends in onDownloaded after the
 * rename, or in onDownloadFail on an error or cancel; all hooks run on the worker thread. cencel
 * only sets flags that the read loop checks.
 */
package dortator.adr.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dortator.adr.app.AppUtils;
import dortator.adr.logger.Logger;

/**
 * Downloads a url into a file on its own thread, into fileName + ".tmp" until done; with
 * enableDownloadCont a partial file left by an earlier try is resumed with a Range request.
 * Subclasses hear of progress, completion and failure through the hooks.
 */
public class DownloadFile {
	static final String TAG = "DownloadFile";
	protected final Context ctx;
	protected final String title;
	protected final String url;
	protected final String fileName;
	/** 0: no progress reports; otherwise onProgress after each block read. */
	protected final int progressType;
	protected ProgressDialog mpDialog;
	protected long totalSize;
	protected long downLoadFileSize;
	protected boolean enableDownloadCont;
	/**
	 * These flags are volatile because cencel runs on the main thread while the worker reads them.
	 * deleteTemps is written before cancelled, so the worker sees it once it sees the cancel.
	 */
	private volatile boolean cancelled;
	private volatile boolean deleteTemps;
	/**
	 * Dialog updates are posted through this Handler because the worker thread may not touch
	 * views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public DownloadFile(Context ctx, String title, String url, String fileName) {
		// progressType 1 means onProgress is called after every block.
		this(1, ctx, title, url, fileName);
	}

	public DownloadFile(int progressType, Context ctx, String title, String url, String fileName) {
		this.progressType = progressType;
		this.ctx = ctx;
		this.title = title;
		this.url = url;
		this.fileName = fileName;
	}

	/**
	 * Asks first; the download starts, with its progress dialog, on ok.
	 */
	public void dialog(String title, String msg, String ok, String cancel) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The confirmed download runs with a progress dialog.
						download(true);
					}
				}).setNegativeButton(cancel == null ? AppUtils.getStringResource(ctx, "cancel") : cancel, null).show();
	}

	/**
	 * @param showDialog shows a progress dialog whose cancel button stops the download
	 */
	public void download(boolean showDialog) {
		if (showDialog) {
			mpDialog = new ProgressDialog(ctx);
			mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mpDialog.setTitle(title);
			// The back key and outside taps do not close the dialog; its negative button is the
			// only way to stop, and it also discards the partial file.
			mpDialog.setCancelable(false);
			mpDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getStringResource(ctx, "cancel"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cencel(true);
						}
					});
			mpDialog.show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				transfer();
			}
		}, TAG).start();
	}

	/**
	 * Stops the download; it ends in onDownloadFail.
	 * 
	 * @param deleteTemps also deletes the partial file, so a later download starts again
	 */
	public void cencel(boolean deleteTemps) {
		this.deleteTemps = deleteTemps;
		cancelled = true;
	}

	void transfer() {
		File tmp = new File(fileName + ".tmp");
		try {
			if (tmp.getParentFile() != null) {
				tmp.getParentFile().mkdirs();
			}
			// The download resumes only when this is enabled and a partial file exists; for
			// example, a 3000-byte .tmp sends "Range: bytes=3000-".
			long start = enableDownloadCont && tmp.isFile() ? tmp.length() : 0;
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (start > 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int code = conn.getResponseCode();
			// A server that ignores Range answers 200 with the whole file, so start falls back to
			// 0 and the .tmp is overwritten rather than appended to.
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				start = 0;
			}
			if (code >= 400) {
				throw new java.io.IOException("HTTP " + code + " " + url);
			}
			long length = conn.getContentLength();
			// The content length covers only this response, so the resumed bytes are added: 3000
			// kept plus 7000 sent gives 10000. The total is -1 when the server sends no length.
			totalSize = length < 0 ? -1 : start + length;
			downLoadFileSize = start;
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(tmp, start > 0);
			try {
				byte[] buf = new byte[8192];
				int n;
				// The cancel flag is checked before each read, so a cancel takes effect after the
				// block in progress; read returning -1 at end of stream also ends the loop.
				while (!cancelled && (n = is.read(buf)) > 0) {
					os.write(buf, 0, n);
					downLoadFileSize += n;
					progress();
				}
			} finally {
				os.close();
				is.close();
			}
			// A cancelled run keeps the .tmp unless deleteTemps was asked for, so a later download
			// with enableDownloadCont can resume it; cstatus 1 marks a cancel, and 0 marks an
			// error.
			if (cancelled) {
				if (deleteTemps) {
					tmp.delete();
				}
				fail("cancel", 1);
				return;
			}
			File file = new File(fileName);
			// The target is deleted first because renameTo may not replace an existing file.
			file.delete();
			if (!tmp.renameTo(file)) {
				throw new java.io.IOException("rename " + tmp + " failed");
			}
			dismissDialog();
			onDownloaded();
		} catch (Throwable ex) {
			// Any exception lands here with cstatus 0, including an HTTP status of 400 or more, a
			// failed rename, or one thrown by onDownloaded; the partial file is kept.
			Logger.e(TAG, url, ex);
			fail(ex.getMessage(), 0);
		}
	}

	private void progress() {
		if (mpDialog != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The dialog counts in KiB so that large files fit in its int range; 10000
					// bytes shows as 9 of 9, and an unknown total gives a max of 0.
					mpDialog.setMax((int) (totalSize / 1024));
					mpDialog.setProgress((int) (downLoadFileSize / 1024));
				}
			});
		}
		if (progressType != 0) {
			onProgress();
		}
	}

	private void fail(String err, int cstatus) {
		dismissDialog();
		onDownloadFail(err, cstatus);
	}

	private void dismissDialog() {
		if (mpDialog != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mpDialog.dismiss();
				}
			});
		}
	}

	protected void onProgress() {
	}

	protected void onDownloaded() {
	}

	protected void onDownloadFail(String err, int cstatus) {
	}
}
