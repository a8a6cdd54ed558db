/*
 * Entry activity that shows a loading layout, registers itself as Core's main context and deletes
 * a leftover TMDriver.apk from internal storage. It then starts and binds TMService so Core
 * receives the service instance, and either opens authorization or has Core load the app,
 * depending on a preference. The intent, connection and service are static, so startService and
 * stopService act on the last connection made, and both need Core's main context set first. After
 * the first pause, every resume brings ParkListAct to the front.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;

import java.io.File;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.ParkListAct;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.service.TMService;

public class MainAct extends Activity {

	private static Intent intent;

	private static TMService tmService;
    private Context context;
    /**
     * Set on any pause and kept static, so it outlives this instance within the process and turns
     * later resumes into a redirect.
     */
    private static boolean secondStart = false;
	public static boolean needToSendOrders = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.loading);
		context = this;
		
		// Must come before startService, which builds its intent and binding from
		// Core.getMainContext().
		Core.setMainContext(this);
		
		// Any failure while deleting is only printed, so startup goes on.
		try {
			final File apk = new File(getFilesDir(), "TMDriver.apk");
			if (apk.exists()) {
				apk.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		startService();
		
		// Preferences are initialised before the auth flag is read from them.
		Preferences.startUp();
		if (Preferences.getAuthBeforeStart()) {
			startAuth();
		} else {
			Core.startAndLoadApp();
		}
	}

    public void startAuth() {
    	startActivity(new Intent(this, AuthorizationAct.class));
    }

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume secondStart is still false, so the loading screen stays.
		if(secondStart){
			final Intent i = new Intent(context, ParkListAct.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		secondStart = true;
	}

	@Override
	protected void onStart() {
		// Set again on every start so Core points at this activity when it returns to the
		// foreground.
		Core.setMainContext(this);
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void finish() {
		super.finish();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		stopService();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		// Back finishes this activity directly and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

    static private ServiceConnection sConn = null;
    
    static public void startService() {
        intent = new Intent(Core.getMainContext(), TMService.class);
        Core.getMainContext().startService(intent);

        // The binder is cast to TMService.sBinder and the service is handed to Core; disconnection
        // does nothing, so Core keeps the last instance.
        sConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName cn, IBinder binder) {
                tmService = ((TMService.sBinder) binder).getService();
                Core.setTMService(tmService);
            }

            @Override
            public void onServiceDisconnected(ComponentName cn) {
            }
        };
        
        Core.getMainContext().bindService(intent, sConn, BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the connection created in startService, then stops the service, so startService must
     * have run first.
     */
    static public void stopService() {
        Core.getMainContext().unbindService(sConn);
        Core.getMainContext().stopService(new Intent(Core.getMainContext(), TMService.class));
    }
}
