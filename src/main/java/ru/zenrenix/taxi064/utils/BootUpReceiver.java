/*
 * On device boot, reopens the app's main screen when the stored "restartTMDriver" preference is
 * true; otherwise it does nothing.
 */
package ru.zenrenix.taxi064.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootUpReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction()!= null && context != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
		{
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
			boolean connectDrivApp = sPref.getBoolean("restartTMDriver", false);
			if(connectDrivApp)
			{
				// Reuses the boot intent and retargets it to MainAct; NEW_TASK is required because
				// a receiver context has no activity task to start into.
				intent.setClassName("ru.zenrenix.taxi064", "ru.zenrenix.taxi064.ui.MainAct").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				context.startActivity(intent);
			}
		}
	}
}
