/*
 * News list screen. It registers itself with News in onCreate and deregisters only when finishing.
 * update takes the current list from News, refreshes the adapter and shows a placeholder text when
 * the list is empty. The adapter reads the list field directly. Tapping an item marks it read if
 * it is new and opens NewsAct with its header and body.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.News;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;

public class NewsListAct extends Activity {
	Activity context;

	/**
	 * Starts empty so the adapter reports 0 rows until the first update.
	 */
	ArrayList<News.OneNews> list = new ArrayList<News.OneNews>();

	private ListAdapter listAdapter;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());

		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Keeps the screen on while this list is visible, if the preference asks for it.
		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		context = this;

		News.setNewsListActivity(this);

		setContentView(R.layout.simple_list);
		
		((TextView) findViewById(R.id.captionText)).setText(R.string.news);
		listView = (ListView) findViewById(R.id.list);
		// The adapter must exist before update runs, because update calls notifyDataSetChanged on
		// it.
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new ListOnItemClickListener());

		update();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A plain pause, e.g. another screen on top, keeps the registration; only finishing clears
		// it.
		if (this.isFinishing()) {
			News.setNewsListActivity(null);
		}
	}

	public void update() {
		// Replaces the reference and then notifies, so the adapter's next getCount and getView see
		// the new list.
		list = News.getNewsList();
		listAdapter.notifyDataSetChanged();
		TextView tv = (TextView) findViewById(R.id.noDataText);
		// An empty list shows the noDataText placeholder; otherwise the placeholder is removed
		// from the layout.
		if (list.size() == 0) {
			tv.setVisibility(View.VISIBLE);
			tv.setText("<Нет новостей>");
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			Core.alarm();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	protected void onStart() {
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

	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item objects, since getView builds rows straight from the list.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			// Recycled rows are reused and fully refilled below.
			if (row == null) {
				final LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.simple_list_row, null);
			}

			final TextView caption = (TextView) row.findViewById(R.id.caption);
			final TextView text = (TextView) row.findViewById(R.id.text);
			final TextView time = (TextView) row.findViewById(R.id.time);

			// Dashes fill a position that lies past the list.
			if (position >= list.size()) {
				caption.setText("-");
				text.setText("-");
				time.setText("-");
			} else {
				News.OneNews item = list.get(position);
				caption.setText(item.header);
				text.setText(item.body);
				time.setText(item.lastTimeStr);

				LinearLayout rowLayout = (LinearLayout) row.findViewById(R.id.mainLayout);
				// The background is set in both branches so recycled rows lose a stale unread
				// highlight.
				if (item.isNew) {
					rowLayout.setBackgroundResource(R.drawable.sel_new_list_row);
				} else {
					rowLayout.setBackgroundResource(R.drawable.sel_list_row);
				}
			}

			return row;
		}

	}

	private class ListOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView< ? > parent, View view, int position,
				long id) {

			// Positions past the list are ignored.
			if (position < list.size()) {
				News.OneNews item = list.get(position);

				if (item.isNew) {
					// Only new items are reported to News as read.
					News.setIsReaded(item.id);
				}

				Intent i = new Intent(context, NewsAct.class);
				// Reorder-to-front reuses an open NewsAct, and the new extras are put on that same
				// intent.
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.putExtra("head", item.header);
				i.putExtra("body", item.body);
				context.startActivity(i);
			}
		}
	}
}
