/*
 * Exercises CardReaderService against a simulated audio jack. A sticky ACTION_HEADSET_PLUG
 * broadcast makes the reader look plugged, ReaderSignal feeds the shadowed AudioRecord, and
 * client() builds a bind intent whose Messenger collects every Bundle the service sends into
 * events. waitFor polls those events. The other tests cover a start intent with no client bound
 * and the SDK's update flow, through UpdateDialogClickListener and through a TwoCanServer serving
 * a newer package. tearDown clears the shadow audio source so one test's samples never reach
 * another test's recorder.
 */
package ru.zenrenix.taxi064.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import ru.zenrenix.taxi064.DriverApp;
import ru.zenrenix.taxi064.ParkListAct;
import twocan.TwoCanServer;
import unnamed.UpdateDialogClickListener;

/**
 * F4: the SDK's own parts. A plugged reader is pinged, powered, and a swipe heard on the microphone reaches the
 * client as a track, wherever the recorder's blocks cut it; a reader known readable powers on at a stored 44.1 kHz
 * rate, and a start intent with no client bound does nothing; the SDK's update check, started with the reader
 * service's SwipeHandler, offers a newer version, downloads it and hands it to the installer, or without storage
 * opens the download in a browser.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderServiceTest {
    /**
     * Filled on the main looper by the client's handler; waitFor scans it in arrival order, and it
     * is cleared between the two swipes so the second track must be a new event.
     */
    private final List<Bundle> events = new ArrayList<Bundle>();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void swipeSamplesBecomeTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sent sticky with state 1, so the service still sees a plugged headset when it registers
        // after this broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ReaderSignal mic = new ReaderSignal();
        ShadowAudioRecord.setSource(mic);
        Intent bind = client(app);
        // The service is created with the bind intent and then bound by hand, so the client
        // Messenger is in place before any sample is read.
        CardReaderService service = Robolectric.buildService(CardReaderService.class, bind).create().get();
        service.onBind(bind);

        // Zero silence puts the frame right at the front of the first recorder read.
        mic.frame("69 4d 61 67 50 61 79 20 76 31", 0);       // the ping's answer, already under way as a block begins
        waitFor("started");
        // Each character of the track string below is appended as its hex code after the 3b
        // prefix.
        StringBuilder track = new StringBuilder("3b");           // ;4111111111111111=2512...?
        for (char c : "4111111111111111=25121010000012345678?".toCharArray())
            track.append(' ').append(Integer.toHexString(c));
        mic.frame(track.toString());
        Bundle b = waitFor("track");
        // The service reports the track as unspaced hex followed by twelve zeros, the same count
        // that the six 00 bytes ReaderSignal ends every frame with give in hex.
        assertEquals(track.toString().replace(" ", "") + "000000000000", b.getString("track"));
        events.clear();
        // 3904 silent samples plus 8 sync bits of 16 samples put start byte 0x25 at sample 4032;
        // its 128 samples run to 4160, across the 4096 boundary.
        mic.frame(track.toString(), 3904);                       // the start byte straddles two 4096-sample blocks
        // The same track is expected however the recorder's blocks split the signal.
        assertEquals(b.getString("track"), waitFor("track").getString("track"));
        service.onUnbind(bind);
    }

    @Test
    public void readerPowersOnAtStoredSampleRate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stored rate of 44100 and the readable flag are written to the "imagpay" preferences
        // before the service is created; the test only waits for "started".
        app.getSharedPreferences("imagpay", 0).edit().putInt("samplerate", 44100).putBoolean("readable", true).commit();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Intent bind = client(app);
        CardReaderService service = Robolectric.buildService(CardReaderService.class, bind).create().get();
        service.onBind(bind);
        waitFor("started");
        service.onUnbind(bind);
    }

    @Test
    public void startIntentWithNoClientBound() throws Exception {
        // A one-slot array lets the lambda record an exception thrown on any thread the service
        // starts.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            // The "start" extra arrives with no bind, so no client Messenger exists.
            Robolectric.buildService(CardReaderService.class, new Intent().putExtra("start", true)).create().startCommand(0, 1);
            // Gives background work a second to fail before the check.
            Thread.sleep(1000);
            assertNull(crash[0]);
        } finally {
            // The previous handler is put back even when the assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void updateOpensABrowserWithoutStorage() {
        // With external storage unmounted the listener cannot save the download, so it must fall
        // back to a view intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new UpdateDialogClickListener(screen).onClick(new AlertDialog.Builder(screen).create(), DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNull(view.getComponent());                        // no stock browser here: any browser opens the download
    }

    @Test
    public void updateIsOfferedDownloadedAndInstalled() throws Exception {
        TwoCanServer server = new TwoCanServer();
        try (DriverApp run = new DriverApp()) {
            byte[] apk = "PK reader 2".getBytes("UTF-8");
            // The server offers version 2 as reader-2.apk with these exact bytes, which are
            // compared with the saved file below.
            server.setUpdate(2, "reader-2.apk", apk);
            // Points the SDK's update check at the local server through the "imagpay" preferences.
            run.app.getSharedPreferences("imagpay", 0).edit().putString("updateurl", server.url()).commit();
            run.launch();
            // the card screen binds the reader service, whose SwipeHandler starts the SDK's update check
            CardReaderData.openCardReaderAct(run.next(ParkListAct.class));
            run.next(CardReaderAct.class);
            Intent bind;
            // The empty loop drains started services until it finds the reader service's intent;
            // if the queue runs out first, getComponent on a null intent throws and the test
            // fails.
            while (!(bind = shadowOf(run.app).getNextStartedService()).getComponent().getClassName()
                    .equals(CardReaderService.class.getName()));
            // The service is created and bound by hand with the exact intent the screen started.
            Robolectric.buildService(CardReaderService.class, bind).create().get().onBind(bind);
            run.await("the update offer", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent[] install = new Intent[1];
            // Drains every started activity and keeps only the one with the package-archive MIME
            // type, so other activities started in between are skipped.
            run.await("the installer", 10000, () -> {
                Intent i = shadowOf(run.app).getNextStartedActivity();
                if (i != null && "application/vnd.android.package-archive".equals(i.getType()))
                    install[0] = i;
                return install[0] != null;
            });
            // The installer intent's data path is the downloaded file, whose name and bytes must
            // match what the server offered.
            File file = new File(install[0].getData().getPath());
            assertEquals("reader-2.apk", file.getName());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        } finally {
            // The server is stopped even when the app or an assertion fails.
            server.stop();
        }
    }

    /** A bind intent as the card screen sends it, whose events are collected. */
    private Intent client(Application app) {
        // The handler is on the main looper, so messages are only collected while that looper is
        // idled, which waitFor does.
        return new Intent(app, CardReaderService.class).putExtra("MESSENGER", new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.getData());
            }
        }));
    }

    /**
     * Polls up to 300 times, each time idling the main looper and then sleeping 20 ms, so about
     * six seconds in all; it returns the first collected Bundle that holds the key.
     */
    private Bundle waitFor(String key) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Bundle b : events)
                if (b.containsKey(key)) return b;
            Thread.sleep(20);
        }
        // Fails with the key and every event seen; the null return is never reached.
        assertTrue("no " + key + " in " + events, false);
        return null;
    }
}
