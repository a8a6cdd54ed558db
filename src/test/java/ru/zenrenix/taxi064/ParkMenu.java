/*
 * Opens the park list's menu, finds the row with a given label by walking the menu panel, and taps
 * it. awaitScreen waits in Robolectric's started-activity queue for the screen a menu row opens.
 * It drops unrelated screens ahead of it, so the match is the one run.next returns.
 */
package ru.zenrenix.taxi064;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helper: the driver opens the park list's menu and taps the row with this text; the screen it opens. */
final class ParkMenu {

	/**
	 * Throws AssertionError when no row has this text, so a renamed row fails here and not on a
	 * later null.
	 */
	static void choose(ParkListAct parks, String text) {
		View row = row(parks, text);
		if (row == null)
			throw new AssertionError("no menu row " + text);
		row.performClick();
	}

	/** Opens the menu; its row with this text, or null. */
	static View row(ParkListAct parks, String text) {
		// Each call taps moreBtn again, so the menu is open before the search.
		parks.findViewById(R.id.moreBtn).performClick();
		return find(parks.findViewById(R.id.menuPanel), text);
	}

	/** Waits until the app starts a screen of this class (the menu's screens open on the server's answer). */
	static <T extends android.app.Activity> T awaitScreen(DriverApp run, Class<T> cls) throws InterruptedException {
		// An empty text matches any screen of the class.
		return awaitScreen(run, cls, "");
	}

	/** The same for a screen whose "text" extra starts so (MessageForm), skipping other popups. */
	static <T extends android.app.Activity> T awaitScreen(DriverApp run, Class<T> cls, String text)
			throws InterruptedException {
		// Removes non-matching starts from the head of the queue but only peeks at a match,
		// leaving it for run.next. A null extra becomes "null" via String.valueOf.
		run.await(cls.getSimpleName() + " " + text, 5000, () -> {
			android.content.Intent i;
			while ((i = shadowOf(run.app).peekNextStartedActivity()) != null
					&& !(cls.getName().equals(i.getComponent().getClassName())
							&& (text.isEmpty() || String.valueOf(i.getStringExtra("text")).startsWith(text))))
				shadowOf(run.app).getNextStartedActivity();
			return i != null;
		});
		return run.next(cls);
	}

	/**
	 * A row is a tagged view whose R.id.text child shows exactly the text; search is depth-first
	 * from the panel.
	 */
	private static View find(View v, String text) {
		if (v.getTag() != null && v.findViewById(R.id.text) instanceof TextView
				&& text.equals(((TextView) v.findViewById(R.id.text)).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}
}
