/*
 * Static helpers for common UI tasks: alert and confirm dialogs, dp to px conversion, tiled
 * backgrounds, delayed UI-thread runs, a shared toast, and a task run on a background thread
 * behind a progress dialog. progressRun shows a ProgressDialog and then runs the task on a new
 * thread, with the dialog's Progress stored in a thread-local. The task can therefore report
 * progress and check for cancel through getProgress. The dialog is dismissed when the task ends,
 * even if it throws. Toasts reuse one static Toast, so a new message replaces the one already
 * showing.
 */
package dortator.adr.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import dortator.adr.app.AppUtils;
import dortator.adr.util.Progress;

@TargetApi(Build.VERSION_CODES.DONUT)
public class ViewUtils {
	/**
	 * A single shared toast, created from the application context on first use.
	 */
	private static Toast _toast;

	static public void showAlert(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context) //
				.setTitle(title) //
				.setMessage(message) //
				.setCancelable(true);
		// A null listener just closes the dialog on OK.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	public static void confirm(Context ctx, String title, String message, String okText, final Runnable onOk) {
		// A null okText falls back to the app's string resource named ok.
		if (okText == null) {
			okText = AppUtils.getStringResource(ctx, "ok");
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
		dlg.setMessage(message);
		dlg.setTitle(title);
		// Not cancelable, so the back key does nothing by default; the key listener below
		// dismisses the dialog when back is released. onOk runs only on OK.
		dlg.setCancelable(false);
		dlg.setPositiveButton(okText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onOk != null) {
					onOk.run();
				}
			}
		});
		dlg.setNegativeButton(AppUtils.getStringResource(ctx, "cancel"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel
				dialog.dismiss();
			}
		});
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					// cancel
					dialog.dismiss();
				}
				// Returning false leaves the key to the dialog's default handling.
				return false;
			}
		});
		AlertDialog d = dlg.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}

	/**
	 * 显示提示框
	 * @param ctx
	 * @param title
	 * @param message
	 */
	public static void showMessageDialog(Context ctx, String title, String message) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
		dlg.setMessage(message);
		dlg.setTitle(title);
		dlg.setCancelable(false);
		dlg.setPositiveButton(android.R.string.ok, null);
		AlertDialog d = dlg.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}

	/**
	 * 根据手机的分辨率从 dp(dip) 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 to round to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 
	 * @param ctx
	 * @param view
	 * @param drawableName
	 *            drawable 资源名
	 * @param xmode
	 *            Shader.TileMode.MIRROR
	 * @param ymode
	 */
	public static void setTileModeBackground(Context ctx, View view, String drawableName, Shader.TileMode xmode, Shader.TileMode ymode) {
		Resources resources = ctx.getResources();
		// The drawable is looked up by name in this app's package.
		int resId = resources.getIdentifier(drawableName, "drawable", ctx.getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
		BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
		// The tile modes decide how the bitmap repeats to fill the view; MIRROR, for example,
		// flips alternate tiles.
		drawable.setTileModeXY(xmode, ymode);
		drawable.setDither(true); // 图片抖动
		view.setBackgroundDrawable(drawable);
	}

	/**
	 * 
	 * @param context
	 * @param action
	 * @param timeout
	 *            ms
	 */
	public static void runOnUiThread(final Activity context, final Runnable action, final long timeout) {
		// A zero or negative timeout runs the action right away if already on the UI thread, and
		// otherwise posts it there.
		if (timeout <= 0) {
			context.runOnUiThread(action);
		} else {
			// Each delayed call starts its own low-priority thread that sleeps and then posts the
			// action; an interrupt only ends the sleep early.
			Thread th = new Thread() {
				@Override
				public void run() {
					try {
						sleep(timeout);
					} catch (Throwable ex) {
					}
					context.runOnUiThread(action);
				}
			};
			th.setPriority(Thread.MIN_PRIORITY);
			th.start();
		}
	}

	/**
	 * Set on a ProgressImpl's task thread while it runs its task, so code in the task can reach
	 * the dialog through getProgress.
	 */
	private static final ThreadLocal<Progress> _progress = new ThreadLocal<Progress>();

	/**
	 * 
	 * @return 获取当前正在运行的 progress
	 */
	public static Progress getProgress() {
		return _progress.get();
	}

	/**
	 * 进度条显示
	 * 
	 * @param ctx
	 * @param opts
	 */
	public static void progressRun(Context ctx, ProgressOpts opts, Runnable run) {
		// Returns at once; the task runs on its own thread.
		final ProgressImpl prog = new ProgressImpl(ctx, opts, run);
		prog.startRun();
	}

	/**
	 * 
	 * @param title
	 * @param indeterminate
	 *            显示的是圈形滚动条还是显示为水平滚动条 true 圈 false 进度条
	 * @param cancelable
	 * @param canceledOnTouchOutside
	 */
	public static final class ProgressOpts {
		public ProgressOpts() {
		}

		public ProgressOpts(String title) {
			this.title = title;
		}

		public String title;
		public boolean indeterminate;
		/**
		 * True by default, so the back key cancels the dialog and sets the task's canceled flag.
		 */
		public boolean cancelable = true;
		public boolean canceledOnTouchOutside;
	}

	/**
	 * Given to the task as its Progress and run as the worker thread's Runnable; it listens for
	 * dialog cancel to set canceled.
	 */
	static class ProgressImpl implements Progress, Runnable, DialogInterface.OnCancelListener {
		private int _lastMax;

		ProgressImpl(Context ctx, ProgressOpts opts, Runnable target) {
			mpDialog = new ProgressDialog(ctx);
			this.target = target;
			mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// With null opts the dialog keeps its defaults and no cancel listener is attached, so
			// isCanceled stays false.
			if (opts != null) {
				mpDialog.setTitle(opts.title);
				mpDialog.setIndeterminate(opts.indeterminate);
				mpDialog.setCancelable(opts.cancelable);
				mpDialog.setCanceledOnTouchOutside(opts.canceledOnTouchOutside);
				mpDialog.setOnCancelListener(this);
			}
		}

		@Override
		public void setProgress(final String message, int value, int total) {
			// setMax is called only when total changes. The message view is changed on the UI
			// thread, since the task reports from its own thread.
			if (_lastMax != total) {
				mpDialog.setMax(_lastMax = total);
			}
			mpDialog.setProgress(value);
			if (message != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mpDialog.setMessage(message);
					}
				});
			}
		}

		final ProgressDialog mpDialog;

		final Runnable target;

		@Override
		public void run() {
			// Saves any earlier thread-local value and restores it afterwards, so getProgress
			// returns this dialog only while the task runs.
			Progress _progressBak = _progress.get();
			try {
				_progress.set(this);
				target.run();
			} finally {
				_progress.set(_progressBak);
				// Dismissed in finally, so an exception in the task still closes the dialog.
				mpDialog.dismiss();
			}
		}

		public void startRun() {
			// The dialog is shown before the thread starts, so even a fast task's dismiss comes
			// after show.
			mpDialog.show();
			new Thread(this).start();
		};

		protected boolean canceled;

		@Override
		public boolean isCanceled() {
			return canceled;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Only sets the flag; the task must poll isCanceled and stop by itself.
			canceled = true;
		}

	}

	/**
	 * Needs a thread with a Looper, normally the UI thread; showToast arranges that when given an
	 * Activity.
	 */
	public static void _showToast(Context context, String content) {
		if (_toast == null) {
			_toast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_SHORT);
		} else {
			_toast.setText(content);
		}
		_toast.show();
	}

	public static void showToast(final Context ctx, final String content) {
		// An Activity context hops to its UI thread; any other context shows the toast on the
		// calling thread.
		if (ctx instanceof Activity) {
			((Activity) ctx).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_showToast(ctx, content);
				}
			});
		} else {
			_showToast(ctx, content);
		}

	}
}
