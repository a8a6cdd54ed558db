/*
 * Walks the news flow end to end against the app's fake dispatch server. After launch and login,
 * the server's two news items fill the static News list. The driver opens the news list from the
 * park menu and reads the top item. Later the server pushes a third item, which raises a message
 * form. Each run.next call takes the screen started by the action just before it, so the order of
 * steps matters.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.zenrenix.taxi064.ui.NewsAct;
import ru.zenrenix.taxi064.ui.NewsListAct;

/** E2: the news arrive after login; the driver opens the list and reads one; a new item raises "check news". */
@RunWith(RobolectricTestRunner.class)
public class NewsJobTest {

	/**
	 * Returns the shown text of a TextView on this screen; throws ClassCastException if the id
	 * belongs to another kind of view.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void driverReadsTheNews() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			// The list is opened only once both items are in News, so the row count checked below
			// is fixed at two.
			run.await("the news items", 15000, () -> News.getNewsList().size() == 2);

			ParkMenu.choose(parks, "Новости");
			NewsListAct list = run.next(NewsListAct.class);
			ListView rows = (ListView) list.findViewById(R.id.list);
			assertEquals(2, rows.getAdapter().getCount());
			assertEquals("Собрание", ((TextView) rows.getAdapter().getView(0, null, rows)
					.findViewById(R.id.caption)).getText().toString());	// latest first
			rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
			NewsAct item = run.next(NewsAct.class);
			assertEquals("Собрание", text(item, R.id.headTxt));
			assertEquals("Собрание водителей в пятницу в 18:00.", text(item, R.id.bodyTxt));
			// Opening the item clears isNew on the shared News entry itself, not just on the
			// screen.
			assertFalse(News.getNewsList().get(0).isNew);

			run.server.addNews("Ремонт моста", "Объезд по ул. Рахова.");
			// The third item reaches News first; the message form that announces it is then the
			// next started screen.
			run.await("the new item", 5000, () -> News.getNewsList().size() == 3);
			assertEquals("Есть новости, проверьте", text(run.next(MessageForm.class), R.id.messageText));
		}
	}
}
