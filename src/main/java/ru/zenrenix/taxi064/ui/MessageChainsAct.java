/*
 * List of message conversations taken from DrvMessages. update rebuilds the adapter with one extra
 * row: row 0 is the new-message action and row n shows chain n-1. The activity registers itself
 * with DrvMessages in onCreate and clears that in onDestroy, so DrvMessages holds it only while it
 * exists. Clicks on row 0 open a new message; clicks on other rows open the personal messages for
 * that chain's opponent.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.DrvMessages;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;

public class MessageChainsAct extends ListActivity {
	/**
	 * Replaced on each update; getView and the click handler both index into it with position
	 * minus one.
	 */
	ArrayList<DrvMessages.MessageChain> chains;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the views built afterwards.
		setTheme(Preferences.getTheme());
		
		super.onCreate(savedInstanceState);
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.message_chains);
		update();
		
		DrvMessages.setMessageChainsActivity(this);
	}

	@Override
	protected void onDestroy() {
		DrvMessages.setMessageChainsActivity(null);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0) {
			DrvMessages.showNewMessage();
		} else if (position - 1 < chains.size()) {
			final DrvMessages.MessageChain chain = chains.get(position - 1);
			DrvMessages.showPersonalMessages(chain.opponent);
		}
	}

	public void update() {
        // The adapter items are null strings, used only to set the row count; with 3 chains there
        // are 4 rows, and getView reads chains directly.
        chains = DrvMessages.getMessageChains();
		// first row is the "new message" item
		setListAdapter(new MCAdapter(this, new String[chains.size() + 1]));
	}

	private class MCAdapter extends ArrayAdapter<String> {
		Activity context;

		public MCAdapter(Activity context, String[] items) {
			super(context, R.layout.simple_list_row, items);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Recycled rows are reused, so every field below is set again on each call.
			if (row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.simple_list_row, null);
			}

			final TextView caption = (TextView) row.findViewById(R.id.caption);
			final TextView text = (TextView) row.findViewById(R.id.text);
			final TextView time = (TextView) row.findViewById(R.id.time);

			if (position == 0) {
				caption.setText(getString(R.string.s_new_message));
				// Row 0 hides text and time, and other rows show them again because a recycled row
				// may have been row 0.
				text.setVisibility(View.INVISIBLE);
				time.setVisibility(View.INVISIBLE);
			} else {
				text.setVisibility(View.VISIBLE);
				time.setVisibility(View.VISIBLE);

				// Placeholder dashes for a position that has no chain behind it.
				if (position - 1 >= chains.size()) {
					caption.setText("-");
					text.setText("-");
					time.setText("-");
				} else {
					final DrvMessages.MessageChain chain = chains
							.get(position - 1);
					// The count is added only above 1, e.g. "opponent (3)", while a single message
					// shows just the name.
					if (chain.count > 1) {
						caption.setText(chain.opponent + " (" + chain.count
								+ ")");
					} else {
						caption.setText(chain.opponent);
					}

					text.setText(chain.lastText);
					time.setText(chain.lastTimeStr);

					final LinearLayout rowLayout = (LinearLayout) row
							.findViewById(R.id.mainLayout);
					// The background is chosen on every call so that a recycled row doesn't keep
					// the unread highlight.
					if (chain.hasNew) {
						rowLayout
								.setBackgroundResource(R.drawable.sel_new_list_row);
					} else {
						rowLayout.setBackgroundResource(R.drawable.sel_list_row);
					}
				}
			}

			return row;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		// The camera key triggers Core.alarm and is consumed.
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
		super.onStart();
		// The FlurryAgent analytics session is opened here and closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
