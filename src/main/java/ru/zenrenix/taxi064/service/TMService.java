/*
 * Bound service whose binder hands clients the service instance itself. Through it they can call
 * restartApplication, which relaunches this package's launcher activity, and saveFile, which
 * writes a buffer through Utils.XorString into a private app file. The lifecycle overrides only
 * call through to the base class.
 */
package ru.zenrenix.taxi064.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;

import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.util.List;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.Utils;

public class TMService extends Service {
	private String packageName = "ru.zenrenix.taxi064";
	
	sBinder binder;
	public TMService() {
		binder = new sBinder();
	}	

	@Override
	public void onCreate() {
		super.onCreate();
	}	
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)  {
		return super.onStartCommand(intent, flags, startId);
	}

	public void restartApplication() {
		try {
			// NEW_TASK is needed because the activity is started from a service, which has no task
			// of its own.
			Intent sendIntent = new Intent()
			.setPackage(packageName)
			.addCategory("android.intent.category.LAUNCHER")
			.setAction("android.intent.action.MAIN")
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			PackageManager pm = getPackageManager();
			List<ResolveInfo> list= pm.queryIntentActivities(sendIntent, 0);
			if (list != null) {
				// only the first resolved activity is used
				for (ResolveInfo ri : list) {			
					sendIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
					break;
				}
				
				// If nothing resolves, the loop sets no class and the intent starts as an implicit
				// MAIN/LAUNCHER intent for the package. Any failure is logged, not thrown.
				startActivity(sendIntent);
			}
			else {
				Logger.error("Cannot resolve application " + packageName);
			}
		}
		catch(Exception ex) {
			Logger.error("TMService restartApplication: Cannot restart application " + ex.toString());
		}
	}

	/**
	 * An empty name or a null buffer fails at once with the declared exceptions. Errors while
	 * opening or writing are only logged, so callers cannot tell that a write failed. MODE_PRIVATE
	 * replaces any existing content of the file.
	 */
	public void saveFile(String filename, StringBuilder buffer) throws FileNotFoundException, NullPointerException {
		if ("".equals(filename))
			throw new FileNotFoundException();
		if (buffer == null)
			throw new NullPointerException();

		try {
			// The file is opened through Core's main context rather than the service's own
			// context.
			OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().openFileOutput(filename, Context.MODE_PRIVATE));
			try	{
				out.write(Utils.XorString(buffer.toString(), ""));
			} 
			finally {
				if (out != null) 
					out.close();
			}
		}
		catch(Exception ex) {
			Logger.error("TMService saveFile " + ex.toString());
		}
	}

	@Override
	public void onDestroy () {
		super.onDestroy(); 
	}

	@Override
	public void onRebind (Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind  (Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Local binder: getService returns the enclosing instance, which only works for clients in the
	 * same process.
	 */
	public class sBinder extends Binder {
		public TMService getService() {
			return TMService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
