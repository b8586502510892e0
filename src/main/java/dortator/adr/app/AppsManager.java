/*
 * Manages web apps that live as subdirectories of a private apps directory, each described by an
 * application.properties file. installApp copies an archive from a URL into a temporary file,
 * reads the app id from the archive's application.properties and extracts every file entry into
 * the directory named by that id. installAppManagerIf installs the bundled appmanager archive when
 * it is absent or older than the asset copy. getIndexURL uses configuration values from Config to
 * pick the start page, installing appmanager first when it falls back to a default app.
 * getInstalledApps reads each app's properties for listing.
 */
package dortator.adr.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dortator.adr.logger.Logger;
import dortator.adr.util.FileHelper;
import dortator.commons.io.IOStreamUtils;
import dortator.commons.util.CollectionUtils;
import dortator.commons.util.ExceptionUtils;

public class AppsManager {

	static final String TAG = "AppsManager";

	/**
	 * Set at the very start of installAppManagerIf, so the check and any install attempt run at
	 * most once while this class stays loaded, even when the install throws.
	 */
	static boolean installChecked;

	public static File getAppsDirectory(Context context) {
		return Config.getAppsDirectory(context);
	}

	public static File getAppDirectory(Context context, String appid) {
		return new File(getAppsDirectory(context), appid);
	}

	/**
	 * Reinstalls appmanager when its application.properties is missing, has no releasedate, or has
	 * a releasedate that sorts before the one in the bundled appmanager.properties asset.
	 */
	static void installAppManagerIf(Context context) throws IOException {
		if (!installChecked) {
			installChecked = true;
			File appsDir = getAppsDirectory(context);
			File dir = new File(appsDir, "appmanager");
			boolean install = false;
			File propsFile = new File(dir, "application.properties");
			if (!propsFile.isFile()) {
				install = true;
			}
			if (install == false) {
				Map props = CollectionUtils.readProperties(propsFile, null);
				String instVer = props == null ? null : (String) props
						.get("releasedate");
				if (instVer == null) {
					install = true;
				} else {
					props = CollectionUtils
							.readProperties(context,
									"file:///android_asset/appmanager.properties",
									null);
					String assetsVer = props == null ? null : (String) props
							.get("releasedate");
					// Release dates are compared as plain strings, so installed "20150310" against
					// asset "20150401" gives a negative result and triggers a reinstall.
					if (assetsVer != null && instVer.compareTo(assetsVer) < 0) {
						install = true;
					}
				}
			}
			if (install) {
				try {
					installApp("file:///android_asset/appmanager.zip", context);
				} catch (Throwable ex) {
					// A failed install removes the partly extracted appmanager directory before
					// the original error is rethrown, with IOException passed through unchanged
					// and anything else wrapped as a runtime exception.
					try {
						uninstallApp("appmanager", context);
					} catch (Throwable ex2) {
						Logger.e(TAG, "Read AppConfig.properties:", ex);
					}

					if (ex instanceof IOException) {
						throw (IOException) ex;
					} else {
						throw ExceptionUtils.toRuntimeException(ex);
					}
				}
			} else {
				Logger.i(TAG, "appmanager 已安装");
			}

		}
	}

	/**
	 * Returns null when the apps directory does not exist; otherwise one properties map per
	 * subdirectory with a readable application.properties, with other subdirectories skipped.
	 */
	public static Map[] getInstalledApps(Context context) throws IOException {
		File appsDir = getAppsDirectory(context);
		Map[] configs = null;
		if (appsDir.isDirectory()) {
			List<Map> list = new ArrayList<Map>();
			File[] dirs = appsDir.listFiles();
			for (int i = 0; i < dirs.length; i++) {
				if (dirs[i].isDirectory()) {
					File propsFile = new File(dirs[i],
							"application.properties");
					if (propsFile.isFile()) {
						Map props = CollectionUtils.readProperties(propsFile,
								null);
						if (props != null) {
							// A missing index or iconsrc is filled with the file URI of index.html
							// or appicon.png in the app directory, but only when that file exists.
							if (props.get("index") == null) {
								File file = new File(dirs[i], "index.html");
								if (file.isFile()) {
									props.put("index", file.toURI().toString());
								}
							}
							if (props.get("iconsrc") == null) {
								File file = new File(dirs[i], "appicon.png");
								if (file.isFile()) {
									props.put("iconsrc", file.toURI()
											.toString());
								}
							}
							list.add(props);
						}
					}
				}
			}
			configs = list.toArray(new Map[list.size()]);
		}
		return configs;
	}

	/**
	 * With content.index empty the default app's index is used; "*" selects content.HomePageURL or
	 * the bundled setup page; any other value is returned as is.
	 */
	public static String getIndexURL(Context context) {
		File appsDir = getAppsDirectory(context);
		if (appsDir.isFile()) {
			throw new RuntimeException();
		} else {
			if (!appsDir.isDirectory()) {
				// Creates the apps directory on first use so the default app lookup and installs
				// below have somewhere to write.
				appsDir.mkdirs();
			}
			try {
				String index = Config.getConfigValue("content.index");
				if (index == null || index.length() == 0) {
					installAppManagerIf(context);
					String defaultApp = Config
							.getConfigValue("content.defaultApp");
					if (defaultApp == null) {
						// Without content.defaultApp the appmanager app is the default.
						defaultApp = "appmanager";
					}
					File dir = getAppDirectory(context, defaultApp);
					File propsFile = new File(dir, "application.properties");
					if (propsFile.isFile()) {
						Map props = CollectionUtils.readProperties(propsFile,
								null);
						index = props == null ? null : (String) props
								.get("index");
						if (index != null) {
							return index;
						}
					}
					File file = new File(getAppDirectory(context, defaultApp),
							"index.html");
					// A default app without index.html falls back to appmanager's index.html
					// before the bundled asset page.
					if ((!file.isFile()) && (!"appmanager".equals(defaultApp))) {
						defaultApp = "appmanager";
						file = new File(getAppDirectory(context, defaultApp),
								"index.html");
					}
					if (file.isFile()) {
						return file.toURI().toString();
					}
					return "file:///android_asset/www/index.html";
				} else if ("*".equals(index)) {
					String home = Config
							.getConfigValue("content.HomePageURL");
					if (home == null || home.length() == 0) {
						home = "file:///android_asset/www/setup.html";
					}
					return home;
				} else {
					return index;
				}
			} catch (IOException ex) {
				Logger.e(TAG, "Read AppConfig.properties:", ex);
				// An IOException while installing or reading properties also falls back to the
				// bundled start page.
				return "file:///android_asset/www/index.html";
			}
		}
	}

	/**
	 * Throws IllegalArgumentException when the archive gives no id or an id that resolves outside
	 * the apps directory, and IOException for an entry that would land outside the app directory.
	 */
	public static void installApp(String surl, Context context)
			throws IOException {
		Logger.i(TAG, "安装应用 " + surl);

		InputStream source = FileHelper.openURL(context, surl);
		File tmp = null;
		FileOutputStream out = null;
		ZipFile zipFile = null;
		try {
			try {
				// ZipFile reads from a File, so the whole source is copied to a temporary file
				// first; the source stream is closed even when the copy fails.
				tmp = File.createTempFile("appTemp", "zip");
				out = new FileOutputStream(tmp);
				IOStreamUtils.copy(source, out);
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Throwable ex) {
				}
				source.close();
			}
			zipFile = new ZipFile(tmp);
			Enumeration<? extends ZipEntry> items = zipFile.entries();

			BufferedReader rd = null;

			String appID = null;
			try {
				// Only the id line is parsed: each line is split at its first '=' and both sides
				// trimmed, so "id = notes" gives "notes" and the target directory apps/notes; a
				// later id line overrides an earlier one.
				ZipEntry config = zipFile.getEntry("application.properties");
				rd = new BufferedReader(new InputStreamReader(
						zipFile.getInputStream(config), "UTF-8"));
				String str;
				while ((str = rd.readLine()) != null) {
					int p = str.indexOf('=');
					if (p > 0) {
						String name = str.substring(0, p).trim();
						if ("id".equals(name)) {
							appID = str.substring(p + 1).trim();
						}
					}
				}
			} finally {
				if (rd != null) {
					rd.close();
				}
			}

			if (appID == null) {
				throw new IllegalArgumentException("application.properties 未定义 id");
			} else {
				File dir = getAppDirectory(context, appID);
				if (!isWithin(getAppsDirectory(context), dir)) {
					throw new IllegalArgumentException("application.properties id 无效: " + appID);
				}
				dir.mkdirs();
				// The enumeration was taken before the properties were read but still yields every
				// entry, including application.properties itself, which is extracted with the
				// rest.
				while (items.hasMoreElements()) {
					ZipEntry item = items.nextElement();
					String path = item.getName();
					// Directory entries are skipped; each file entry creates its own parent
					// directories instead.
					if (!path.endsWith("/")) {
						File targetFile = new File(dir, item.getName());
						// Files already in the app directory but absent from the archive stay in
						// place, since nothing is deleted before extraction.
						if (!isWithin(dir, targetFile)) {
							throw new IOException("Invalid zip entry: " + path);
						}
						targetFile.getParentFile().mkdirs();
						InputStream in = null;
						OutputStream entryOut = null;
						try {
							in = zipFile.getInputStream(item);
							entryOut = new FileOutputStream(targetFile);
							IOStreamUtils.copy(in, entryOut);
						} finally {
							try {
								if (entryOut != null) {
									entryOut.close();
								}
							} catch (Throwable ex) {
							}
							try {
								if (in != null) {
									in.close();
								}
							} catch (Throwable ex) {
							}
						}
					}
				}
			}
		} finally {
			// The archive is closed and the temporary file deleted whether extraction succeeded or
			// not.
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (Throwable ex) {
			}

			try {
				tmp.delete();
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first; the added
	 * separator keeps a sibling such as /data/apps2/x from matching base /data/apps, and the base
	 * directory itself does not count as within.
	 */
	static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator);
	}

	/**
	 * Deletes the whole directory of the given app id through FileHelper.
	 */
	public static void uninstallApp(String appid, Context context) {
		File dir = getAppDirectory(context, appid);
		FileHelper.delete(dir);
	}

}
