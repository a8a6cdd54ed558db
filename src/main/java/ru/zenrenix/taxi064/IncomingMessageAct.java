/*
 * Lists newly arrived driver messages taken from DrvMessages, one row per message showing the
 * sender and the text. The static list is fetched again on create and whenever a new intent
 * reaches the running screen, and the adapter reads it directly. Tapping a message from any sender
 * except the one named by spec_sb opens that sender's personal messages and closes this screen.
 * Finishing the screen drops the new-message list. The camera key raises the alarm.
 */
package ru.zenrenix.taxi064;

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
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class IncomingMessageAct extends Activity
{
	private static ArrayList<DrvMessages.NewMessage> list = new ArrayList<DrvMessages.NewMessage>();
	Activity context;
	private ListAdapter listAdapter = null;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// With the no-timeout preference the screen stays on while this list is shown.
		if(Preferences.getNoScreenTimeout())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		context = this;
		setContentView(R.layout.incoming_message);
		listView = (ListView) findViewById(R.id.list);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new ListOnItemClickListener());
		// Always-scroll transcript mode keeps the newest row in view whenever the adapter reports
		// a change.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		update();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		update();
	}

	public void update()
	{
		list = DrvMessages.getNewMessages();
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The new messages are discarded only when the activity is finishing, not when another
		// screen merely covers it.
		if(isFinishing())
			DrvMessages.dropNewMessages();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The camera key is consumed to raise the alarm; other keys get the default handling.
		boolean res = true;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_CAMERA:
				Core.alarm();
				break;
			default:
				res = super.onKeyDown(keyCode, event);
				break;
		}
		return res;
	}

	/* ListAdapter */
	private class ListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			// Reuses the row view the list hands back and inflates a new one only when none is
			// given.
			if(row == null)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.incoming_msg_list_row, null);
			}

			TextView text = (TextView) row.findViewById(R.id.text);
			// A position past the end gets the default text instead of throwing.
			if(position < list.size())
			{
				DrvMessages.NewMessage message = list.get(position);
				text.setText(message.sender + getString(R.string.spec_dd) + message.text);
			}
			else
				text.setText(getString(R.string.spec_def));

			return row;
		}
	}

	/* ListOnItemClickListener */
	private class ListOnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if(position < list.size())
			{
				String sender = list.get(position).sender;
				// Messages from the spec_sb sender do not open a personal conversation.
				if(!sender.equals(getString(R.string.spec_sb)))
				{
					DrvMessages.showPersonalMessages(sender);
					finish();
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		// Without a main context in Core, the whole process exits before the screen starts.
		if(Core.getMainContext() == null)
			System.exit(0);
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
