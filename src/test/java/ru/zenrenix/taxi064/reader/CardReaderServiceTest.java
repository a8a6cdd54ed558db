package ru.zenrenix.taxi064.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** F4: a plugged reader is pinged, powered, and a swipe heard on the microphone reaches the client as a track. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderServiceTest {
    private final List<Bundle> events = new ArrayList<Bundle>();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void swipeSamplesBecomeTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ReaderSignal mic = new ReaderSignal();
        ShadowAudioRecord.setSource(mic);
        Intent bind = new Intent(app, CardReaderService.class).putExtra("MESSENGER", new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.getData());
            }
        }));
        CardReaderService service = Robolectric.buildService(CardReaderService.class, bind).create().get();
        service.onBind(bind);

        mic.frame("69 4d 61 67 50 61 79 20 76 31");          // the reader answers the ping with its version
        waitFor("started");
        StringBuilder track = new StringBuilder("3b");           // ;4111111111111111=2512...?
        for (char c : "4111111111111111=25121010000012345678?".toCharArray())
            track.append(' ').append(Integer.toHexString(c));
        mic.frame(track.toString());
        Bundle b = waitFor("track");
        assertEquals(track.toString().replace(" ", "") + "000000000000", b.getString("track"));
        service.onUnbind(bind);
    }

    private Bundle waitFor(String key) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Bundle b : events)
                if (b.containsKey(key)) return b;
            Thread.sleep(20);
        }
        assertTrue("no " + key + " in " + events, false);
        return null;
    }
}
