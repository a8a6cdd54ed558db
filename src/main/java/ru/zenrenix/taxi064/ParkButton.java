/*
 * A park button that shows its name over its stats line, on a background picked by ParkColor and
 * the day or night theme. Each text setter redraws both stored parts.
 */
package ru.zenrenix.taxi064;

import android.content.Context;
import android.widget.Button;

// Кнопка стоянки: название, строка "машины:заказы" и цвет фона
public class ParkButton extends Button {
	private String parkName = "";
	private String parkStat = "";

	public ParkButton(Context context) {
		super(context);
		// Starts with the no-orders background until a color is set.
		setParkColor(ParkColor.NoOrders);
	}

	public void setParkName(String name) {
		parkName = name;
		setText(parkName + "\n" + parkStat);
	}

	public void setParkStat(String stat) {
		parkStat = stat;
		setText(parkName + "\n" + parkStat);
	}

	public void setParkColor(ParkColor color) {
		// The theme is read on each call, so a theme change shows only after the color is set
		// again.
		boolean day = Preferences.isDayTheme();
		switch (color) {
		case HasOrdersAndCars:
			setBackgroundResource(day ? R.drawable.parks_bg_green_day : R.drawable.parks_bg_green);
			break;
		case HasOrdersNoCars:
			setBackgroundResource(day ? R.drawable.parks_bg_red_day : R.drawable.parks_bg_red);
			break;
		// NoOrders, and any value not listed above, uses the plain background.
		default:
			setBackgroundResource(day ? R.drawable.parks_bg_simple_day : R.drawable.parks_bg_simple);
		}
	}
}
