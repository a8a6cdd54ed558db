/*
 * A crew entry in the park's crews list; CrewsListAct shows ownMark as an online label.
 */
package ru.zenrenix.taxi064;

// Экипаж на стоянке
public class CarListItem extends ListItem {
	// Признак "свой" (строка экипажа оканчивалась Consts.STRING_DRIVER_ONLINE)
	public boolean ownMark;

	public CarListItem(int id, String name, boolean ownMark) {
		super(id, name);
		this.ownMark = ownMark;
	}
}
