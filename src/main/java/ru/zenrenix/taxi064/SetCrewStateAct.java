/*
 * Shows the crew states returned by CrewStates.getAvailableCrewStates as a one-column list. When
 * the driver taps one, it asks Network to send that state's id and closes the screen. onCreate
 * loads the list once, wires up the adapter and click listener, then calls update to refresh the
 * rows and toggle the empty-list text. The adapter and the listener read the same list field, so a
 * row position maps straight to a list index. The camera key raises Core.alarm instead of its
 * default action.
 */
package ru.zenrenix.taxi064;

import android.app.Activity;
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

import java.util.ArrayList;

public class SetCrewStateAct extends Activity {
    private ArrayList<CrewState> list;
    private ListAdapter listAdapter;
    private Activity context;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before any view is created from
        // the layout.
        setTheme(Preferences.getTheme());
        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if(Preferences.getNoScreenTimeout())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;

        setContentView(R.layout.simple_list);
        TextView tv = (TextView) findViewById(R.id.captionText);
        tv.setText("Установить состояние");

        list = CrewStates.getAvailableCrewStates();

        listView= (ListView) findViewById(R.id.list);
        listAdapter= new ListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new ListOnItemClickListener());

        update();
        // When the activity is recreated while the loading dialog is still showing, the dialog is
        // rebound to this new instance.
        if (savedInstanceState!=null && LoadingDialog.getInstance(6).isShowing())
            LoadingDialog.getInstance(6).replaceContext(this);
    }

    /**
     * Call this after the list changes: it redraws the rows and shows '<Нет состояний>' only when
     * the list is empty.
     */
    public void update() {
        listAdapter.notifyDataSetChanged();
        TextView tv = (TextView) findViewById(R.id.noDataText);
        if(list.size() == 0){
            tv.setVisibility(View.VISIBLE);
            tv.setText("<Нет состояний>");
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            // The camera key is consumed by returning true, so the system does not handle it
            // further.
            case KeyEvent.KEYCODE_CAMERA:
                Core.alarm();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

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
            if (row == null)
                row = context.getLayoutInflater().inflate(R.layout.simple_list_1row, null);

            TextView text = (TextView) row.findViewById(R.id.text);
            // Positions past the end of the list show '-' instead of throwing.
            if (position < list.size())
                text.setText(list.get(position).name);
            else
                text.setText("-");

            return row;
        }
    }

    private class ListOnItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            // Taps beyond the list are ignored; a valid tap sends the state id and then finishes,
            // so the screen closes right after the request.
            if (position < list.size()){
                Network.getInstance().sendSetCrewState(list.get(position).id);
                finish();
            }
        }
    }

    protected void onStart(){
        // If Core has no main context, the process exits before super.onStart runs.
        if(Core.getMainContext() == null)
            System.exit(0);
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    protected void onStop(){
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
