/*
 * An order on a park, kept to count orders and whether the driver may take them.
 */
package ru.zenrenix.taxi064;

// Заказ на стоянке (для счётчиков кнопок стоянок)
public class ParkingOrder {
	public int id;
	// Водитель может взять заказ
	public boolean canGet;
	// Время получения (мс), 0 если взять нельзя
	public long receiveTime;
}
