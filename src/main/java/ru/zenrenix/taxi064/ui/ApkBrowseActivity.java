/*
 * Lists the .apk files in the download folder taken from PreferencesAct and opens the system
 * package installer for a tapped entry. update() scans the folder once on create and keeps only
 * names ending in ".apk". It closes the screen with a toast when storage is not mounted, the
 * folder is missing or its listing is empty or unreadable. The adapter and the click listener both
 * index the same list by position. The activity result stays cancelled, and the camera key raises
 * the Core alarm.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;

public class ApkBrowseActivity extends Activity {
	private ArrayList<Elem>	list	= new ArrayList<Elem>();

	private static final String APK_FILE_TYPE = ".apk";
	
	private ListView		listView;
	private ListAdapter	listAdapter;

	/**
	 * Read once when the activity is constructed, so a changed download path only applies to a new
	 * instance of this screen.
	 */
	private String			curPath	= PreferencesAct.sGlobalDownloadPath;

	private Activity context;

	private class ListAdapter extends BaseAdapter {

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			if (row == null) {
				// Rows are recycled through convertView and inflated only when none is passed in.
				row = context.getLayoutInflater().inflate(R.layout.simple_list_1row, null);
			}

			TextView text = (TextView) row.findViewById(R.id.text);

			// Only file entries get their name written and enabled. Entries are filtered by name
			// alone, so a directory named with ".apk" also reaches the list.
			if (!list.get(position).isDir) {

				text.setText(list.get(position).name);
				text.setEnabled(true);
			}

			return row;
		}

	}

	private class Elem {
		public boolean	isDir;
		public String	name;
		public String path;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setTheme(Preferences.getTheme());

		super.onCreate(savedInstanceState);

		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		context = this;

		setResult(RESULT_CANCELED);

		setContentView(R.layout.simple_list);

		listView = (ListView) findViewById(R.id.list);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new ListOnItemClickListener());

		update();
	}


	private class ListOnItemClickListener implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Positions at or past the list size are ignored.
			if (position < list.size()) {
				Elem e = list.get(position);
				// The file Uri with the package-archive MIME type makes the system offer its
				// installer for the chosen file.
				Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(e.path)),
		                "application/vnd.android.package-archive");
				startActivity(promptInstall);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;

        // The camera key raises the alarm instead of its default action, and the event is reported
        // as handled.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            Core.alarm();
			res = true;
		} else
			res = super.onKeyDown(keyCode, event);

		return res;
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, "");
	}

    @Override
    protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
    
	private void update() {

    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		Core.showToastLong(getString(R.string.no_sdcard), Toast.LENGTH_SHORT);
    		finish();
    	}
    	else {
    		list.clear();

    		File file = new File(curPath);

    		if (file.exists()) {
    			File[] files = file.listFiles();

    			// listFiles returns null when the folder cannot be read. A folder that has files
    			// but no .apk passes this check and shows an empty list.
    			if (files != null && files.length > 0) {
					for (File f : files) {
    					Elem e = new Elem();
    					e.name = f.getName();
    					e.isDir = f.isDirectory();
    					e.path = f.getPath();
    					if (e.name.endsWith(APK_FILE_TYPE))
    					{
    						list.add(e);
    					}
    				}
    			}
    			else {
    				Core.showToastLong(getString(R.string.no_results) + curPath, Toast.LENGTH_SHORT);
    				finish();
    			}

    			// Reached even after finish() in the branch above, since finish() does not return
    			// early. The list refresh and the caption update still run.
    			listAdapter.notifyDataSetChanged();
    			// The selection goes back to the top after each scan.
    			listView.setSelection(0);

    			((TextView) findViewById(R.id.captionText)).setText(curPath);
    		}
    		else {
    			Core.showToastLong(getString(R.string.no_results)+curPath, Toast.LENGTH_SHORT);
    			finish();
    		}
    	}
	}
}
