/*
 * Checks the app's own updater from the settings screen against two local UpdateServer instances.
 * The first check reaches a server with the same version and shows the latest-version toast. After
 * updateUrl is switched, the second check offers 3.1.0; accepting it backs up the installed
 * package, downloads the new one and starts the installer. The recoveryTm entry then lists both
 * files, and picking the backup starts the installer on it.
 */
package ru.zenrenix.taxi064.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.DriverApp;
import ru.zenrenix.taxi064.ParkListAct;
import ru.zenrenix.taxi064.R;
import update.UpdateServer;

/** F3: the update check ("latest version", then a new one), backup, download, installer; roll back. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

	@Test
	public void updateAndRollBack() throws Exception {
		// same answers the check with 3.0.68 and newer with 3.1.0; the backup name below assumes
		// 3.0.68 is the installed version.
		UpdateServer same = new UpdateServer(0, "3.0.68"), newer = new UpdateServer(0, "3.1.0");
		same.start();
		newer.start();
		try (DriverApp run = new DriverApp()) {
			// The installed package's path, whose bytes the backup must equal.
			File installed = new File(run.app.getApplicationInfo().sourceDir);
			// The check goes to same while the download goes to newer, so switching only updateUrl
			// later is enough for a real download.
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("updateUrl", same.getUpdateUrl())
					.putString("downloadUrl", newer.getDownloadUrl()).commit();
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("the park list", 15000, () -> Core.getOnShift() && !Core.getParkingList().isEmpty());
			parks.findViewById(R.id.moreBtn).performClick();
			((View) SettingsJobTest.find(parks.findViewById(R.id.menuPanel), "Настройки").getParent()).performClick();
			PreferencesAct prefs = run.next(PreferencesAct.class);

			prefs.findPreference("appUpdater").performClick(prefs.getPreferenceScreen());
			run.await("the latest-version toast", 10000, () -> ShadowToast.getLatestToast() != null
					&& "У вас последняя версия".equals(toastText()));

			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("updateUrl", newer.getUpdateUrl()).commit();
			prefs.findPreference("appUpdater").performClick(prefs.getPreferenceScreen());
			run.await("the new-version dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "Новая версия 3.1.0".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// The backup is named from the app label and the old version, the download from the
			// new version, both in the global download folder.
			File backup = new File(PreferencesAct.sGlobalDownloadPath, "Такси 064_3.0.68.apk");
			File download = new File(PreferencesAct.sGlobalDownloadPath, "TMDriver_3.1.0.apk");
			// Peeked first so the intent stays queued for getNextStartedActivity.
			run.await("the installer", 10000, () -> shadowOf(run.app).peekNextStartedActivity() != null);
			Intent install = shadowOf(run.app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(download.getPath(), install.getData().getPath());
			assertArrayEquals(newer.getApk(), Files.readAllBytes(download.toPath()));
			// The backup is a byte-for-byte copy of the installed package.
			assertArrayEquals(Files.readAllBytes(installed.toPath()), Files.readAllBytes(backup.toPath()));
			// The download dialog ends at 100.
			assertEquals(100, PreferencesAct.sDownloadDialog.getProgress());

			prefs.findPreference("recoveryTm").performClick(prefs.getPreferenceScreen());
			ApkBrowseActivity browse = run.next(ApkBrowseActivity.class);
			ListView list = (ListView) browse.findViewById(R.id.list);
			// Exactly two rows: the backup and the download.
			assertEquals(2, list.getAdapter().getCount());
			View row = SettingsJobTest.find(list, backup.getName());
			// Clicking the backup row starts the installer on that file.
			list.performItemClick(row, list.getPositionForView(row), 0);
			install = shadowOf(run.app).getNextStartedActivity();
			assertEquals(backup.getPath(), install.getData().getPath());
		} finally {
			same.stop();
			newer.stop();
		}
	}

	/**
	 * Reads the text of R.id.text from the latest toast's view.
	 */
	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}
}
