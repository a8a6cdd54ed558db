/*
 * Contract for storing OrderBox records: load them all, check, save or remove one by order id, and
 * count them.
 */
package ru.zenrenix.taxi064.interfaces;

import java.util.ArrayList;

import ru.zenrenix.taxi064.misc.OrderBox;

public interface IOrderStorage
{
	ArrayList<OrderBox> loadOrders();
	boolean orderExists(int pOrderId);
	boolean saveOrder(OrderBox pOrderBox);
	boolean removeOrder(int pOrderId, boolean pForceDel);
	int getOrdersCount();
}
