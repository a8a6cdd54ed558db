/*
 * Walks the driver's messaging screens against the dispatch server. Once four templates have
 * loaded, a message is composed from the second template to 102, and it must be sent and marked
 * delivered. The server then sends a reply, which must pop up, open the thread holding both
 * messages and leave the chain count at 2.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.zenrenix.taxi064.ui.MessageChainsAct;
import ru.zenrenix.taxi064.ui.NewMessageAct;
import ru.zenrenix.taxi064.ui.PersonalMessagesAct;
import ru.zenrenix.taxi064.ui.TemplatesListAct;

/** E1: a new message from a template, its delivery mark, an incoming message's popup and the thread. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {

	private static void tap(ListView list, int position) {
		// Builds the row's view through the adapter and fires an item click at that position, as a
		// tap does; the position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void driverWritesFromTemplateAndReadsTheReply() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("templates", 15000, () -> DrvMessages.getTemplates().size() == 4);

			parks.findViewById(R.id.messagesBtn).performClick();
			MessageChainsAct chains = run.next(MessageChainsAct.class);
			tap(chains.getListView(), 0);	// "new message"
			NewMessageAct compose = run.next(NewMessageAct.class);
			compose.findViewById(R.id.templatesBtn).performClick();
			TemplatesListAct templates = run.next(TemplatesListAct.class);
			tap((ListView) templates.findViewById(R.id.list), 1);
			// Picking row 1 sets the template screen's result. Robolectric does not deliver it by
			// itself, so it is passed to the compose screen with receiveResult.
			shadowOf(compose).receiveResult(templates.getIntent(), shadowOf(templates).getResultCode(),
					shadowOf(templates).getResultIntent());
			((EditText) compose.findViewById(R.id.editTo)).setText("102");
			compose.findViewById(R.id.sendBtn).performClick();
			// Sending must close the compose screen at once; the delivery mark comes later from
			// the server.
			assertTrue(compose.isFinishing());
			run.await("delivered", 5000, () -> DrvMessages.getPersonalMessages("102").get(0).delivered);
			// The server records each message as the recipient, a colon and the text.
			assertEquals(List.of("102:Буду через 5 минут"), run.server.getMessages());

			run.server.sendMessage("102", "Жду у подъезда");
			run.await("the popup", 5000, () -> !DrvMessages.getNewMessages().isEmpty());
			IncomingMessageAct popup = run.next(IncomingMessageAct.class);
			ListView popupList = (ListView) popup.findViewById(R.id.list);
			assertEquals("102: Жду у подъезда", ((android.widget.TextView) popupList.getAdapter()
					.getView(0, null, popupList).findViewById(R.id.text)).getText().toString());
			tap(popupList, 0);
			PersonalMessagesAct thread = run.next(PersonalMessagesAct.class);
			// The thread holds the sent message and the reply, hence a count of 2.
			assertEquals(2, thread.getListAdapter().getCount());
			assertEquals("102 (2)", DrvMessages.getMessageChains().get(0).opponent + " ("
					+ DrvMessages.getMessageChains().get(0).count + ")");
			assertEquals(1, run.server.getDelivered());
		}
	}
}
