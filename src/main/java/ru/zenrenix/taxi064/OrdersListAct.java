/*
 * Shows the orders of the park selected in Core and opens OrderViewAct for a tapped row. The list
 * keeps no copy: the adapter and the click handler read Core.getOrdersList() each time. update()
 * recomputes the caption from Core.getOrdersListParkId() before calling notifyDataSetChanged.
 * Negative park ids select special lists whose rows open in other view modes.
 */
package ru.zenrenix.taxi064;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

/**
 * Список заказов стоянки (Core.getOrdersList()). Выбор заказа открывает OrderViewAct.
 */
public class OrdersListAct extends Activity {
	private ListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);

		// Core keeps this reference until onDestroy clears it.
		Core.setOrdersListActivity(this);

		setContentView(R.layout.simple_formlist);
		listAdapter = new ListAdapter();
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list may shrink between drawing and tapping, so a stale position is ignored.
				if (position < Core.getOrdersList().size()) {
					// -2: свободные предварительные, -3: мои предварительные
					int viewType = OrderViewAct.VIEW_TYPE_GET_ORDER;
					// Example: park id -2 opens the order with VIEW_TYPE_TAKE_PRE_ORDER, -3 with
					// VIEW_TYPE_MY_PRE_ORDER, and any other id with VIEW_TYPE_GET_ORDER.
					if (Core.getOrdersListParkId() == -2)
						viewType = OrderViewAct.VIEW_TYPE_TAKE_PRE_ORDER;
					else if (Core.getOrdersListParkId() == -3)
						viewType = OrderViewAct.VIEW_TYPE_MY_PRE_ORDER;
					Intent i = new Intent(OrdersListAct.this, OrderViewAct.class);
					// An existing OrderViewAct is brought to the front instead of a new copy being
					// stacked on top.
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("view", viewType);
					// The row position is passed, not the order id, so it refers to Core's list as
					// it is at the moment of the tap.
					i.putExtra("index", position);
					startActivity(i);
				}
			}
		});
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
		Core.setOrdersListActivity(null);
		super.onDestroy();
	}

	/**
	 * Park id -1 gives the no-parks caption, and -2 and -3 share the prior-orders caption.
	 * Otherwise the btn_orders text gets ": " and the name of each park whose id matches. With no
	 * match the plain caption stays.
	 */
	public void update() {
		int parkId = Core.getOrdersListParkId();
		String caption = getString(R.string.btn_orders);
		if (parkId == -1)
			caption = getString(R.string.s_no_parks);
		else if (parkId == -2 || parkId == -3)
			caption = getString(R.string.s_free_prior);
		else
			for (ParkingItem p : Core.getParkingList())
				if (p.id == parkId)
					caption = caption + ": " + p.name;
		((TextView) findViewById(R.id.captionText)).setText(caption);
		((TextView) findViewById(R.id.noDataText)).setText(R.string.no_orders);
		((TextView) findViewById(R.id.noDataText)).setVisibility(
				Core.getOrdersList().size() == 0 ? View.VISIBLE : View.GONE);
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

	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return Core.getOrdersList().size();
		}

		@Override
		public Object getItem(int position) {
			return Core.getOrdersList().get(position);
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
				row = LayoutInflater.from(OrdersListAct.this).inflate(R.layout.order_list_item_1, null);
			((TextView) row.findViewById(R.id.text1)).setText(Core.getOrdersList().get(position).ToString());
			return row;
		}
	}
}
