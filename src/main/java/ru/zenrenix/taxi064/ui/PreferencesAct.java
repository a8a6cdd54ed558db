/*
 * Shows the main settings screen: it loads the preference tree from R.xml.preferences, fills each
 * entry's summary from the shared Preferences store, and wires click listeners that open
 * sub-screens or start an update check. update() runs once in onCreate and again whenever the
 * change handler installed in onResume gets a message, so summaries follow edits made elsewhere.
 * updateReceiver is registered only between onResume and onPause and handles five actions: it
 * opens the new-version prompt, shows toasts or dismisses the progress dialogs. Accepting the
 * prompt copies the installed APK to external storage, then runs UpdateUtil with the stored or
 * default download URL.
 */
package ru.zenrenix.taxi064.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.utils.CheckVersion;
import ru.zenrenix.taxi064.utils.UpdateUtil;
import ru.zenrenix.taxi064.utils.Utils;

/**
 * Окно настроек
 *
 */
public class PreferencesAct extends PreferenceActivity {
	/**
	 * Holds this activity so the anonymous click listeners in update() can build Intents. It is
	 * set in onCreate before update() first runs.
	 */
	private Context activity;
	/**
	 * Read from the launching Intent's "auth" extra. When true, the authBeforeStart entry is
	 * disabled.
	 */
	private boolean isAuth = false;

	/**
	 * Progress dialog for the version check, built in onCreateDialog for DIALOG_UPDATE_PROGRESS.
	 */
	private ProgressDialog mUpdateDialog;
	/**
	 * Static and public, so code outside this activity can reach the download progress dialog. It
	 * is replaced each time onCreateDialog builds DIALOG_DOWNLOAD_PROGRESS.
	 */
	public static ProgressDialog sDownloadDialog;

	private AlertDialog.Builder mAlertDialogBuilder;

	private IntentFilter mIntentFilter;

	/**
	 * Ids passed to showDialog and dismissDialog; onCreateDialog switches on them.
	 */
	public static final int DIALOG_UPDATE_PROGRESS = 0;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 1;

	/**
	 * Read by onCreateUpdateDialog for the prompt title and by onCreateDialog for the download
	 * message, so it should be set before the prompt opens.
	 */
	public static String sNewVersionName;
	/**
	 * Computed once, when the class loads. exportToSdcard writes its APK copy into this folder.
	 */
	public static String sGlobalDownloadPath = Environment
			.getExternalStorageDirectory() + "/TMDriver/downloads/";

	public static String getNewVersionName() {
		return sNewVersionName;
	}

	public static void setNewVersionName(String sNewVersionName) {
		PreferencesAct.sNewVersionName = sNewVersionName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme comes before super.onCreate so the theme applies to the views the activity
		// creates.
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);

		activity = this;

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		addPreferencesFromResource(R.xml.preferences);

		// Рассылки о проверке и загрузке обновления
		mIntentFilter = new IntentFilter();
		mIntentFilter
				.addAction("ru.zenrenix.taxi064.broadcast.tmdriverneedtoupdate");
		mIntentFilter
				.addAction("ru.zenrenix.taxi064.broadcast.tmdriverdontupdate");
		mIntentFilter.addAction("ru.zenrenix.taxi064.broadcast.dialogupdatedismiss");
		mIntentFilter.addAction("ru.zenrenix.taxi064.broadcast.dialogdownloaddismiss");
		mIntentFilter.addAction("ru.zenrenix.taxi064.broadcast.downloadfailed");

		// Only the "auth" extra is read. A missing Bundle, or a Bundle without the key, leaves
		// isAuth false.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			isAuth = extras.getBoolean("auth", false);
		}
		else
		{
			isAuth = false;
		}

		// update() needs the preference tree loaded above and the activity field set, because its
		// listeners capture activity.
		update();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so update broadcasts that arrive while the
		// screen is paused are not handled.
		registerReceiver(updateReceiver, mIntentFilter);

		// A fresh Handler is installed on every resume. Any message it receives, whatever its
		// content, refreshes the summaries, and update() runs on the thread that created the
		// Handler.
		Preferences.setChangeHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				update();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(updateReceiver);

		// The change handler is cleared and Preferences is told the screen closed only when the
		// activity is really finishing. An ordinary pause keeps the handler installed.
		if (isFinishing()) {
			Preferences.setChangeHandler(null);
			Preferences.preferencesWasClosed();
		}
	}

	/**
	 * Reruns on every change message, so all listeners are attached again each time, replacing the
	 * earlier ones. Everything sits in one try block: an exception, such as a null Preference for
	 * a key absent from the XML, is printed and skips every step after it.
	 */
	private void update() throws NullPointerException {

		try {
			Preference p = findPreference("address");
			p.setSummary(Preferences.getPreferences().getString("address", ""));
			p = findPreference("port");
			p.setSummary(Preferences.getPreferences().getString("port", ""));
			p = findPreference("login");
			p.setSummary(Preferences.getPreferences().getString("login", ""));
			// The password itself is never shown. An empty value gives an empty summary, and
			// anything else gives three asterisks.
			p = findPreference("password");
			if (Preferences.getPreferences().getString("password", "").equals(""))
				p.setSummary("");
			else
				p.setSummary("***");
			p = findPreference("carid");
			p.setSummary(Preferences.getPreferences().getString("carid", "0"));

			// Only "0" selects the light label; any other value, including empty, shows the dark
			// label. The font entry below follows the same rule.
			p = findPreference("theme");
			if (Preferences.getPreferences().getString("theme", "").equals("0"))
				p.setSummary(R.string.pref_theme_light);
			else
				p.setSummary(R.string.pref_theme_dark);
			p = findPreference("font");
			if (Preferences.getPreferences().getString("font", "").equals("0"))
				p.setSummary("Нормальный");
			else
				p.setSummary("Крупный");

			// Three cases. Empty means no notification, "0" means the message stays until closed,
			// and any other value is shown as seconds; for example, "15" gives "Показывать: 15
			// сек.".
			p = findPreference("freeOrderShowMessagePeriod");
			if (Preferences.getPreferences().getString("freeOrderShowMessagePeriod", "").equals(""))
				p.setSummary("Не уведомлять");
			else if (Preferences.getPreferences().getString("freeOrderShowMessagePeriod", "").equals("0"))
				p.setSummary("Показывать: пока пользователь не закроет");
			else
				p.setSummary("Показывать: " + Preferences.getPreferences().getString("freeOrderShowMessagePeriod", "") + " сек.");

			p = findPreference("parks");
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(activity, ParkPreferencesAct.class);
					// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the sub-screen
					// forward instead of stacking another copy. The other sub-screen listeners use
					// the same flag.
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					return true;
				}
			});

			p = findPreference("sound");
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(activity, SoundPreferencesAct.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					return true;
				}
			});

			p = findPreference("device");
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(activity,
							DevicePreferencesAct.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					return true;
				}
			});

			p = findPreference("cardReader");
			// Utils.checkVersion compares the device release with "2.2.1", and results 1 or 0
			// enable the card reader entry. Any other result disables the entry and also writes 0
			// through setUseCardReader, so the stored setting is switched off on those devices.
			String carVersionSystem = Build.VERSION.RELEASE;
			int resultCheck = Utils.checkVersion(carVersionSystem, "2.2.1");
			if (resultCheck == 1
					|| resultCheck == 0) {
				p.setEnabled(true);
			} else {
				p.setEnabled(false);
				Preferences.setUseCardReader(0);
			}
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent i = new Intent(activity, CardReaderPreferencesAct.class);
						i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(i);
					} catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
					return true;
				}
			});

			p = findPreference("exportRoute");
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(activity,
							RoutePreferencesAct.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					return true;
				}
			});

			p = findPreference("appUpdater");
			// The summary is the current_version string followed directly by app_version.
			String currentVersion = getString(R.string.current_version)
					+ getString(R.string.app_version);
			p.setSummary(currentVersion);
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					try {
						// The checking dialog is shown before CheckVersion starts. It is dismissed
						// when the dialogupdatedismiss action reaches updateReceiver.
						showDialog(DIALOG_UPDATE_PROGRESS);

						CheckVersion cv = new CheckVersion(PreferencesAct.this);
						cv.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});

            p = findPreference("recoveryTm");
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent i = new Intent(PreferencesAct.this, ApkBrowseActivity.class);
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });

			// When the screen was opened with auth set, this entry cannot be changed.
			p = findPreference("authBeforeStart");
			p.setEnabled(!isAuth);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds and shows the prompt offering the new version when the needtoupdate action arrives.
	 * If external storage is not mounted, the no-sdcard text is put in front of the usual message.
	 */
	private void onCreateUpdateDialog() {

		mAlertDialogBuilder = new AlertDialog.Builder(this);
		mAlertDialogBuilder
				.setTitle(getString(R.string.new_version_caption)
						+ getNewVersionName());
		String dialogMessage;
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			dialogMessage = getString(R.string.no_sdcard_need_copy)
					+ getString(R.string.new_version_text);
		} else {
			dialogMessage = getString(R.string.new_version_text);
		}

		mAlertDialogBuilder
				.setMessage(dialogMessage)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.s_download),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The current APK is copied out first, and the copy finishes
								// before the download dialog appears and UpdateUtil starts. The
								// URL is the stored "downloadUrl", or R.string.download_url when
								// that key is unset.
								exportToSdcard();
								showDialog(DIALOG_DOWNLOAD_PROGRESS);

								UpdateUtil dl = new UpdateUtil(
										PreferencesAct.this,
										Preferences.getPreferences().getString("downloadUrl", getString(R.string.download_url)));
								dl.execute();
							}
						})
				.setNegativeButton(getString(R.string.s_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		// Shown directly rather than through showDialog, so it is not one of the dialogs
		// onCreateDialog manages.
		AlertDialog alertDialog = mAlertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * The framework calls this the first time showDialog uses an id and caches the result for
	 * later calls. Each branch also calls show() itself, and an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_UPDATE_PROGRESS:
			mUpdateDialog = new ProgressDialog(this);
			mUpdateDialog.setMessage(getString(R.string.update_checking));
			mUpdateDialog.setCancelable(true);
			mUpdateDialog.show();
			dialog = mUpdateDialog;

			break;

		case DIALOG_DOWNLOAD_PROGRESS:
			sDownloadDialog = new ProgressDialog(this);
			sDownloadDialog.setMessage(getString(R.string.downloading)
					+ getString(R.string.app_name) + " "
					+ getNewVersionName());
			// Horizontal style shows a bar with numeric progress instead of a spinner.
			sDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			sDownloadDialog.setCancelable(true);
			sDownloadDialog.show();
			dialog = sDownloadDialog;

			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Maps each of the five registered actions to one UI step and ignores any other action. The
	 * dismiss actions expect the matching dialog to have been shown through showDialog, because
	 * dismissDialog throws IllegalArgumentException for an id it never showed.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					"ru.zenrenix.taxi064.broadcast.tmdriverneedtoupdate")) {

				onCreateUpdateDialog();

			} else if (intent.getAction().equals(
					"ru.zenrenix.taxi064.broadcast.tmdriverdontupdate")) {
				Core.showToast(getString(R.string.this_is_last_version));

			} else if (intent.getAction().equals(
					"ru.zenrenix.taxi064.broadcast.dialogupdatedismiss")) {
				dismissDialog(DIALOG_UPDATE_PROGRESS);

			} else if (intent.getAction().equals(
					"ru.zenrenix.taxi064.broadcast.dialogdownloaddismiss")) {
				dismissDialog(DIALOG_DOWNLOAD_PROGRESS);

			} else if (intent.getAction().equals(
					"ru.zenrenix.taxi064.broadcast.downloadfailed")) {
				Core.showToast(getString(R.string.download_failed));

			}
		}
	};

	/**
	 * Copies this app's installed APK (sourceDir) to sGlobalDownloadPath as
	 * "<label>_<app_version>.apk". For example, label "X" and version "1.2" give "X_1.2.apk". If
	 * the copy fails, the failure toast is shown.
	 */
	private void exportToSdcard() {
		String inputPath = this.getApplication().getApplicationInfo().sourceDir;
		String outFileName = this.getApplication().getApplicationInfo().loadLabel(
				getPackageManager()).toString();

		try {
			File apkFile = new File(inputPath);
			String exportOutPutPath = sGlobalDownloadPath + outFileName + "_"
					+ getString(R.string.app_version) + ".apk";
			// Creates the whole folder chain if it is missing. Its result is not checked, so a
			// failure surfaces as FileNotFoundException from the output stream.
			new File(sGlobalDownloadPath).mkdirs();
			File outPutFile = new File(exportOutPutPath);
			FileInputStream fis = new FileInputStream(apkFile);
			FileOutputStream fos = new FileOutputStream(outPutFile);

			byte[] buf = new byte[1024];
			int i = 0;
			// read returns -1 at end of file. Copying in 1024-byte chunks, a 2500-byte APK takes
			// writes of 1024, 1024 and 452 bytes.
			while ((i = fis.read(buf)) > 0) {
				fos.write(buf, 0, i);
			}
			fis.close();
			fos.close();

			// The success toast appends the full output path.
			Core.showToastLong(
					getString(R.string.backup_successful)
							+ exportOutPutPath,
					Toast.LENGTH_LONG);
		} catch (FileNotFoundException e) {
			Core.showToastLong(
					getString(R.string.backup_unsuccessful), Toast.LENGTH_LONG);

		} catch (IOException e) {
			Core.showToastLong(
					getString(R.string.backup_unsuccessful), Toast.LENGTH_LONG);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The camera key is consumed and triggers Core.alarm(); every other key gets default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			Core.alarm();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		// If Core has no main context, the whole process exits before the activity starts.
		// Otherwise an analytics session begins here and ends in onStop.
		if (Core.getMainContext() == null)
			System.exit(0);
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
