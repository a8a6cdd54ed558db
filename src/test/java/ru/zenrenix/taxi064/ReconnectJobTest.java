/*
 * Checks that a result finished while the link is down goes to OrderStorage, is sent after the
 * next login, and is removed once the server answers it. Also checks that loadOrders keeps only
 * records that read back whole. The first test runs the full app and counts server logins (0, 1,
 * 2) to order its steps; the second uses OrderStorage alone on the Robolectric application.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dispatch.DispatchServer;
import ru.zenrenix.taxi064.misc.OrderBox;
import ru.zenrenix.taxi064.utils.OrderStorage;
import ru.zenrenix.taxi064.utils.SecuritySettings;

/** A5: a result finished offline is kept in OrderStorage, replayed after the reconnect and dropped on the server's uni 59. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectJobTest {

	@Test
	public void offlineResultIsResentAfterReconnect() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			run.next(ParkListAct.class);
			assertTrue(run.server.awaitLogin(0, 10000));

			run.server.goOffline();
			// Waits for connection state 1, labelled offline here, so sendTerminateOrder below
			// finds no link; the count of 1 then shows the result was stored.
			run.await("offline", 5000, () -> Network.getInstance().getConnectionServerState() == 1);
			OrderBox ob = new OrderBox();		// as BillAct fills it when the driver finishes order 501
			ob.setOrderId(501);
			ob.setOrderAmount(250);
			ob.setOrderSuccess(true);
			ob.setOrderBillExtra("Итого 250");
			ob.setOrderTripDistance(3.5);
			ob.setOrderTripTime(600);
			Network.getInstance().sendTerminateOrder(ob);
			OrderStorage storage = new OrderStorage(run.app);
			assertEquals(1, storage.getOrdersCount());

			run.server.goOnline();
			assertTrue(run.server.awaitLogin(1, 10000));
			// After the second login a frame of type 0x0E must arrive, and the storage empties
			// only after that.
			assertNotNull(run.server.awaitFrame(0x0E, 5000));
			run.await("the ack", 5000, () -> storage.getOrdersCount() == 0);
			// The server's first recorded result must carry the stored fields unchanged. The
			// amount is compared as a double with zero tolerance.
			DispatchServer.Result r = run.server.getResults().get(0);
			assertEquals(501, r.orderId);
			assertEquals(250, r.amount, 0);
			assertEquals("Итого 250", r.bill);
			assertEquals(600, r.tripTimeSec);

			// A third login follows the dropped link. No 0x0E frame may come within 2 s, because
			// the answered result was already deleted.
			run.server.dropConnection();
			assertTrue(run.server.awaitLogin(2, 10000));
			assertNull(run.server.awaitFrame(0x0E, 2000));
		}
	}

	/** A kept result reads back whole, next to a file cut short. */
	@Test
	public void storedResultsReadBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		OrderStorage storage = new OrderStorage(app);
		OrderBox ob = new OrderBox();
		ob.setOrderId(503);
		ob.setOrderBillExtra("<Bill><Row Code=\"2\" Text=\"Путь, км\" Value=\"3.5\"/></Bill>");
		assertTrue(storage.saveOrder(ob));
		// A second file, 504.ts, is written by hand with a shorter encrypted list, so loadOrders
		// meets a record that isn't whole and must skip it and return only order 503.
		try (FileOutputStream cut = app.openFileOutput("504.ts", 0)) {
			cut.write(SecuritySettings.encrypt("[false, 504, 120.0]").getBytes());
		}
		ArrayList<OrderBox> orders = storage.loadOrders();
		assertEquals(1, orders.size());
		// The bill extra holds XML with quotes and Cyrillic text, so equality checks its round
		// trip through encryption and the file.
		assertEquals(ob.getOrderBillExtra(), orders.get(0).getOrderBillExtra());
	}
}
