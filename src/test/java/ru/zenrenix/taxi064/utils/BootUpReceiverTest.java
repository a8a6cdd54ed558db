/*
 * Checks under Robolectric that BootUpReceiver is registered in the manifest for BOOT_COMPLETED,
 * then sends it the broadcast twice: once with no preference stored and once after setting the
 * flag.
 */
package ru.zenrenix.taxi064.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A7: the boot broadcast starts the app only when restartTMDriver is set. */
@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {

    @Test
    public void bootStartsMainActOnlyWhenRestartIsSet() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the broadcast inside the app's own package reads the manifest entry, so a
        // receiver left out of the manifest fails here even if onReceive works.
        List<ResolveInfo> receivers = app.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0);
        assertEquals(BootUpReceiver.class.getName(), receivers.get(0).activityInfo.name);

        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // No restartTMDriver value is stored yet, so nothing may be started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // commit writes at once, so the receiver on the next line already sees the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("restartTMDriver", true).commit();
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("ru.zenrenix.taxi064.ui.MainAct", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
