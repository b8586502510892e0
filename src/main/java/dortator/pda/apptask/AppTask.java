/*
 * Stores background tasks in the "sysdb" database and runs them: each task is a master row in
 * apptask plus ordered step rows in apptaski. The add, update, list and remove methods each open
 * their own SQLite helper, use it, and close it. performAppTask reads a task's steps in idx order
 * and runs upload, download or JSON-file update actions. It writes each step's status back and
 * reports progress to the web view through a CallbackContext. Under synchronized(this),
 * inPerformingTask keeps a task id from running twice at once, pausedTask lets
 * cancelPerformAppTask stop a run between steps, and downloadingTask links a running task to its
 * active download.
 */
package dortator.pda.apptask;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dortator.adr.api.CallbackContext;
import dortator.adr.app.AppInterface;
import dortator.adr.logger.Logger;
import dortator.adr.util.FileHelper;
import dortator.adr.util.SQLiteUtils;
import dortator.commons.util.HttpUtils;
import dortator.commons.util.JSON;
import dortator.pda.api.FileUtilsPlugin;
import dortator.pda.api.NetPlugin;
import dortator.pda.sql.SQLite;
import dortator.pda.util.Utils;

public class AppTask {

	static final String TAG = "AppTask";

	/**
	 * Thrown for missing parameters, missing files or a missing plugin; performAppTask turns it
	 * into step status 4, which is never retried, while any other Throwable gives status 2, which
	 * is retried.
	 */
	public static class TaskPerformFail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public TaskPerformFail(String message) {
			super(message);
		}

	}

	final AppInterface apps;

	/**
	 * Ids of tasks whose steps are being run right now; read and changed inside synchronized(this)
	 * by the perform and cancel paths.
	 */
	final List<String> inPerformingTask = new ArrayList<String>();
	/**
	 * Ids that cancelPerformAppTask asked to stop; performAppTask checks this before each
	 * unfinished step and clears the id when the task ends.
	 */
	final List<String> pausedTask = new ArrayList<String>();
	/**
	 * Download registered by doDownloadFileTask for the task it is running, so that a cancel can
	 * abort it.
	 */
	final Map<String, FileUtilsPlugin.UDownloadFile> downloadingTask = new HashMap<String, FileUtilsPlugin.UDownloadFile>();

	public AppTask(AppInterface apps) {
		this.apps = apps;
	}

	/**
	 * Returns null and writes nothing when taska is null or empty; a null taskid is replaced by a
	 * generated one. The passed maps are changed in place, gaining taskid, status 0 and, for
	 * steps, idx.
	 */
	public String addAppTask(String taskid, Map mtask, Map[] taska) {
		if (taska == null || taska.length == 0) {
			return null;
		}
		if (mtask == null) {
			mtask = new HashMap();
		}
		if (taskid == null) {
			taskid = Utils.createUIID();
		}
		SQLite sqLite = new SQLite(null, apps, "sysdb", null,
				1, false);
		try {
			SQLiteDatabase db = sqLite.getWritableDatabase();
			// The flag stays true if insertOrThrow throws, so endTransaction rolls back and
			// neither the master row nor any step row is kept.
			boolean rollback = true;
			try {
				db.beginTransaction();
				mtask.put("taskid", taskid);
				mtask.put("status", 0);
				mtask.put("pretime", Utils.dateToString(new Date(), 1));
				db.insertOrThrow("apptask", null,
						SQLite.toContentValues(mtask));
				for (int i = 0; i < taska.length; i++) {
					Map taski = taska[i];
					taski.put("taskid", taskid);
					// The array position becomes idx, which later orders the steps in listAppTaski
					// and performAppTask.
					taski.put("idx", i);
					taski.put("status", 0);
					Object taskparams = taski.get("taskparams");
					// Non-string params are stored as JSON text because performAppTask decodes
					// taskparams from a String.
					if (taskparams != null && !(taskparams instanceof String)) {
						taski.put("taskparams", JSON.encode(taskparams));
					}
					db.insertOrThrow("apptaski", null,
							SQLite.toContentValues(taski));
				}
				rollback = false;

			} finally {
				if (!rollback) {
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			}
		} finally {
			sqLite.close();
		}

		return taskid;
	}

	/**
	 * Overwrites only the columns present in mtask and refreshes pretime; returns true only when a
	 * row with this taskid existed. mtask must not be null, since it is written to.
	 */
	public boolean updateAppMTask(final String taskid, Map mtask) {
		boolean ok = false;
		SQLite sqLite = new SQLite(null, apps, "sysdb", null,
				1, false);
		try {
			SQLiteDatabase db = sqLite.getWritableDatabase();
			boolean rollback = true;
			try {
				db.beginTransaction();
				mtask.put("taskid", taskid);
				mtask.put("pretime", Utils.dateToString(new Date(), 1));
				int count = db.update("apptask",
						SQLite.toContentValues(mtask), "taskid=?",
						new String[] { taskid });
				ok = (count > 0);
				rollback = false;
			} finally {
				if (!rollback) {
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			}
		} finally {
			sqLite.close();
		}
		return ok;
	}

	/**
	 * Updates one step, keyed by taskid and idx, with the same JSON encoding of taskparams as
	 * addAppTask; returns false when no such step exists.
	 */
	public boolean updateAppTaski(final String taskid, final int idx,
			Map taski) {
		boolean ok = false;
		SQLite sqLite = new SQLite(null, apps, "sysdb", null,
				1, false);
		try {
			SQLiteDatabase db = sqLite.getWritableDatabase();
			boolean rollback = true;
			try {
				db.beginTransaction();
				taski.put("taskid", taskid);
				taski.put("idx", idx);
				Object taskparams = taski.get("taskparams");
				if (taskparams != null && !(taskparams instanceof String)) {
					taski.put("taskparams", JSON.encode(taskparams));
				}
				int count = db.update("apptaski",
						SQLite.toContentValues(taski),
						"taskid=? and idx=?",
						new String[] { taskid, Integer.toString(idx) });
				ok = count > 0;
				rollback = false;
			} finally {
				if (!rollback) {
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			}
		} finally {
			sqLite.close();
		}
		return ok;
	}

	/**
	 * A null or "%" taskid and a negative status or tasktype each drop that filter, and the
	 * remaining conditions are joined with " and ". For example, (null, 0, -1) queries "status=?"
	 * with ["0"], and (null, -1, -1) returns every row.
	 */
	public Map[] listAppTask(final String taskid, final int status,
			final int tasktype) {
		SQLite sqLite = new SQLite(null, apps, "sysdb", null,
				1, true);
		try {
			SQLiteDatabase db = sqLite.getReadableDatabase();
			String selection = null;
			List<String> selectionArgs = new ArrayList<String>();
			if (taskid != null && !taskid.equals("%")) {
				selection = Utils.strcat(selection, " and ", "taskid=?");
				selectionArgs.add(taskid);
			}
			if (status >= 0) {
				selection = Utils.strcat(selection, " and ", "status=?");
				selectionArgs.add(Integer.toString(status));
			}
			if (tasktype >= 0) {
				selection = Utils.strcat(selection, " and ", "tasktype=?");
				selectionArgs.add(Integer.toString(tasktype));
			}
			Cursor cursor = db.query("apptask", null, selection,
					selectionArgs.toArray(new String[selectionArgs.size()]),
					null, null, null);

			// The rows are loaded into maps before the finally block closes the helper, so the
			// returned array does not depend on the cursor.
			return SQLiteUtils.loadAsMapArray(cursor,
					SQLite.getSysdbColumnTypeInfo("apptask"));
		} finally {
			sqLite.close();
		}
	}

	/**
	 * Returns the steps of one task, or of all tasks for null or "%", ordered by idx.
	 */
	public Map[] listAppTaski(final String taskid) {
		SQLite sqLite = new SQLite(null, apps, "sysdb", null,
				1, true);
		try {
			SQLiteDatabase db = sqLite.getReadableDatabase();
			String selection = null;
			List<String> selectionArgs = new ArrayList<String>();
			if (taskid != null && !taskid.equals("%")) {
				selection = Utils.strcat(selection, " and ", "taskid=?");
				selectionArgs.add(taskid);
			}
			Cursor cursor = db.query("apptaski", null, selection,
					selectionArgs.toArray(new String[selectionArgs.size()]),
					null, null, "idx");

			return SQLiteUtils.loadAsMapArray(cursor,
					SQLite.getSysdbColumnTypeInfo("apptaski"));
		} finally {
			sqLite.close();
		}
	}

	/**
	 * Deletes the step rows and then the master row inside one transaction, so a failure keeps
	 * both.
	 */
	public void removeAppTask(final String taskid) {
		SQLite sqLite = new SQLite(null, apps, "sysdb", null,
				1, false);
		try {
			SQLiteDatabase db = sqLite.getWritableDatabase();
			boolean rollback = true;
			try {
				db.beginTransaction();
				Map<String, Object> keyValues = new HashMap<String, Object>();
				keyValues.put("taskid", taskid);
				sqLite.deleteRecords("apptaski", keyValues);
				sqLite.deleteRecords("apptask", keyValues);
				rollback = false;
			} finally {
				if (!rollback) {
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			}
		} finally {
			sqLite.close();
		}
	}

	/**
	 * Sets only the status column of one step, using the caller's database and transaction.
	 */
	static void updateTaskiStatus(SQLiteDatabase db, final String taskid,
			final int idx, int status) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("status", status);
		db.update("apptaski",
				SQLite.toContentValues(values), "taskid=? and idx=?",
				new String[] { taskid, Integer.toString(idx) });
	}

	/**
	 * Only affects ids that are currently running; others are ignored. A running background
	 * download is aborted at once, while step execution stops before the next unfinished step.
	 */
	public void cancelPerformAppTask(final String[] taskidLst,
			boolean pause) {
		if (taskidLst != null) {
			for (String taskid : taskidLst) {
				synchronized (this) {
					if (inPerformingTask.indexOf(taskid) >= 0) { // taskid 任务在执行
						FileUtilsPlugin.UDownloadFile downloadFile = downloadingTask
								.get(taskid);
						if (downloadFile != null && downloadFile.background) {
							// 取消下载任务
							downloadFile.cencel(false);
						}

						pausedTask.add(taskid);
					}
				}
			}
		}
	}

	public boolean isAppTaskInPerforming(final String taskid) {
		return inPerformingTask.indexOf(taskid) >= 0;
	}

	/**
	 * Runs on the caller's thread and returns only after every listed task has been processed. A
	 * null list means every master row with status 0.
	 */
	public void performAppTask(final String callbackid, String[] taskidLst) {
		Logger.i(TAG, "启动后台执行任务  " + callbackid + "; taskidLst=" + Arrays.toString(taskidLst));
		Map mtaskA[];
		SQLite sqLite = new SQLite(null, apps, "sysdb", null,
				1, false);
		try {
			final SQLiteDatabase db = sqLite.getWritableDatabase();
			if (taskidLst == null) {
				String selection = null;
				List<String> selectionArgs = new ArrayList<String>();
				selection = Utils.strcat(selection, " and ", "status=?");
				selectionArgs.add(Integer.toString(0));
				Cursor cursor = db.query("apptask", null,
						selection,
						selectionArgs.toArray(new String[selectionArgs.size()]),
						null, null, null);

				mtaskA = SQLiteUtils.loadAsMapArray(cursor,
						SQLite.getSysdbColumnTypeInfo("apptask"));
				taskidLst = new String[mtaskA.length];
				for (int i = 0; i < taskidLst.length; i++) {
					taskidLst[i] = (String) mtaskA[i].get("taskid");
				}
			}

			final CallbackContext callback = new CallbackContext(callbackid,
					apps.getWebView());
			for (String taskid : taskidLst) {
				synchronized (this) {
					// A task already claimed by another call is skipped here; that call finishes
					// it and reports on its own callback.
					if (inPerformingTask.indexOf(taskid) >= 0) { // taskid 任务在执行
						Logger.i(TAG, "任务  " + taskid + " : 已经在另外的执行线程中执行....");
						continue;
					}
					inPerformingTask.add(taskid);
					// Clears any old pause request so that a fresh run is not stopped at its first
					// step.
					pausedTask.remove(taskid);
				}

				try {
					Cursor cursor = db.query("apptask", null,
							"taskid=?", new String[] { taskid }, null, null,
							null);

					mtaskA = SQLiteUtils.loadAsMapArray(cursor,
							SQLite.getSysdbColumnTypeInfo("apptask"));
					final Map mtask;
					// A missing master row still lets the steps run, with taskopts defaulting to
					// 0.
					if (mtaskA == null || mtaskA.length == 0) {
						mtask = new HashMap();
					} else {
						mtask = mtaskA[0];
					}
					// Bit 1 of taskopts makes downloads require wifi.
					final int taskopts = Utils.obj2int(mtask.get("taskopts"), 0);
					cursor = db.query("apptaski", null,
							"taskid=?", new String[] { taskid }, null, null,
							"idx");

					Map[] taska = SQLiteUtils.loadAsMapArray(cursor,
							SQLite.getSysdbColumnTypeInfo("apptaski"));
					int status;
					int errorCount = 0;
					boolean userPaused = false;
					for (Map task : taska) {
						status = Utils.obj2int(task.get("status"), 0);

						// Steps with status 1, 3 or 4 are skipped, so pending (0) and retryable
						// (2) steps run again on each call.
						if (status != 1 && status != 3 && status != 4) { // 1-完成
							synchronized (this) {
								// Checked before each unfinished step; a step that has already
								// started finishes first.
								if (pausedTask.indexOf(taskid) >= 0) { // 有循环过程中，检查是否要中断处理
									userPaused = true;
									break;
								}
							}
							int idx = Utils.obj2int(task.get("idx"), 0);
							final String taskAction = (String) task
									.get("taskaction");
							String errInfo = null;
							int errStatus = 1; // 成功完成
							String taskActionResult = null;
							try {
								// A step with no taskaction, or with an unknown one, is recorded
								// as done with status 1.
								if (taskAction != null) {
									Map taskparams = (Map) JSON
											.decode((String) task
													.get("taskparams"));
									if ("upload".equals(taskAction)) { // 上传
										// These values are added as strings, so they are sent with
										// the upload form next to the step's own parameters.
										taskparams.put("Taski$_taskid", taskid);
										taskparams.put("Taski$_idx", ""+idx);
										taskparams.put("Taski$_status", ""+status);
										taskparams.put("Taski$_taskaction", taskAction);
										taskActionResult = AppTask.doUploadTask(apps.getActivity(), taskparams);
									} else if ("download".equals(taskAction)) { // 下载
										doDownloadFileTask(taskid, apps.getActivity(), taskparams, taskopts);
									} else if ("updatejsonfile".equals(taskAction)) { // 更新json文件
										updateJsonFileValue(apps.getActivity(), taskparams);
									}
								}
							} catch (Throwable ex) {
								ex.printStackTrace();
								if (ex instanceof TaskPerformFail) { // 异常提示是任务，不需要重试
									errStatus = 4;
								} else {
									errStatus = 2;// 有错误，需要重试
								}
								errInfo = ex.getMessage();
							}
							// 保存任务处理状态
							Map<String, Object> values = new HashMap<String, Object>();
							// Only retryable errors are counted. For example, steps ending 1, 4, 2
							// give errorCount 1 and master status 2, while 1, 4 gives master
							// status 1.
							if (errStatus == 2) {
								errorCount++;
							}
							if (errInfo != null) {
								values.put("errinfo", errInfo);
							}
							values.put("status",errStatus);
							db.update(
									"apptaski",
									SQLite.toContentValues(values),
									"taskid=? and idx=?",
									new String[] { taskid,
											Integer.toString(idx) });
							Map retValue = new HashMap();
							retValue.put("taskid", taskid);
							retValue.put("idx", idx);
							retValue.put("taskcount", taska.length);
							retValue.put("status", errStatus);
							if (errInfo != null) {
								retValue.put("errinfo", errInfo);
							}
							// Trimmed text that starts with "{" and ends with "}" is sent as
							// decoded JSON; any other text is sent as it is.
							if (taskActionResult != null) {// 任务执行的结果
								taskActionResult = taskActionResult.trim();
								retValue.put(
										"_RESULT",
										(taskActionResult.startsWith("{") && taskActionResult
												.endsWith("}")) ? JSON
												.decode(taskActionResult)
												: taskActionResult);
							}
							callback.sendPluginResult("performed", retValue,
									errStatus);
						}
					}

					int mtaskStatus;
					// A pause sets master status 5 even when earlier steps failed.
					if (userPaused) {
						mtaskStatus = 5;
					} else if (errorCount == 0) {
						mtaskStatus = 1; // 正常完成
					} else {
						mtaskStatus = 2;// 有错误，需要重试
					}

					// 更新处理进度
					Map<String, Object> values = new HashMap<String, Object>();
					values.put("status", mtaskStatus);
					db.update("apptask",
							SQLite.toContentValues(values), "taskid=?",
							new String[] { taskid });
					Map retValue = new HashMap();
					retValue.put("taskid", taskid);
					retValue.put("status", mtaskStatus);
					callback.sendPluginResult("performed", retValue,
							mtaskStatus);
				} finally {
					// The claim is released even when a query or update throws, so a later call
					// can run the task again.
					synchronized (this) {
						inPerformingTask.remove(taskid);
						pausedTask.remove(taskid);
					}
				}
			}
			// success() is sent only when no task is running at all, including tasks run by other
			// concurrent calls.
			if (inPerformingTask.size() == 0) {
				callback.success();
				Logger.i(TAG, "完成执行任务： " + callbackid);
			}else{
				Logger.i(TAG, "任务  " + callbackid + " : 还在执行");
			}
		} finally {
			sqLite.close();
		}
	}

	/**
	 * url is taken out of the params. Each "header.X" entry becomes HTTP header X and is removed,
	 * and each value starting with "file:" is replaced by its resolved File. The remaining entries
	 * are posted, and the response bytes are decoded with the platform default charset.
	 */
	public static String doUploadTask(Activity activity, Map<String, Object> taskparams) throws IOException{
		String result = null;
		if (taskparams == null) {
			throw new TaskPerformFail("参数不能为空");
		}
		String url = (String) taskparams.get("url");
		if (url == null) {
			throw new TaskPerformFail("参数url不能为空");
		}
		taskparams.remove("url");
		// 查找参数中，值是 file: 开头的元素,创建File对象
		Map<String, File> files = new HashMap<String, File>();
		Map<String, String> headers = new HashMap<String, String>();
		Object v;
		for (String name : taskparams.keySet()) {
			v = taskparams.get(name);
			if(name.startsWith("header.")&&v!=null){
				headers.put(name.substring("header.".length()), v.toString());
			}
			if (v instanceof String && ((String) v).startsWith("file:")) {
				String fileName = FileHelper.getRealPath((String) v, activity);
				File file = fileName == null ? null : new File(fileName);
				if (file == null || !file.isFile()) {
					throw new TaskPerformFail("文件" + fileName + "不存在");
				}
				files.put(name, file);
			}
		}
		// Entries are removed and replaced only after the scan, because changing a HashMap while
		// iterating its key set can throw ConcurrentModificationException.
		for(String name:headers.keySet()){
			taskparams.remove("header."+name);
		}
		for (String name : files.keySet()) {
			taskparams.put(name, files.get(name));
		}
		byte[] ret = HttpUtils.post(url, headers, taskparams);
		result = new String(ret);
		Logger.i(TAG, "doUploadTask result: ".concat(result));
		return result;
	}
	
	/**
	 * Starts a background download through the fileUtils plugin and blocks until its entry leaves
	 * downloadingDialog. A positive fileSize lets an already complete file count as done, both
	 * before starting and while waiting.
	 */
	public void doDownloadFileTask(String taskid,Activity activity, Map<String, Object> taskparams, int taskopts) {
		// The wifi check throws a plain RuntimeException, so the step gets status 2 and is retried
		// on a later run.
		if ((taskopts & 1) != 0) { // wifi
			if (NetPlugin.getActiveNetworkType(activity
					.getApplicationContext()) != 1) {
				throw new RuntimeException("Wifi no connected");
			}
		}
		if (taskparams == null) {
			throw new TaskPerformFail("参数不能为空");
		}
		String url = (String) taskparams.get("url");
		if (url == null) {
			throw new TaskPerformFail("参数url不能为空");
		}
		taskparams.remove("url");
		String localFilePath = (String) taskparams.get("file");
		if (localFilePath == null) {
			throw new TaskPerformFail("参数file不能为空");
		}
		String callbackId = (String) taskparams.get("callbackId");
		localFilePath = FileHelper
				.getRealPath(localFilePath, activity);
		File localFile = new File(localFilePath);
		Logger.i(TAG,"后台下载文件:"+localFile.getName());
		long checkSizeIfDownloaded = Utils.obj2long(taskparams.get("fileSize"),0);
		// A local file with exactly the expected length counts as downloaded, and the step
		// completes without network use.
		if (checkSizeIfDownloaded > 0 && isFileExists(localFile, checkSizeIfDownloaded)) {
			
			Logger.i(TAG,"(后台下载文件)该文件已下载:"+localFile.getName());
			return;
		}
		Map options = new HashMap();
		options.put("background", true);
		options.put("progress", 1);
		if(checkSizeIfDownloaded>0){
			options.put("checkSizeIfDownloaded", checkSizeIfDownloaded);
		}
		FileUtilsPlugin fileUtils = ((FileUtilsPlugin) apps
				.getWebView().getPluginManager().getAppPlugin("fileUtils"));
		if (fileUtils == null) {
			throw new TaskPerformFail("未安装 FileUtilsPlugin ");
		}
		// The id becomes "fileUtils.download" or "fileUtils.download#" plus the given id; the same
		// string is the key looked up in downloadingDialog.
		callbackId = (callbackId == null ? "fileUtils.download" : "fileUtils.download".concat("#").concat(callbackId));
		fileUtils.download(callbackId, localFilePath, url, options);
		FileUtilsPlugin.UDownloadFile downloadFile = fileUtils.downloadingDialog
				.get(callbackId);
		Logger.i(TAG,">>>启动下载任务:"+localFile.getName());
		synchronized (this) {
			downloadingTask.put(taskid, downloadFile);
		}
		try {
			while (fileUtils.downloadingDialog
					.get(callbackId) != null) {
				// Waits at most 5 seconds at a time on the map's monitor, then checks the expected
				// size again, and the outer loop checks whether the entry is still present.
				synchronized (fileUtils.downloadingDialog) {// 正在下载中
					try {
						fileUtils.downloadingDialog
								.wait(5 * 1000);
					} catch (Throwable ig) {
					}
					if (checkSizeIfDownloaded > 0 && isFileExists(localFile, checkSizeIfDownloaded)) {
						return;
					}
				}
			}
		} finally {
			// Always unregisters the download, even when waiting returns early or throws, so
			// cancels never reach a finished download.
			synchronized (this) {
				downloadingTask.remove(taskid);
			}
		}
		Logger.i(TAG,">>>结束下载任务:"+localFile.getName());
		// Download errors and a wrong final size are thrown as plain RuntimeException, which makes
		// the step retryable with status 2.
		if (downloadFile != null && downloadFile.getDownloadFailErr() != null) {
			throw new RuntimeException(downloadFile.getDownloadFailErr());
		}
		if (downloadFile != null
				&& checkSizeIfDownloaded > 0 && !isFileExists(localFile, checkSizeIfDownloaded)) {
			throw new RuntimeException("下载失败");
		}
	}

	/**
	 * Merges the "value" map into the JSON file: a null value removes its key, and any other value
	 * sets it. Nothing happens when "value" is missing.
	 */
	public void updateJsonFileValue(Activity activity, Map<String, Object> taskparams) throws IOException{
		if (taskparams == null) {
			throw new TaskPerformFail("参数不能为空");
		}
		String  jsonFilePath= (String) taskparams.get("jsonfile");
		if (jsonFilePath == null) {
			throw new TaskPerformFail("参数file不能为空");
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> updateValue = (Map<String, Object>) taskparams.get("value");
		if (updateValue!=null) {
			// Each condition with a "file" path must name an existing file; a "size" of zero or
			// more must also match its length. Otherwise a RuntimeException makes the step
			// retryable.
			Object[] filesexist = (Object[])taskparams.get("filesexist");
			if(filesexist!=null){
				for(Object cond:filesexist){
					if(cond==null){
						continue;
					}
					Map fileM = (Map)cond;
					String filePath = (String)fileM.get("file");
					if(filePath!=null){
						File file = new File(FileHelper.getRealPath(filePath, activity));
						long size = Utils.obj2long(fileM.get("size"), -1);
						if(!file.isFile()||(size>=0&&size!=file.length())){
							throw new RuntimeException(new StringBuilder("文件 ").append(filePath).append("不存在").toString());
						}
					}
				}
			}
			// 以 fileUtils 插件作为写文件的同步锁
			Object fileUtils = apps.getWebView().getPluginManager().getAppPlugin("fileUtils");
			if (fileUtils == null) {
				fileUtils = new Object();
			}
			// Reading, merging and writing are done under one lock, so two updates of the same
			// file through this method cannot lose each other's keys.
			synchronized (fileUtils) {
				File jsonFile = new File(FileHelper.getRealPath(jsonFilePath, activity));
				Map jsonValues = null;
				// A missing, blank or undecodable file starts from an empty map; a decode error is
				// only logged, and the old content is replaced on write.
				if(jsonFile.isFile()){
					String text = FileHelper.readFileAsText(jsonFile);
					if(text!=null){
						text=text.trim();
						if(text.length()>0){
							try{
								jsonValues = (Map)JSON.decode(text);
							}catch(Throwable ex){
								Logger.e(TAG, new StringBuilder().append(jsonFile).append(":数据错误").toString());
							}
							
						}
					}
				}
				if(jsonValues==null){
					jsonValues = new HashMap();
				}
				Object v;
				for(String key:updateValue.keySet()){
					v = updateValue.get(key);
					if(v==null){
						jsonValues.remove(key);
					}else{
						jsonValues.put(key, v);
					}
				}
				FileHelper.writeFile(jsonFile, JSON.encode(jsonValues), "UTF-8");
			}
			
		}
	}
	
	/**
	 * True only for a regular file whose length equals the given size exactly; callers call it
	 * only with a positive size.
	 */
	static boolean isFileExists(File localFile, long checkSizeIfDownloaded) {
		return (localFile.isFile() && localFile.length() == checkSizeIfDownloaded);
	}
}
