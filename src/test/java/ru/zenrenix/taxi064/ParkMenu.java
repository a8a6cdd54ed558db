package ru.zenrenix.taxi064;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helper: the driver opens the park list's menu ("Ещё") and taps the row with this text. */
final class ParkMenu {

	static void choose(ParkListAct parks, String text) {
		parks.findViewById(R.id.moreBtn).performClick();
		View row = find(parks.findViewById(R.id.menuPanel), text);
		if (row == null)
			throw new AssertionError("no menu row " + text);
		row.performClick();
	}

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
