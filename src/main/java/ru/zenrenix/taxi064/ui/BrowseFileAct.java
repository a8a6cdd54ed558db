/*
 * Lets the user pick a file by browsing the file system, starting in /sdcard/. update() lists
 * curPath into the shared list, adds a ".." entry below the root, sorts the list with sort and
 * sortCompare, and refreshes the ListView through ListAdapter. Clicking a readable directory moves
 * curPath there and calls update again. Clicking a file returns its path in the "file" extra with
 * RESULT_OK. curPath survives recreation of the activity through the saved instance state.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;

public class BrowseFileAct
        extends Activity
{
    /**
     * One row of the listing. canRead matters only for directories: an unreadable directory is
     * shown disabled and ignores clicks.
     */
    private class Elem
    {
        public String name;
        public boolean isDir;
        public String path;
        public boolean canRead;
    }
    private ArrayList<Elem> list = new ArrayList<Elem>();
    private String curPath = "/sdcard/";
    /**
     * Reads the shared list directly, so every change to the list must be followed by
     * notifyDataSetChanged, as update does.
     */
    private class ListAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return list.size();
        }
        public Object getItem(int position)
        {
            return null;
        }
        public long getItemId(int position)
        {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (row == null)
                row = context.getLayoutInflater().inflate(R.layout.simple_list_1row, null);
            TextView text = (TextView)row.findViewById(R.id.text);
            if (list.get(position).isDir)
            {
                // Directory names are wrapped in brackets to set them apart from files.
                text.setText("[ " + list.get(position).name + " ]");
                text.setEnabled(list.get(position).canRead);
            }
            else
            {
                text.setText(list.get(position).name);
                text.setEnabled(true);
            }
            return row;
        }
    }
    private class ListOnItemClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (position < list.size())
            {
                Elem e = list.get(position);
                if (e.isDir)
                {
                    if (e.canRead)
                    {
                        // Only a readable directory changes curPath. A click on an unreadable one
                        // does nothing.
                        curPath = e.path;
                        update();
                    }
                }
                else
                {
                    Intent i = new Intent();
                    i.putExtra("file", e.path);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        }
    }
    private Activity context;
    private ListView listView;
    private ListAdapter listAdapter;
    protected void onCreate(Bundle icicle) {
        setTheme(Preferences.getTheme());
        super.onCreate(icicle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (Preferences.getNoScreenTimeout()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        context = this;
        // Set as the default, so leaving with Back hands the caller RESULT_CANCELED and no "file"
        // extra.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.simple_list);
        listView = (ListView)findViewById(R.id.list);
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new ListOnItemClickListener());

        // Restores the folder saved by onSaveInstanceState. update then falls back to the root if
        // that folder can no longer be listed.
        if (icicle != null)
            curPath = icicle.getString("curPath");

        update();
    }
    private void update()
    {
        list.clear();
        File d = new File(curPath);
        // listFiles gives null when the path is not a listable directory. In that case browsing
        // falls back to the root "/", shown empty when it cannot be listed either.
        File[] files = d.listFiles();
        if (files == null)
        {
            curPath = "/";
            d = new File(curPath);
            files = d.listFiles();
            if (files == null)
                files = new File[0];
        }
        // The ".." entry points to the parent directory; for "/sdcard/" getParent gives "/". The
        // root itself gets no ".." entry.
        if (!curPath.equals("/"))
        {
            Elem e = new Elem();
            e.name = "..";
            e.isDir = true;
            e.path = d.getParent();
            e.canRead = true;
            list.add(e);
        }
        for (File f : files)
        {
            Elem e = new Elem();
            e.name = f.getName();
            e.isDir = f.isDirectory();
            e.path = f.getPath();
            e.canRead = f.canRead();
            list.add(e);
        }
        // Example: the entries "..", "b.txt" and "Music" end up as "..", "Music", "b.txt".
        // Directories go first, and '.' orders before 'm' when case is ignored.
        if (list.size() > 1)
            sort(0, list.size() - 1);
        listAdapter.notifyDataSetChanged();
        listView.setSelection(0);
        ((TextView)findViewById(R.id.captionText)).setText(curPath);
    }
    /**
     * In-place quicksort of list[l..r] that uses the middle element as the pivot. The two inner
     * scans stop at the pivot at the latest, because it compares equal to itself. After each
     * partition the left part is sorted recursively, and the outer loop handles the right part by
     * setting l = i, repeating while i < r.
     */
    private void sort(int l, int r) {
        int i,j;
        Elem p;
        do
        {
            i = l; j = r;
            p = list.get((l+r)/2);

            do
            {
                while (sortCompare(list.get(i), p) < 0) i++;
                while (sortCompare(list.get(j), p) > 0) j--;

                if (i <= j) {
                    Elem temp = list.get(j);
                    list.set(j, list.get(i));
                    list.set(i, temp);
                    i++; j--;
                }
            } while (i <= j);

            if (l < j) sort(l, j);
            l = i;
        } while (i < r);
    }
    /**
     * Two directories or two files compare by name, ignoring case. Otherwise the result is -1 when
     * a is the directory and 1 when b is, which puts directories before files.
     */
    private int sortCompare(Elem a, Elem b)
    {
        return ((a.isDir && b.isDir) || (!a.isDir && !b.isDir)) ? a.name.compareToIgnoreCase(b.name) : ((a.isDir && !b.isDir) ? -1 : 1);
    }
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // The camera key raises Core.alarm and is consumed. Every other key keeps its default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            Core.alarm();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("curPath", curPath);
    }
    @Override
    protected void onStart() {
        // Ends the process when Core has no main context, before the analytics session starts.
        if (Core.getMainContext() == null) {
            System.exit(0);
        }

        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
