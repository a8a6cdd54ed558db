/*
 * Shows the driver's message templates from DrvMessages.getTemplates() and returns the tapped one
 * to the caller. The adapter keeps no copy: getCount and getView read the shared list on every
 * call, so update() must run after that list changes to redraw the rows and toggle the empty-list
 * text. A tap puts the template under the "template" extra with RESULT_OK and finishes, so the
 * screen is meant to be opened for a result. Each start checks that Core still has a main context
 * and opens an analytics session that onStop closes.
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

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.DrvMessages;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;

/**
 * Окно списка шаблонов
 *
 */
public class TemplatesListAct extends Activity
{
	ListView listView;
	Activity context;
	private ListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Applied before super.onCreate and setContentView so the layout below is inflated with
		// the user's theme.
		this.setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);
		// Кнопки громкости управляют музыкальным потоком
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Если установлена всегда включенная подсветка экрана то устанавливаем её данным окнам
		if (Preferences.getNoScreenTimeout())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Kept for the adapter, which needs an Activity to reach its layout inflater.
		context = this;

		setContentView(R.layout.simple_list);
		((TextView)findViewById(R.id.captionText)).setText(R.string.template_msg);
		listView = (ListView)findViewById(R.id.list);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new ListOnItemClickListener());

		// Runs once so the empty-list text is set before the first draw.
		update();
	}

	public void update()
	{
		listAdapter.notifyDataSetChanged();

		// Если список пуст выведем соответствующее сообщение
		TextView tv = (TextView)findViewById(R.id.noDataText);
		if (DrvMessages.getTemplates().size() == 0)
		{
			tv.setVisibility(View.VISIBLE);
			tv.setText(R.string.template_not_msg);
		}
		else
		{
			tv.setVisibility(View.GONE);
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		boolean res;

		if(keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			// Alarm
			Core.alarm();
			// Returning true consumes the key, so the default Activity handling in super is
			// skipped.
			res = true;
		}
		else
		{
			res = super.onKeyDown(keyCode, event);
		}

		return res;
    }

	/* (non Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		// Если Core остановлен выходим из программы
		if (Core.getMainContext() == null)
			System.exit(0);
		// Reached only when Core has a main context; otherwise the process has already ended
		// above.
		super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	/* (non Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
        // Closes the session opened in onStart; the two calls must stay paired.
        FlurryAgent.onEndSession(this);
	}

	/**
	 * Класс адаптера для списка
	 *
	 */
	private class ListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return DrvMessages.getTemplates().size();
		}

		@Override
		public Object getItem(int position)
		{
			// No item object is exposed; the click handler reads DrvMessages by position instead.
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

			if (row == null)
			{
				// Inflated only when no recycled row is passed in, so existing rows are reused
				// while scrolling.
				row = context.getLayoutInflater().inflate(R.layout.simple_list_1row, null);
			}

			TextView text = (TextView)row.findViewById(R.id.text);
			// Covers the list shrinking between getCount and getView; such a row shows a dash.
			if (position < DrvMessages.getTemplates().size())
				text.setText(DrvMessages.getTemplates().get(position));
			else
				text.setText("-");

			return row;
		}
	}

	/**
	 * Класс обработки щелчков на строках списка
	 *
	 */
	private class  ListOnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// A position past the current list is ignored, and the screen stays open with no
			// result set.
			if (position < DrvMessages.getTemplates().size())
			{
				// Формируем данные о возвращаемом объекте
				Intent i = new Intent();
				i.putExtra("template", DrvMessages.getTemplates().get(position));
				setResult(RESULT_OK, i);

				finish();
			}
		}
	}
}
