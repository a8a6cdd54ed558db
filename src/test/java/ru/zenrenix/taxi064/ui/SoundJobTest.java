/*
 * Sets the message sound through SoundPreference and the BrowseFileAct picker, then checks that
 * the sound plays for a server message and that four other events play their raw resources one
 * after another. A MediaInfoProvider on ShadowMediaPlayer records each prepared source and its
 * uptime, and it is the single place where plays are observed. pick walks the picker down to a
 * file created under target/sounds.
 */
package ru.zenrenix.taxi064.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.DriverApp;
import ru.zenrenix.taxi064.ParkListAct;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.SoundManager;
import ru.zenrenix.taxi064.SoundManager.SoundEvents;
import ru.zenrenix.taxi064.SoundPreference;

/** F2: the message sound chosen with SoundPreference + BrowseFileAct; the other events play their raw sounds in turn. */
@RunWith(RobolectricTestRunner.class)
public class SoundJobTest {

	@Test
	public void chosenFileAndRawSounds() throws Exception {
		List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
		List<Long> startTimes = Collections.synchronizedList(new ArrayList<Long>());
		// Every prepared source passes through this provider, so played keeps the order of plays
		// and startTimes the uptime of each; each one is reported as lasting 50 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			startTimes.add(SystemClock.uptimeMillis());
			return new ShadowMediaPlayer.MediaInfo(50, 0);
		});
		// An absolute path, so the picker can be walked from "/" one name at a time.
		File ding = new File("target/sounds/ding.wav").getAbsoluteFile();
		ding.getParentFile().mkdirs();
		// Only a RIFF header is written; the player is shadowed, so the content is never decoded.
		Files.write(ding.toPath(), new byte[] {'R', 'I', 'F', 'F'});
		// The expected source for the equality checks below.
		DataSource dingSource = DataSource.toDataSource(ding.getPath());

		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("the park list", 15000, () -> Core.getOnShift() && !Core.getParkingList().isEmpty());
			parks.findViewById(R.id.moreBtn).performClick();
			((View) SettingsJobTest.find(parks.findViewById(R.id.menuPanel), "Настройки").getParent()).performClick();
			PreferencesAct prefs = run.next(PreferencesAct.class);
			prefs.findPreference("sound").performClick(prefs.getPreferenceScreen());
			SoundPreferencesAct sounds = run.next(SoundPreferencesAct.class);

			SoundPreference message = (SoundPreference) sounds.findPreference("messageSound");
			message.performClick(sounds.getPreferenceScreen());
			Dialog dialog = message.getDialog();
			dialog.findViewById(R.id.browseButton).performClick();
			BrowseFileAct browse = run.next(BrowseFileAct.class);
			// The request is kept so the picker's result can be delivered by hand.
			ShadowActivity.IntentForResult request = shadowOf(sounds).getNextStartedActivityForResult();
			// No /sdcard/ on this host: the picker starts at "/"; the driver walks down to the file.
			for (String name : ding.getPath().substring(1).split("/"))
				pick(browse, name);
			// Picking the file ends the picker with RESULT_OK.
			assertEquals(Activity.RESULT_OK, shadowOf(browse).getResultCode());
			// Handing the result back fills the dialog's edit text with the chosen path.
			shadowOf(sounds).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(browse).getResultIntent());
			assertEquals(ding.getPath(), ((EditText) dialog.findViewById(R.id.editText)).getText().toString());

			dialog.findViewById(R.id.playButton).performClick();
			// The play button plays the file that was just chosen.
			assertEquals(dingSource, played.get(played.size() - 1));
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			run.idle();
			assertEquals(ding.getPath(), message.getSummary());

			// Cleared so the message sound lands at index 0 and the raw sounds at 1 to 4.
			played.clear();
			run.server.sendMessage("102", "Тест");
			run.await("the message sound", 10000, () -> played.contains(dingSource));
			SoundEvents[] events = {SoundEvents.InternalMessage, SoundEvents.IncomingOrder, SoundEvents.FreeOrder,
					SoundEvents.RefuseOrder};
			int[] raws = {R.raw.talk, R.raw.protect, R.raw.inv1, R.raw.basetry};
			for (SoundEvents e : events)
				SoundManager.playEvent(e);
			// One message sound plus the four raw sounds.
			run.await("the raw sounds", 10000, () -> played.size() == 1 + raws.length);
			// Raw sounds are compared as android.resource URIs built from the package name and
			// resource id, in event order.
			for (int i = 0; i < raws.length; i++)
				assertEquals(DataSource.toDataSource("android.resource://" + run.app.getPackageName() + "/" + raws[i]),
						played.get(1 + i));
			// queued sounds play one after another (50 ms each), none cut off by the next request
			assertTrue(startTimes.get(startTimes.size() - 1) - startTimes.get(startTimes.size() - raws.length) >= 3 * 50);
		}
	}

	/** Taps the row of the picker that shows this name ("[ name ]" for a folder). */
	private static void pick(BrowseFileAct browse, String name) {
		// Builds each row's view through the adapter to read its text; folder rows are shown in
		// brackets, and the first matching row is clicked.
		ListView list = (ListView) browse.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String text = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString();
			if (text.equals(name) || text.equals("[ " + name + " ]")) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		// When no row matches, the failure shows the picker's caption for the folder it is in.
		throw new AssertionError(name + " not in " + ((TextView) browse.findViewById(R.id.captionText)).getText());
	}
}
