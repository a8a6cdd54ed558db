/*
 * Dialog preference that lets the user type a sound file path or browse for one, preview it, and
 * persist it as a string. Browsing starts BrowseFileAct for a result from the hosting
 * SoundPreferencesAct and registers this preference with it, so the chosen path comes back through
 * setFile. Closing the dialog unregisters it and, on a positive result, stores the text.
 */
package ru.zenrenix.taxi064;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

import ru.zenrenix.taxi064.ui.BrowseFileAct;
import ru.zenrenix.taxi064.ui.SoundPreferencesAct;

public class SoundPreference extends DialogPreference {
	
	private EditText edit;
	/**
	 * Holds this preference so the anonymous click listener can hand it to the activity.
	 */
	private SoundPreference context;

	public SoundPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SoundPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateDialogView() {
		context = this;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_sound, null);
		edit = (EditText) view.findViewById(R.id.editText);
		// Shows the stored path, or an empty field when nothing has been saved yet.
		edit.setText(getPersistedString(""));
		
		Button browseButton = (Button) view.findViewById(R.id.browseButton);
		browseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The host context must be an Activity that is a SoundPreferencesAct, or the casts
				// fail.
				Intent i = new Intent(getContext(), BrowseFileAct.class);
				((Activity) getContext()).startActivityForResult(i, 0);
				((SoundPreferencesAct) getContext())
						.setWaiterBrowseFile(context);
			}
		});
		
		Button playButton = (Button) view.findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Previews the typed path directly; a bad path shows an error toast instead of
				// playing.
				MediaPlayer mp = new MediaPlayer();
				String file = edit.getText().toString();
				try {
					mp.setDataSource(file);
					mp.prepare();
					mp.start();
				} catch (IOException e) {
					Core.showToast("Ошибка воспроизведения");
				}
			}
		});
		
		return view;
	};

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Unregisters from the activity whichever button closed the dialog, so a later browse
		// result is not routed here.
		super.onDialogClosed(positiveResult);
		((SoundPreferencesAct) getContext()).setWaiterBrowseFile(null);

		if (positiveResult) {

			if (shouldPersist())
				persistString(edit.getText().toString());

			notifyChanged();
		}
	}
	
	/**
	 * Called by the activity with a browsed path. edit is assigned only in onCreateDialogView, so
	 * the dialog view must already exist.
	 */
	public void setFile(String file) {
		edit.setText(file);
	}
}
