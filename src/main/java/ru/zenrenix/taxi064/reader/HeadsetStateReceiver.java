/*
 * Forwards headset plug broadcasts to the attached CardReaderAct as a dongle-ready flag. deattach
 * and attach swap the target, and while none is attached, broadcasts are ignored.
 */
package ru.zenrenix.taxi064.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetStateReceiver extends BroadcastReceiver {
    CardReaderAct activity;

    public HeadsetStateReceiver(CardReaderAct activity) {
	this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	if (intent.getAction().equalsIgnoreCase(android.content.Intent.ACTION_HEADSET_PLUG)
		&& activity != null) {
	    // A missing "state" extra gives -1, which, like 0, reports the dongle as not ready.
	    int state = intent.getIntExtra("state", -1);
	    activity.setDongleReady(state == 1);
	}
    }

    public void deattach() {
	activity = null;
    }

    public void attach(CardReaderAct activity) {
	this.activity = activity;
    }
}
