package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dispatch.DispatchServer;
import ru.zenrenix.taxi064.misc.OrderBox;
import ru.zenrenix.taxi064.utils.OrderStorage;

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
			assertNotNull(run.server.awaitFrame(0x0E, 5000));
			run.await("the ack", 5000, () -> storage.getOrdersCount() == 0);
			DispatchServer.Result r = run.server.getResults().get(0);
			assertEquals(501, r.orderId);
			assertEquals(250, r.amount, 0);
			assertEquals("Итого 250", r.bill);
			assertEquals(600, r.tripTimeSec);

			run.server.dropConnection();
			assertTrue(run.server.awaitLogin(2, 10000));
			assertNull(run.server.awaitFrame(0x0E, 2000));
		}
	}
}
