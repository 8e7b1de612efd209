/*
 * Follows an upgrade from the confirm prompt to the installer. The download helper seeds a newer
 * version with a download URL on the test server, confirms IsUpgrade, and runs the UpgradeService
 * it started until AppContext.IS_UPGRADE_BEGIN turns false. It then opens the Install screen that
 * was started. Success and failure differ only in the URL path and in the dialog Install shows.
 */
package com.fenrivo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.AppContext;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.inc.Constant;
import com.fenrivo.service.UpgradeService;
import com.fenrivo.ui.Install;
import com.fenrivo.ui.IsUpgrade;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** 升级：确认 → UpgradeService 下载 → 广播 11000 → Install 打开一次 → 交给安装程序 */
public class UpgradeTest extends AppTestBase {

	@Test
	public void confirmedUpgradeDownloadsAndInstallsOnce() throws Exception {
		Install install = download("download/fenrivo.apk");
		// A nonempty file at the upgrade path, together with the done dialog, marks a successful
		// download.
		assertTrue(new File(AppController.getInstance().getUpgradeFilePath()).length() > 0);
		assertEquals(app.getString(R.string.setup_upgrade_download_done), dialogMessage());
		confirm();
		// The installer intent is started by Install itself, so it is read from Install's shadow.
		Intent view = shadowOf(install).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
	}

	@Test
	public void failedDownloadSaysSo() throws Exception {
		download("download/none.apk");
		assertEquals(app.getString(R.string.setup_upgrade_download_failure),
				dialogMessage());
	}

	/** 从升级提示确认开始，跑完下载服务，返回广播打开的 Install */
	private Install download(String path) throws Exception {
		// initSdDefaultPath is called first so the upgrade file path used by the service is set.
		AppController.getInstance().initSdDefaultPath();
		AppController.getInstance().initNewVersion(app, 10);
		// The newest known version is 10, and the update info names 11 with a URL on the test
		// server. A path the server lacks gives the failure case.
		AppController.getInstance().putUpdateInfo(app, 11, "新版本", server.baseUrl() + path);
		IsUpgrade ask = open(IsUpgrade.class, new Intent().putExtra("message", "新版本"));
		confirm();
		assertEquals(app.getString(R.string.setup_upgrade_service), ShadowToast.getTextOfLatestToast());
		Intent service = shadowOf(ask).getNextStartedService();
		assertEquals(UpgradeService.class.getName(), service.getComponent().getClassName());

		Robolectric.buildService(UpgradeService.class, service).create().startCommand(0, 1);
		// The download is over once the static flag is false. The clock then moves by
		// Constant.DELAY_TIME so the delayed Install start takes place.
		waitUntil(() -> !AppContext.IS_UPGRADE_BEGIN);
		idleFor(Constant.DELAY_TIME);
		Intent installIntent = nextStarted();
		assertEquals(Install.class.getName(), installIntent.getComponent().getClassName());
		// Exactly one Install start is allowed, so a second intent here fails the test.
		assertNull(nextStarted());
		return open(Install.class, installIntent);
	}
}
