/*
 * Exposes the device file system to script in a web view: getActions, getAsynActions and
 * getWindowActions name the methods handed to the base AppPlugin, and getConstants injects small
 * script functions that call back into getDirectory, getFile, remove, file, toURL and listEntries
 * with an entry's own fullPath. Entries are plain maps built by the private getFileEntry, whose
 * method fields point at those injected functions, so an entry returned to script can be used to
 * navigate further. Paths pass through buildPath or FileHelper.getRealPath before any File is
 * touched. Downloads run through the inner UDownloadFile, which adds itself to the shared
 * downloadingDialog map under its callback id and removes itself on completion or failure;
 * download checks that map so one id does not start a second transfer, and cancelDownload looks it
 * up there.
 */
package dortator.pda.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import dortator.adr.api.APIJSCode;
import dortator.adr.api.CallbackContext;
import dortator.adr.app.AppInterface;
import dortator.adr.logger.Logger;
import dortator.adr.util.DownloadFile;
import dortator.adr.util.FileHelper;
import dortator.adr.util.JSCode;
import dortator.pda.util.Utils;

/**
 * This class provides file directory utilities.
 * 
 * window.requestFileSystemSync(LocalFileSystem.PERSISTENT, 0, function(b) {
 * console.log(b.root.getFileSync('1500.pdf', {
 * create : true
 * }).toURL()) })
 */
@SuppressLint("NewApi")
public class FileUtilsPlugin extends dortator.adr.app.AppPlugin {
	static final String TAG = "FileUtilsPlugin";
	/**
	 * Type codes accepted by requestFileSystemSync; any other value makes it throw IOException.
	 */
	public static final int TEMPORARY = 0;
	public static final int PERSISTENT = 1;

	public FileUtilsPlugin(String name, AppInterface app) {
		super(name, app);
	}

	/**
	 * Running downloads keyed by callback id. UDownloadFile's constructor adds to it, and
	 * onDownloaded and onDownloadFail remove from it and call notifyAll while holding its monitor.
	 */
	public final Map<String, UDownloadFile> downloadingDialog = new HashMap<String, UDownloadFile>();

	@Override
	protected String[] getActions() {
		return new String[] { "getDirectory", "getFile",
				"readFileAs", "file", "write", "remove",
				"toURL", "listEntries", "toRealPath",
				"moveFile", "deleteFile", "getFileEntry", "cancelDownload", "info"};
	}

	@Override
	protected String[] getAsynActions() {
		// download is the only asynchronous action; its first argument is the callback id that
		// UDownloadFile uses for progress, success and error reports.
		return new String[] { 
				"download" };
	}

	@Override
	protected String[] getWindowActions() {
		return new String[] { "requestFileSystemSync" };
	}

	@Override
	protected void getConstants(Map<String, Object> constants) {
		constants.put(
				"_getDir",
				new JSCode(APIJSCode.buildJSExecFunc(getServiceName(),
						"getDirectory", new String[] { "path", "opts" },
						new Object[] { new JSCode("this.fullPath"),
								new JSCode("path"), new JSCode("opts") })));
		constants.put(
				"_getFile",
				new JSCode(APIJSCode.buildJSExecFunc(getServiceName(),
						"getFile", new String[] { "path", "opts" },
						new Object[] { new JSCode("this.fullPath"),
								new JSCode("path"), new JSCode("opts") })));
		constants.put("_remove", new JSCode(APIJSCode.buildJSExecFunc(
				getServiceName(), "remove", new String[] {},
				new Object[] { new JSCode("this.fullPath") })));
		constants.put("_file", new JSCode(APIJSCode.buildJSExecFunc(
				getServiceName(), "file", new String[] {},
				new Object[] { new JSCode("this.fullPath") })));
		constants.put(
				"_toURL",
				new JSCode(APIJSCode.buildJSExecFunc(getServiceName(), "toURL",
						new String[] {},
						new Object[] { new JSCode("this.fullPath") })));
		constants.put(
				"_listEntries",
				new JSCode(APIJSCode
						.buildJSExecFunc(getServiceName(), "listEntries",
								new String[] {}, new Object[] { new JSCode(
										"this.fullPath") })));

		// Unlike the others, _createWriter makes no native call itself; it wraps the entry's own
		// file() result in a FileWriterSync.
		constants.put("_createWriter",
				new JSCode("function(){return new FileWriterSync(this.file());}"));
	}

	/**
	 * Directory entries get navigation members, regular-file entries get createWriter, file and
	 * size, and both get remove and toURL. A path with nothing on it still yields an entry with
	 * both flags false and lastModifiedDate at the epoch, since File.lastModified returns 0 then.
	 */
	private Map getFileEntry(File file) {
		Map m = new HashMap();
		m.put("isFile", file.isFile());
		m.put("isDirectory", file.isDirectory());
		m.put("name", file.getName());
		m.put("fullPath", "file://" + file.getAbsolutePath());
		m.put("lastModifiedDate", new Date(file.lastModified()));
		if (file.isDirectory()) {
			m.put("getDirectory", new JSCode("nativeAPI." + getServiceName()
					+ "._getDir"));
			m.put("getFile", new JSCode("nativeAPI." + getServiceName()
					+ "._getFile"));
			// removeRecursively and remove both map to _remove, which reaches remove and
			// FileHelper.delete.
			m.put("removeRecursively", new JSCode("nativeAPI."
					+ getServiceName() + "._remove"));
			m.put("listEntries", new JSCode("nativeAPI." + getServiceName()
					+ "._listEntries"));
		} else if (file.isFile()) {
			m.put("createWriter", new JSCode("nativeAPI." + getServiceName()
					+ "._createWriter"));
			m.put("file", new JSCode("nativeAPI." + getServiceName() + "._file"));

			m.put("size", file.length());
		}
		m.put("remove",
				new JSCode("nativeAPI." + getServiceName() + "._remove"));
		m.put("toURL", new JSCode("nativeAPI." + getServiceName() + "._toURL"));

		return m;
	}

	static String buildPath(String root, String path) {
		if (root != null) {
			if (root.startsWith("file:///")) {
				root = root.substring("file://".length());
			} else if (root.startsWith("file:/")) {
				root = root.substring("file:".length());
			}
			if (path == null) {
				path = root;
			} else {
				path = root.length() > 1 && root.endsWith("/") ? root + path
						: root + "/" + path;
			}
		}
		return path;
	}

	/**
	 * Used by most public methods; FileHelper receives the activity along with the path.
	 */
	private String getRealPath(String fullPath) {
		return FileHelper.getRealPath(fullPath, apps.getActivity());
	}

	/**
	 * Exec 'getDirectory'
	 * 
	 * @param root
	 * @param path
	 * @param opts
	 * @return
	 */
	public Map getDirectory(String root, String path, Map opts) {
		// Creates the directory with mkdirs only when opts.create is truthy; returns null if the
		// path is still not a directory afterwards, for example when a regular file sits there.
		File file = new File(buildPath(root, path));
		if (!file.isDirectory() && opts != null
				&& Utils.obj2bool(opts.get("create"))) {
			file.mkdirs();
		}
		return file.isDirectory() ? getFileEntry(file) : null;
	}

	/**
	 * Exec 'getDirectory'
	 * 
	 * @param root
	 * @param path
	 * @return
	 */
	public Map getDirectory(String root, String path) {
		return getDirectory(root, path, null);
	}

	/**
	 * Exec 'getFile'
	 * 
	 * @param root
	 * @param path
	 * @param opts
	 * @return
	 * @throws IOException
	 */
	public Map getFile(String root, String path, Map opts) throws IOException {
		// With create set, parent directories are made first, then an empty file; createNewFile
		// throws IOException on failure. Returns null when the path is still not a regular file.
		File file = new File(buildPath(root, path));
		if (!file.isFile() && opts != null
				&& Utils.obj2bool(opts.get("create"))) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		return file.isFile() ? this.getFileEntry(file) : null;
	}

	/**
	 * Returns name, path, modification date and size of a file.
	 * 
	 * @param fullPath
	 * @return
	 */
	public Map file(String fullPath) { 
		Map map = new HashMap();
		File file = new File(getRealPath(fullPath));
		map.put("name", file.getName());
		map.put("fullPath", file.getAbsolutePath());
		map.put("lastModifiedDate", new Date(file.lastModified()));
		if (file.isFile()) {
			map.put("size", file.length());
		}
		return map;
	}

	/**
	 * Exec 'getFile'
	 * 
	 * @param root
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public Map getFile(String root, String path) throws IOException {
		return getFile(root, path, null);
	}

	/**
	 * getFileEntry
	 * 
	 * @param fullPath
	 * @return
	 * @throws IOException
	 */
	public Map getFileEntry(String fullPath) throws IOException {
		// Returns null only for a null fullPath; otherwise an entry is built even when nothing
		// exists at the path.
		String realPath = this.toRealPath(fullPath);
		if (realPath == null) {
			return null;
		} else {
			File file = new File(realPath);
			return this.getFileEntry(file);
		}
	}

	/**
	 * readEntries()
	 * 
	 * @param fullPath
	 *            The fullPath of the directory to read from.
	 */
	public Map[] listEntries(String fullPath) {
		// Stays null when the path is not a directory or listFiles returns null; an empty
		// directory gives an empty array. Order is whatever listFiles returns.
		Map[] result = null;
		// Check to make sure we are dealing with a directory.

		File fp = new File(getRealPath(fullPath));
		if (fp.isDirectory()) {
			// Loop through the files in the directory and build entries to
			// return.
			File[] files = fp.listFiles();
			if (files != null) {
				result = new Map[files.length];
				for (int i = 0; i < result.length; i++) {
					result[i] = getFileEntry(files[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Deletes a file or directory.
	 * 
	 * @param fullPath
	 *            The fullPath of the file or directory to be removed.
	 */
	public void remove(String fullPath) {
		FileHelper.delete(new File(getRealPath(fullPath)));
	}

	/**
	 * Returns null for a blank path, otherwise streams the file in 4 KB chunks into an MD5 digest
	 * and returns it through Utils.toHexString. A missing file surfaces as FileNotFoundException
	 * wrapped in RuntimeException.
	 */
	public String getFileMD5(String fullPath) {
		if (fullPath == null || fullPath.trim().length() == 0) {
			return null;
		}
		File fp = new File(getRealPath(fullPath));
		final MessageDigest md;
		InputStream in = null;
		try {
			in = new FileInputStream(fp);
			md = MessageDigest.getInstance("MD5");
			md.reset();
			byte[] buff = new byte[1024 * 4];
			while (true) {
				int l = in.read(buff);
				if (l < 0) {
					break;
				} else {
					md.update(buff, 0, l);
				}
			} 
			return Utils.toHexString(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Returns -1 for a blank path or anything that is not a regular file, so 0 means an existing
	 * empty file.
	 */
	public long getFileSize(String fullPath) {
		if (fullPath == null || fullPath.trim().length() == 0) {
			return -1;
		}
		File fp = new File(getRealPath(fullPath));
		if (fp.isFile()) {
			return fp.length();
		}
		return -1;
	}

	/**
	 * Get URL of a file
	 * 
	 * @param fullPath
	 *            The fullPath of the file.
	 * 
	 * @return URL string of the file
	 */
	public String toURL(String fullPath) {
		return new File(getRealPath(fullPath)).toURI().toString();
	}

	/**
	 * Resolves a file path.
	 * 
	 * @param fullPath
	 *            Path to the file.
	 * 
	 * @return The real path, or null if fullPath is null
	 */
	public String toRealPath(String fullPath) {
		// Same resolution as getRealPath, with a null guard in front.
		return fullPath == null ? null : FileHelper.getRealPath(fullPath,
				apps.getActivity());
	}

	public String moveFile(String fullPath, String newPath, boolean copy) throws IOException {
		Logger.i(TAG, "moveFile:" + fullPath + "=>" + newPath);
		return FileHelper
				.moveFile(apps.getActivity(), fullPath, newPath, copy);
	}

	/**
	 * Deletes a file or directory and reports whether it is gone.
	 * 
	 * @param path
	 * @return true if nothing is left at the path
	 */
	public boolean deleteFile(String path) {
		// Returns true whenever nothing is left at the path afterwards, including when nothing was
		// there to begin with.
		File fp = new File(FileHelper.getRealPath(path, apps.getActivity()));
		FileHelper.delete(fp);
		return !fp.isFile() && !fp.isDirectory();
	}

	/**
	 * Returns a map with name and root. mkdirs makes sure the root exists, so getFileEntry
	 * normally adds the directory navigation members to it.
	 */
	public Map requestFileSystemSync(int type) throws IOException {
		Map fs = new HashMap();
		File fp;
		if (type == TEMPORARY) {
			fs.put("name", "temporary");
			fp = FileHelper.getTempDirectoryPath(apps.getContext());
		} else if (type == PERSISTENT) {
			fs.put("name", "persistent");
			fp = FileHelper.getFilesDirectoryPath(apps.getContext());
		} else {
			throw new IOException("No filesystem of type requested");
		}
		fp.mkdirs();
		fs.put("root", this.getFileEntry(fp));
		return fs;
	}

	/**
	 * Read a file and return the bytes
	 * 
	 * @param fileName
	 *            Path of the file
	 * @param start
	 *            Start position in the file
	 * @param end
	 *            End position (exclusive), negative for the end of the file
	 */
	private byte[] readAsBinaryHelper(String fileName, int start, int end)
			throws IOException {
		// A negative end means "to end of file": it becomes the file length cast to int. Example:
		// start 10 and end -1 on a 100-byte file give a 90-byte array, filled after skipping 10
		// bytes.
		if (end < 0) {
			File f = new File(getRealPath(fileName));
			if (f.isFile()) {
				end = (int) f.length();
			} else {
				throw new FileNotFoundException(fileName);
			}
		}

		int numBytesToRead = end - start;
		byte[] bytes = new byte[numBytesToRead];

		int numBytesRead = 0;
		InputStream inputStream = FileHelper.getInputStreamFromUriString(
				fileName, apps.getActivity());
		try {
			int totalBytesRead = 0;
			if (start > 0) {
				inputStream.skip(start);
			}
			// Reads until the requested count is reached or the stream returns -1; any bytes not
			// reached stay zero in the array.
			while (numBytesToRead > 0
					&& (numBytesRead = inputStream.read(bytes, totalBytesRead,
							numBytesToRead)) >= 0) {
				totalBytesRead += numBytesRead;
				numBytesToRead -= numBytesRead;
			}
		} finally {
			inputStream.close();
		}
		return bytes;
	}

	/**
	 * Read content of text file.
	 * 
	 * @param start
	 *            Start position in the file
	 * @param end
	 *            End position to stop at (exclusive)
	 * @param encoding
	 *            Encoding to use when reading the file
	 * @param resultType
	 *            The type of result to return
	 */
	public Object readFileAs(String fullPath, int start, int end,
			String encoding, int resultType) throws IOException {
		// resultType 1 decodes the bytes as text in encoding (UTF-8 when null); 2 builds a data
		// URL such as "data:text/plain;base64,..." using FileHelper's MIME type; any other value
		// returns the raw byte array.
		if (encoding == null)
			encoding = "UTF-8";
		byte[] finalResult = readAsBinaryHelper(fullPath, start, end);
		Object result = finalResult;
		switch (resultType) {
		case 1:
			result = new String(finalResult, encoding);
			break;
		case 2:
			String contentType = FileHelper.getMimeType(fullPath,
					apps.getActivity());
			byte[] base64 = Base64.encode(finalResult, Base64.DEFAULT);
			result = "data:" + contentType + ";base64,"
					+ new String(base64, "US-ASCII");
		}
		return result;

	}

	/**
	 * Truncates the file to the size specified
	 * 
	 * @param filename
	 *            Name of file to truncate
	 * @param size
	 *            Size to truncate to
	 * @return Size of file after truncation
	 * @throws IOException
	 */
	private long truncateFile(String filename, long size)
			throws FileNotFoundException, IOException {
		// Opening in "rw" mode creates a missing file. The file is cut only when it is at least
		// size long: a 100-byte file and size 40 returns 40, while a 30-byte file and size 40 is
		// left alone and returns 30.
		if (filename.startsWith("content://")) {
			throw new IOException("Couldn't truncate file given its content URI");
		}
		String realPath = FileHelper.getRealPath(filename, apps.getActivity());
		RandomAccessFile raf = new RandomAccessFile(realPath, "rw");
		try {
			if (raf.length() >= size) {
				FileChannel channel = raf.getChannel();
				channel.truncate(size);
				return size;
			}
			return raf.length();
		} finally {
			raf.close();
		}
	}

	public long write(String fullPath, String data, int offset, boolean isBinary)
			throws FileNotFoundException, IOException {
		// Passes a null encoding, which the full overload treats as UTF-8.
		return write(fullPath, data, offset, isBinary, null);
	}

	/**
	 * Writes data to the file
	 * 
	 * @param fullPath
	 *            The path of the file.
	 * @param data
	 *            The data to be written.
	 * @param offset
	 *            The position to begin writing the file.
	 * @param isBinary
	 *            True if the file contains binary data.
	 */
	public synchronized long write(String fullPath, String data, int offset,
			boolean isBinary, String encoding) throws FileNotFoundException,
			IOException {
		// Synchronized on the plugin, so writes do not interleave. An offset above 0 truncates the
		// file to offset, then appends, replacing everything from offset on: a 100-byte file,
		// offset 40 and 10 bytes of data give a 50-byte file. Offset 0 or below overwrites from
		// the start. Returns the number of encoded bytes written, not the file size.
		if (fullPath.startsWith("content://")) {
			throw new IOException("Couldn't write to file given its content URI");
		}
		String realPath = FileHelper.getRealPath(fullPath, apps.getActivity());

		boolean append = false;
		if (offset > 0) {
			this.truncateFile(realPath, offset);
			append = true;
		}

		byte[] rawData;
		if (isBinary) {
			// With isBinary set, data is Base64 text and is decoded before writing.
			rawData = Base64.decode(data, Base64.DEFAULT);
		} else {
			rawData = data.getBytes(
					encoding == null ? "UTF-8" : encoding);
		}
		ByteArrayInputStream in = new ByteArrayInputStream(rawData);
		FileOutputStream out = new FileOutputStream(realPath, append);
		try {
			byte[] buff = new byte[rawData.length];
			in.read(buff, 0, buff.length);
			out.write(buff, 0, rawData.length);
			out.flush();
		} finally {
			out.close();
		}

		return rawData.length;
	}

	/**
	 * 
	 * @param contextId
	 * @param fullPath
	 *            save path
	 * @param url
	 *            Download file URL
	 */
	public void download(String contextId, String fullPath, String url) {
		// No opts: foreground, no size check, progress type 0 and contdownload true.
		download(contextId, fullPath, url, null);
	}

	/**
	 * Binds DownloadFile callbacks to a script callback. Constructing one registers it in
	 * downloadingDialog before its download starts.
	 */
	public final class UDownloadFile extends DownloadFile {
		/**
		 * While true, onProgress sends nothing; download sets it back to false when a foreground
		 * call arrives for the same id.
		 */
		public boolean background;
		final String callbackId;
		private final CallbackContext callbackContext;
		String downloadFailErr;

		public UDownloadFile(int progressType, AppInterface apps,
				String callbackId, String title, String url, String fileName,
				boolean enableDownloadCont) {
			super(progressType, apps.getContext(), title, url, fileName);
			this.enableDownloadCont = enableDownloadCont;
			this.callbackId = callbackId;
			downloadingDialog.put(callbackId, this);
			callbackContext = new CallbackContext(callbackId, apps.getWebView());
		}

		@Override
		protected void onProgress() {
			if (!background) {
				// Progress is reported as totalSize and progSize from the inherited counters.
				Map value = new HashMap();
				value.put("totalSize", totalSize);
				value.put("progSize", downLoadFileSize);
				callbackContext.sendPluginResult("progress", value, 0);
			}
		}

		@Override
		protected void onDownloaded() {
			// notifyAll needs the map's monitor, which this block holds. Removing the id before
			// reporting success lets a later call with the same id start afresh.
			synchronized (downloadingDialog) {
				downloadingDialog.remove(callbackId);
				try {
					downloadingDialog.notifyAll();
				} catch (Throwable e) {
				}
			}
			callbackContext
					.success(new File(fileName).toURI().toString());
		}

		@Override
		protected void onDownloadFail(String err, int cstatus) {
			// A null err is stored as "", so getDownloadFailErr returns non-null after any
			// failure; it is null until one happens.
			downloadFailErr = err == null ? "" : err;
			synchronized (downloadingDialog) {
				downloadingDialog.remove(callbackId);
				try {
					downloadingDialog.notifyAll();
				} catch (Throwable e) {
				}
			}
			callbackContext.error(err, cstatus);
		}

		public String getDownloadFailErr() {
			return downloadFailErr;
		}
	}

	/**
	 * 下载
	 * 
	 * @param contextId
	 * @param fullPath
	 *            save path
	 * @param url
	 *            Download file URL
	 * @param opts
	 */
	public synchronized void download(String contextId, String fullPath,
			String url, Map opts) {
		// Synchronized, so looking up the id and registering a new UDownloadFile cannot interleave
		// with another call. Three outcomes: a running id starts nothing new; an existing file of
		// exactly checkSizeIfDownloaded bytes is reported as done; otherwise a new transfer
		// starts.
		Logger.i(TAG, url + " => " + fullPath);
		UDownloadFile downloadFile;

		boolean backgroundDown = Utils.getBoolean(opts, "background", false);
		// 验证文件是否已经下载完成
		long checkSizeIfDownloaded = opts == null ? 0 : Utils.obj2long(opts
				.get("checkSizeIfDownloaded"), 0);
		Logger.i(TAG, "下载 " + fullPath + ";" + contextId + ":"
				+ downloadingDialog.get(contextId));

		if ((downloadFile = downloadingDialog.get(contextId)) != null) {
			// 已经在下载
			Logger.i(TAG, "文件已经在下载:" + fullPath);
			if (!backgroundDown) {
				downloadFile.background = false;
			}
		} else {
			final String savePath = FileHelper.getRealPath(fullPath,
					apps.getActivity());
			// Example: checkSizeIfDownloaded 2048 and a 2048-byte file at savePath sends progress
			// {2048, 2048} and then success with the file URI; a 2047-byte file is downloaded
			// again. A background call returns quietly.
			if (checkSizeIfDownloaded > 0) {
				File f = new File(savePath);
				if (f.isFile() && f.length() == checkSizeIfDownloaded) {
					// 已经存在
					downloadingDialog.remove(contextId);
					if (!backgroundDown) {
						Logger.i(TAG, "文件已经存在:" + fullPath);
						Map value = new HashMap();
						value.put("totalSize", checkSizeIfDownloaded);
						value.put("progSize", checkSizeIfDownloaded);
						this.sendPluginResult(contextId, "progress", value, 0);
						success(contextId, f.toURI().toString());
					}
					return;
				}
			}
			/**
			 * 下载之前先清除内存
			 */
			System.gc();
			// The progress option becomes the progress type: "true" in any case maps to 1, and
			// other values go through Utils.obj2int with 0 as default.
			Object prog = opts == null ? null : opts.get("progress");
			// "true" 视为 1
			prog = prog != null && prog.toString().equalsIgnoreCase("true") ? Integer
					.valueOf(1)
					: prog;
			boolean enableDownloadCont = Utils.getBoolean(opts,
					"contdownload", true);
			downloadFile = new UDownloadFile(
					Utils.obj2int(prog, 0),
					apps, contextId, null, url, savePath,
					enableDownloadCont);
			downloadFile.background = backgroundDown;
			Logger.i(TAG, "下载文件:" + fullPath + "; background=" + backgroundDown);
			downloadFile.download(false);
		}
	}

	/**
	 * 取消下载
	 * 
	 * @param contextId
	 *            要取消的下载ID
	 */
	public void cancelDownload(String contextId) {
		// Cancels without deleting temporary files.
		cancelDownload(contextId, false);
	}

	public synchronized void cancelDownload(String contextId,
			boolean deleteTemps) {
		// The key is rebuilt as the service name plus ".download#" and the id, or ".download"
		// alone when the id is null, so the caller passes the bare id. An id with no running
		// download does nothing.
		contextId = getServiceName() + ".download"
				+ (contextId == null ? "" : "#" + contextId);
		UDownloadFile download = downloadingDialog.get(contextId);
		if (download != null) {
			download.cencel(deleteTemps);
		}
	}

	/**
	 * Holds both the plugin lock and the map's monitor while calling cencel(false) on every
	 * running download.
	 */
	synchronized void cancelAllDownloading() {
		synchronized (downloadingDialog) {
			for (UDownloadFile f : downloadingDialog.values()) {
				f.cencel(false);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelAllDownloading();
	}

	/**
	 * Diagnostic text listing storage state and the Context directories, separated by ";\r\n".
	 * getExternalFilesDir and getExternalCacheDir can return null and then print "null"; getDir
	 * creates "mydir" if it is missing.
	 */
	public String info() {
		final Context context = apps.getContext();
		return "Environment.getExternalStorageState()="
				+ Environment.getExternalStorageState()
				+ ";\r\n ExternalStorageDirectory="
				+ Environment.getExternalStorageDirectory().getPath()
				+ ";\r\n context.getFilesDir()="
				+ context.getFilesDir()
				+ ";\r\n context.getExternalFilesDir="
				+ context.getExternalFilesDir(null)
				+ ";\r\n context.getExternalCacheDir()="
				+ context.getExternalCacheDir()
				+ ";\r\n context.getCacheDir()="
				+ context.getCacheDir()
				+ ";\r\n context.getDir(\"mydir\", 0)="
				+ context.getDir("mydir", Context.MODE_PRIVATE) + ";\r\n context.getFilesDir="
				+ context.getFilesDir();
	}
}
