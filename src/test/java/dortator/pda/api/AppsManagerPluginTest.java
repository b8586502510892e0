/*
 * Robolectric test of the appsManager plugin. zip writes a small web-app archive; the test
 * installs two such archives and lists the installed apps. It then has an archive without an id
 * rejected and uninstalls one app.
 */
package dortator.pda.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dortator.pda.app.AppHarness;

/** Job 13: installing, listing and removing a web-app zip through appsManager. */
@RunWith(RobolectricTestRunner.class)
public class AppsManagerPluginTest {
	/**
	 * Writes an archive holding application.properties with the given text plus an index.html, and
	 * returns the file: URI that installApp takes.
	 */
	static String zip(File file, String props) throws Exception {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		zos.putNextEntry(new ZipEntry("application.properties"));
		zos.write(props.getBytes("UTF-8"));
		zos.putNextEntry(new ZipEntry("index.html"));
		zos.write("<html>demo</html>".getBytes("UTF-8"));
		zos.close();
		return file.toURI().toString();
	}

	@Test
	public void installListUninstall() throws Exception {
		AppHarness app = new AppHarness();
		File dir = app.activity.getCacheDir();
		app.exec("appsManager", "installApp", zip(new File(dir, "demo.zip"), "id=demo\nname=Demo\n"));
		String apps = app.exec("appsManager", "getInstalledApps");
		// Each listed app carries its id, its name and the path of its index.html under a
		// directory named by the id.
		assertTrue(apps, apps.contains("id:\"demo\"") && apps.contains("name:\"Demo\"") && apps.contains("/demo/index.html"));

		// spaces around the equals sign
		app.exec("appsManager", "installApp", zip(new File(dir, "shop.zip"), "id = shop\nname = Shop\n"));
		apps = app.exec("appsManager", "getInstalledApps");
		assertTrue(apps, apps.contains("id:\"shop\"") && apps.contains("/shop/index.html"));

		// A properties file with no id makes installApp answer a script Error, and no app by that
		// name is listed afterwards.
		String noId = app.exec("appsManager", "installApp", zip(new File(dir, "bad.zip"), "name=NoId\n"));
		assertTrue(noId, noId.startsWith("new Error("));
		assertFalse(app.exec("appsManager", "getInstalledApps").contains("NoId"));

		// uninstallApp takes the id, after which the listing no longer mentions it.
		app.exec("appsManager", "uninstallApp", "demo");
		assertFalse(app.exec("appsManager", "getInstalledApps").contains("demo"));
	}
}
