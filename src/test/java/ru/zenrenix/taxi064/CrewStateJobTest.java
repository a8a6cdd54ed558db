/*
 * Uses the park menu's "Установить состояние" twice. First it switches the crew to a break, which
 * sends state 3 to the server. Then it switches back to waiting, state 1, and checks that the
 * server keeps it. choose asserts that the list has one row, clicks it and returns its label.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import dispatch.DispatchServer;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E3: the driver takes a break through "Установить состояние" and comes back to waiting. */
@RunWith(RobolectricTestRunner.class)
public class CrewStateJobTest {

	private static String choose(DriverApp run, ParkListAct parks) throws Exception {
		ParkMenu.choose(parks, "Установить состояние");
		SetCrewStateAct act = run.next(SetCrewStateAct.class);
		ListView list = (ListView) act.findViewById(R.id.list);
		// The list offers only the opposite of the current state.
		assertEquals(1, list.getAdapter().getCount());	// only break <-> waiting
		// The row view is built from the adapter so that performItemClick gets a real view to pass
		// on.
		android.view.View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		assertTrue(act.isFinishing());
		return ((TextView) row.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void driverTakesABreakAndReturns() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("the crew states", 15000, () -> CrewStates.getStates().size() == 4 && Core.getOnShift());
			assertEquals(1, CrewStates.getCurCrewState());

			assertEquals("Перерыв", choose(run, parks));
			// The uni message 31 carries the chosen state as an int in the server's byte order.
			assertEquals(3, ByteBuffer.wrap(run.server.awaitUni(31, 5000)).order(DispatchServer.ORDER).getInt());
			run.await("on a break", 5000, () -> CrewStates.getCurCrewState() == 3);

			assertEquals("Свободен", choose(run, parks));
			run.await("waiting again", 5000, () -> CrewStates.getCurCrewState() == 1);
			// The server's own copy of the state must agree with the app.
			assertEquals(1, run.server.getData().crewState);
		}
	}
}
