/*
 * A park with its car count and its orders, used for the park button counters.
 */
package ru.zenrenix.taxi064;

// Стоянка: число машин и заказы на ней
public class ParkingItem extends ListItem {
	public int carsCount = 0;
	public ParkingOrder[] orders = new ParkingOrder[0];

	public ParkingItem() {
	}

	@Override
	public ParkingItem clone() {
		ParkingItem p = new ParkingItem();
		p.id = id;
		p.name = name;
		p.carsCount = carsCount;
		p.orders = orders;
		return p;
	}
}
