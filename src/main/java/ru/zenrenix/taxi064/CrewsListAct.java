/*
 * Shows the crews of the current park as a two-line list. The adapter reads Core.getParkingCrews()
 * on every call and keeps no copy. Because of that, update() only has to refresh the empty-list
 * label and call notifyDataSetChanged. The activity registers itself with Core while it exists and
 * redraws on every resume and new intent.
 */
package ru.zenrenix.taxi064;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

/**
 * Список экипажей стоянки (Core.getParkingCrews()).
 */
public class CrewsListAct extends Activity {
	private ListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and before any view is inflated; otherwise
		// the layout would be built with the default theme.
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);

		// Core keeps this reference until onDestroy clears it.
		Core.setCrewsListActivity(this);

		setContentView(R.layout.simple_formlist);
		((TextView) findViewById(R.id.captionText)).setText(R.string.s_crews_from_park);
		listAdapter = new ListAdapter();
		((ListView) findViewById(R.id.list)).setAdapter(listAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		update();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		update();
	}

	@Override
	protected void onDestroy() {
		Core.setCrewsListActivity(null);
		super.onDestroy();
	}

	/**
	 * Shows the no-crews label only when the list is empty, then redraws the rows from the current
	 * list.
	 */
	public void update() {
		((TextView) findViewById(R.id.noDataText)).setText(R.string.s_no_crews);
		((TextView) findViewById(R.id.noDataText)).setVisibility(
				Core.getParkingCrews().size() == 0 ? View.VISIBLE : View.GONE);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStart() {
		// With no main context in Core the process exits instead of showing this screen.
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

	/**
	 * Rows come straight from Core's list, so a position is valid only for the list as it was at
	 * the last notifyDataSetChanged.
	 */
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return Core.getParkingCrews().size();
		}

		@Override
		public Object getItem(int position) {
			return Core.getParkingCrews().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row is reused; a new row is inflated only when the list view passes none.
			if (row == null)
				row = LayoutInflater.from(CrewsListAct.this).inflate(R.layout.simple_list_2row, null);
			// The second line shows the online text only when ownMark is set and is emptied
			// otherwise, which also clears text left in recycled rows.
			CarListItem item = Core.getParkingCrews().get(position);
			((TextView) row.findViewById(R.id.text1)).setText(item.ToString());
			((TextView) row.findViewById(R.id.text2)).setText(item.ownMark ? getString(R.string.s_online) : "");
			return row;
		}
	}
}
