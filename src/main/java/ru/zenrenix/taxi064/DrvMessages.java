/*
 * Holds the driver's whole message history in one static in-memory list and builds the UI views
 * from it: a chain per opponent and the conversation with one opponent. It also saves the history
 * to messages.xml and the message templates to msg_templates.xml in private app storage. Messages
 * enter through addIncomingMessage and send, and updateMessages then refreshes whichever chain or
 * conversation screens are registered. Unread state is a separate list of opponent call signs: an
 * arrival adds to it and removeUnreadedMessages clears it. The lists stay empty until loadMessages
 * and loadTemplates run. History is saved directly by saveMessages and updateMsg, or five seconds
 * after the last of a burst of arrivals and delivery receipts.
 */
package ru.zenrenix.taxi064;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.taxi064.consts.IBroadcast;
import ru.zenrenix.taxi064.ui.MessageChainsAct;
import ru.zenrenix.taxi064.ui.NewMessageAct;
import ru.zenrenix.taxi064.ui.PersonalMessagesAct;
import ru.zenrenix.taxi064.utils.Utils;

/**
 * Сообщения для водителя
 * <p/>
 * Сообщения - это сообщения с их текстом, адресатом/отправителем и временем.
 * На основе этой информации происходит генерация всех остальных массивов для отображения их пользователю.
 */
public class DrvMessages implements IBroadcast {

    /**
     * Сообщения для конкретного водителя
     **/
    public static class MessageChain {
        /**
         * Позывной оппонента
         **/
        public String opponent;
        /**
         * Кол-во сообщения
         **/
        public int count;
        /**
         * В этой цепочке есть непрочитанные сообщения
         **/
        public boolean hasNew;
        /**
         * Текст последнего сообщения
         **/
        public String lastText;
        /**
         * Время последнего сообщения в виде строки
         **/
        public String lastTimeStr;
        /**
         * Время последнего сообщения в секундах
         **/
        public long lastTimeSec;
    }

    /**
     * Working list for getMessageChains and sort. Each getMessageChains call replaces it with a
     * new object, so a list returned earlier is not updated afterwards.
     */
    private static ArrayList<MessageChain> chainList;

    /**
     * Персональное сообщение (UI)
     **/
    public static class PersonalMessage {
        public boolean incoming;
        public boolean delivered;
        public String text;
        public String time;
        /**
         * ltime holds the raw seconds that deleteMsgs matches on, while time is only the formatted
         * text.
         */
        public long ltime;
        /**
         * getPersonalMessages always creates items with this set to false.
         */
        public boolean del;
    }

    /**
     * Сообщение из массива всех сообщений
     **/
    public static class OneDrvMessage {
        /**
         * For incoming messages opponent is the sender, and for outgoing ones it is the recipient.
         * timeSec is in seconds, because both send and addIncomingMessage divide milliseconds by
         * 1000.
         */
        public String opponent;
        public boolean incoming;
        public boolean delivered;
        public String text;
        public long timeSec;
    }

    /**
     * Весь массив сообщений для водителя
     **/
    private static ArrayList<OneDrvMessage> messagesArray = new ArrayList<>();

    /**
     * One incoming message queued for the pop-up screen; its fields are package-private.
     */
    public static class NewMessage {
        String sender;
        String text;
    }

    /**
     * showNewMessage appends to this queue and only dropNewMessages empties it.
     */
    private static ArrayList<NewMessage> newMessages = new ArrayList<>();


    /**
     * setTemplates and loadTemplates refill this same object, so a list already returned by
     * getTemplates sees the new contents.
     */
    private static ArrayList<String> templates = new ArrayList<>();
    /**
     * Read from and written to the version attribute of msg_templates.xml.
     */
    private static int versionTemplates;
    /**
     * A non-null screen reference gets update() calls, and its window focus decides whether
     * addIncomingMessage shows the pop-up.
     */
    private static PersonalMessagesAct personalMessagesActivity = null;
    private static MessageChainsAct messageChainsActivity = null;

    /**
     * Writes the file first and then refreshes the registered screens.
     */
    public static void updateMsg() {
        saveMessages();
        updateMessages();
    }

    public static void setPersonalMessagesActivity(PersonalMessagesAct activity) {
        personalMessagesActivity = activity;
    }

    /**
     * Возвращает список цепочек сообщений с последними данными
     */
    public static ArrayList<MessageChain> getMessageChains() {

        // Groups messages in stored order by exact opponent match, so each chain's count grows and
        // its last fields end up from that opponent's latest-appended message. For A@100, B@200,
        // A@300 this gives A (count 2, last 300) and B (count 1, last 200), and the sort puts A
        // first.
        int i;

        chainList = new ArrayList<>();

        for (i = 0; i < messagesArray.size(); i++) {
            OneDrvMessage m = messagesArray.get(i);
            boolean found = false;

            for (int j = 0; j < chainList.size(); j++) {
                if (chainList.get(j).opponent.equals(m.opponent)) {
                    chainList.get(j).count++;
                    // hasNew is reset here and in the new-chain branch, and only the loop below
                    // sets it from newOpponents.
                    chainList.get(j).hasNew = false;
                    chainList.get(j).lastText = m.text;
                    chainList.get(j).lastTimeStr = Utils.time2Text(m.timeSec);
                    chainList.get(j).lastTimeSec = m.timeSec;
                    found = true;
                }
            }

            if (!found) {
                MessageChain item = new MessageChain();
                item.opponent = m.opponent;
                item.count = 1;
                item.hasNew = false;
                item.lastText = m.text;
                item.lastTimeStr = Utils.time2Text(m.timeSec);
                item.lastTimeSec = m.timeSec;

                // New opponents go to the front, but the final sort decides the order. Chains with
                // equal times keep no fixed order because the quicksort is not stable.
                chainList.add(0, item);
            }
        }

        for (i = 0; i < chainList.size(); i++) {
            for (int j = 0; j < newOpponents.size(); j++) {
                if (newOpponents.get(j).equals(chainList.get(i).opponent)) {
                    chainList.get(i).hasNew = true;
                    break;
                }
            }
        }

        // Keeps sort away from an empty list, where its middle pivot lookup at index 0 would
        // throw.
        if (chainList.size() > 1)
            sort(0, chainList.size() - 1);

        return chainList;
    }

    /**
     * Возвращает все сообщения для указанного оппонента
     */
    public static ArrayList<PersonalMessage> getPersonalMessages(String opponent) {
        // Returns new items in stored (append) order. Changing them does not affect messagesArray.
        ArrayList<PersonalMessage> list = new ArrayList<>();

        for (int i = 0; i < messagesArray.size(); i++) {
            OneDrvMessage m = messagesArray.get(i);

            if (m.opponent.equals(opponent)) {
                PersonalMessage item = new PersonalMessage();
                item.incoming = m.incoming;
                item.delivered = m.delivered;
                item.text = m.text;
                item.time = Utils.time2Text(m.timeSec);
                item.ltime = m.timeSec;
                item.del = false;

                list.add(item);
            }
        }

        return list;
    }

    /**
     * Удаляет сообщения с информацией о нем
     */
    public static void deleteMsgs(String opponent, boolean pIncoming, String pText, long pTime) {
        // Removes only the first message that matches all four fields. It neither saves nor
        // refreshes the screens, so the caller must do both.
        for (int i = 0; i < messagesArray.size(); i++) {
            OneDrvMessage m = messagesArray.get(i);

            if (m.opponent.equals(opponent) && m.incoming == pIncoming
                    && m.text.equals(pText) && m.timeSec == pTime) {
                messagesArray.remove(i);
                break;
            }
        }
    }

    /**
     * Отправляет сообщение получателю recipient с текстом text
     */
    public static void send(String recipient, String text) {
        // The message is handed to the network first and then kept locally as undelivered with the
        // current time. messageDelivered flips the flag later, and the entry reaches disk on the
        // next save.
        Network.getInstance().sendMessage(recipient, text);

        OneDrvMessage m = new OneDrvMessage();
        m.opponent = recipient;
        m.incoming = false;
        m.delivered = false;
        m.text = text;
        m.timeSec = System.currentTimeMillis() / 1000;

        messagesArray.add(m);

        updateMessages();
    }

    /**
     * Отобразить форму с цепочками сообщений
     */
    public static void showMessageChains() {
        Intent i = new Intent(Core.getMainContext(), MessageChainsAct.class);
        i.addFlags(0x00020000);
        Core.getMainContext().startActivity(i);
    }

    /**
     * Отобразить форму с переписокой с оппонентом
     */
    public static void showPersonalMessages(String opponent) {
        Intent i = new Intent(Core.getMainContext(), PersonalMessagesAct.class);
        i.addFlags(0x00020000);
        // The opponent's call sign is passed under the extra key "opponent".
        i.putExtra("opponent", opponent);
        Core.getMainContext().startActivity(i);
    }

    /**
     * Отобразить форму с написанием нового сообщения
     */
    public static void showNewMessage() {
        Intent i = new Intent(Core.getMainContext(), NewMessageAct.class);
        i.addFlags(0x00020000);
        Core.getMainContext().startActivity(i);
    }

    /**
     * Возвращает массив шаблонов сообщений
     */
    public static ArrayList<String> getTemplates() {
        return templates;
    }

    /**
     * Возвращает версию шаблонов
     */
    static public int getVersionTemplates() {
        return versionTemplates;
    }

    /**
     * Устанавливает массив шаблонов сообщений
     */
    public static void setTemplates(ArrayList<String> list, int version) {
        // Clears and copies into the existing list, keeping references to it valid, and then
        // writes the file.
        templates.clear();

        versionTemplates = version;

        for (int i = 0; i < list.size(); i++)
            templates.add(list.get(i));

        saveTemplates();
    }

    /**
     * Сохранить шаблоны в файл
     */
    private static void saveTemplates() {
        try {
            // The whole document is built in memory. Template names go through Utils.textToXml so
            // they can sit inside an attribute. Any failure is only logged.
            OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().openFileOutput("msg_templates.xml", Context.MODE_PRIVATE));
            StringBuilder sb = new StringBuilder();

            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            sb.append("<templatesList version=\"" + versionTemplates + "\">");
            for (int i = 0; i < templates.size(); i++)
                sb.append("<template name=\"" + Utils.textToXml(templates.get(i)) + "\" />");
            sb.append("</templatesList>");

            out.write(sb.toString());
            out.close();
        } catch (Exception e) {
            Core.writeLog(e.toString());
        }
    }

    /**
     * Загрузить шаблоны из файла
     */
    public static void loadTemplates() {
        if (templates == null) {
            templates = new ArrayList<>();

        } else
            templates.clear();

        try {
            FileInputStream fis = null;

            try {
                // A missing file is normal on first start: templates stay empty and
                // versionTemplates keeps its current value.
                fis = Core.getMainContext().openFileInput("msg_templates.xml");
            } catch (FileNotFoundException ignored) {
            }

            if (fis != null) {
                DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = b.parse(fis, null);

                // считываем версию
                try {
                    // An absent attribute comes back as "", so parseInt throws and the previous
                    // version is kept.
                    versionTemplates = Integer.parseInt(doc.getDocumentElement().getAttribute("version"));
                } catch (NumberFormatException ignored) {
                }

                NodeList list = doc.getElementsByTagName("template");

                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);

                    templates.add(elem.getAttribute("name"));
                }

                fis.close();
            }
        } catch (Exception e) {
            Core.writeLog(e.toString());
        }
    }

    /**
     * Добавляет полученное от ядра сообщение
     */
    public static void addIncomingMessage(String sender, String text, long time) {
        // time arrives in milliseconds and is stored in seconds, so 1500000 becomes 1500.
        OneDrvMessage m = new OneDrvMessage();
        m.opponent = sender;
        m.incoming = true;
        m.delivered = true; // входящие пакеты всегда доставлены
        m.text = text;
        m.timeSec = time / 1000;

        messagesArray.add(m);

        boolean found = false;

        // Each sender is added to the unread list only once.
        for (int i = 0; i < newOpponents.size(); i++) {
            if (newOpponents.get(i).equals(sender)) {
                found = true;
                break;
            }
        }

        if (!found)
            newOpponents.add(sender);

        updateMessages();

        // Incoming messages are saved with a five-second delay rather than written at once.
        delaySave();

        // The pop-up is skipped when the chain screen has focus, or when the conversation screen
        // has focus and shows this sender. The sound below plays either way.
        if (!((messageChainsActivity != null && messageChainsActivity.hasWindowFocus())
                || (personalMessagesActivity != null && personalMessagesActivity.hasWindowFocus() && personalMessagesActivity.getOpponent().
                equals(sender))))
            showNewMessage(sender, text);

        SoundManager.playEvent(SoundManager.SoundEvents.Message);
    }

    public static void setMessageChainsActivity(MessageChainsAct activity) {
        messageChainsActivity = activity;
    }

    /**
     * Обновляет интефейс
     */
    public static void updateMessages() {
        // Chains refresh before the conversation; each step does nothing if its screen is not
        // registered.
        updateMessageChains();
        updatePersonalMessages();
    }

    /**
     * Вызывает метод обновления в списке цепочек сообщений
     */
    private static void updateMessageChains() {
        if (messageChainsActivity != null)
            messageChainsActivity.update();
    }

    /**
     * Вызывает метод обновления для просмотра переписки
     */
    private static void updatePersonalMessages() {
        if (personalMessagesActivity != null)
            personalMessagesActivity.update();
    }

    /**
     * Метод вызывается при успешной доставки сообщения на сервер
     */
    public static void messageDelivered() {

        // No message identity is passed in, so each call marks only the newest undelivered
        // outgoing message. With undelivered X then Y, the first call marks Y and the second marks
        // X. Saving and the broadcast still happen when nothing was marked.
        for (int i = messagesArray.size() - 1; i >= 0; i--) {
            if (!messagesArray.get(i).incoming) {
                if (!messagesArray.get(i).delivered) {
                    messagesArray.get(i).delivered = true;

                    updatePersonalMessages();
                    break;
                }
            }
        }

        delaySave();
        notifyMsgDelivered(Core.getMainContext());
    }

    /**
     * Посылает оповещение о доставке сообщения
     */
    private static void notifyMsgDelivered(Context context) {
        Intent intent = new Intent("ru.zenrenix.taxi064.broadcast.messageisdelivered");
        context.sendBroadcast(intent);
    }

    /**
     * Удаляет указанного оппонента из списка не прочитанных сообщений
     */
    public static void removeUnreadedMessages(String opponent) {

        boolean wasAction = false;

        // The index only advances when nothing was removed, so every copy of the opponent goes.
        // The chain screen refreshes only if something changed.
        for (int i = 0; i < newOpponents.size(); ) {
            if (newOpponents.get(i).equals(opponent)) {
                newOpponents.remove(i);

                wasAction = true;
            } else {
                i++;
            }
        }

        if (wasAction)
            updateMessageChains();
    }


    /**
     * Сохраняет все сообщения в messages.xml
     */
    public static void saveMessages() {
        // Rewrites the whole file each time. Incoming messages carry a sender attribute, and
        // outgoing ones carry recipient and delivered. loadMessages relies on exactly this split.
        try {
            OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().openFileOutput("messages.xml", Context.MODE_PRIVATE));
            StringBuilder sb = new StringBuilder();

            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            sb.append("<messages>");
            for (int i = 0; i < messagesArray.size(); i++) {
                OneDrvMessage m = messagesArray.get(i);

                if (m.incoming)
                    sb.append("<message sender=\"" + Utils.textToXml(m.opponent) + "\" text=\"" + Utils.textToXml(m.text)
                            + "\" timeSec=\"" + m.timeSec + "\" />");
                else
                    sb.append("<message recipient=\"" + Utils.textToXml(m.opponent) + "\" text=\"" + Utils.textToXml(m.text)
                            + "\" timeSec=\"" + m.timeSec + "\" delivered=\"" + Boolean.toString(m.delivered) + "\" />");
            }
            sb.append("</messages>");

            out.write(sb.toString());
            out.close();
        } catch (Exception e) {
            Core.writeLog(e.toString());
        }
    }

    /**
     * Загружает все сообщения из messages.xml
     */
    public static void loadMessages() {
        // Clears the in-memory list first, so any unsaved messages are replaced by the file's
        // contents. The screens are not refreshed here.
        if (messagesArray == null) {
            messagesArray = new ArrayList<>();

        } else
            messagesArray.clear();

        try {
            InputStream fis = null;

            try {
                fis = Core.getMainContext().openFileInput("messages.xml");
            } catch (FileNotFoundException ignored) {
            }

            if (fis != null) {
                DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = b.parse(fis, null);

                NodeList list = doc.getElementsByTagName("message");
                OneDrvMessage m;

                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    m = new OneDrvMessage();

                    String s = elem.getAttribute("sender");

                    // A missing sender attribute reads as "", which marks the message as outgoing.
                    // A sender stored as an empty string would therefore also load as outgoing.
                    if (s.equals("")) {
                        m.opponent = elem.getAttribute("recipient");
                        m.incoming = false;
                        m.delivered = Boolean.parseBoolean(elem.getAttribute("delivered"));
                    } else {
                        m.opponent = s;
                        m.incoming = true;
                        m.delivered = true;
                    }

                    m.text = elem.getAttribute("text");

                    // A missing or non-numeric timeSec leaves the time at 0.
                    try {
                        m.timeSec = Long.parseLong(elem.getAttribute("timeSec"));
                    } catch (NumberFormatException ignored) {
                    }
                    messagesArray.add(m);
                }
            }
        } catch (Exception e) {
            Core.writeLog(e.toString());
        }
    }

    /**
     * Сортирует цепочки по времени последнего сообщения
     */
    private static void sort(int l, int r) {

        int i;
        int j;
        MessageChain p, tmp;

        i = l;
        j = r;
        p = chainList.get((l + r) / 2);

        do {
            while (sortCompare(chainList.get(i), p) < 0)
                i++;

            while (sortCompare(chainList.get(j), p) > 0)
                j--;

            if (i <= j) {
                tmp = chainList.get(i);
                chainList.set(i, chainList.get(j));
                chainList.set(j, tmp);
                i++;
                j--;
            }
        } while (!(i > j));

        if (l < j)
            sort(l, j);

        if (i < r)
            sort(i, r);
    }

    /**
     * Orders newest first: for a=300 and b=200 it returns -1, so a comes before b.
     */
    private static int sortCompare(MessageChain a, MessageChain b) {
        if (a.lastTimeSec > b.lastTimeSec)
            return -1;

        else if (a.lastTimeSec < b.lastTimeSec)
            return 1;

        return 0;
    }

    /**
     * Generation counter for delaySave; only a message carrying the latest value triggers a save.
     */
    private static int lastDelaySaveWhat = 0;

    private static void delaySave() {
        // With calls at 0 s and 2 s, what=1 arrives at 5 s and is ignored because the counter is
        // 2, then what=2 saves at 7 s. A burst is therefore saved five seconds after its last
        // call.
        delaySaveHandler.sendEmptyMessageDelayed(++lastDelaySaveWhat, 5000);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes this class,
     * so that thread needs a Looper.
     */
    private static Handler delaySaveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (lastDelaySaveWhat == msg.what) {
                DrvMessages.saveMessages();
            }
        }
    };


    /**
     * Возвращает список не прочитанных сообщений
     */
    public static ArrayList<NewMessage> getNewMessages() {
        // Returns the live queue, not a copy.
        return newMessages;
    }

    /**
     * Call signs of opponents with unread messages. addIncomingMessage adds each one only once.
     */
    static private ArrayList<String> newOpponents = new ArrayList<>();

    /**
     * Отображает форму нового сообщения
     */
    private static void showNewMessage(String sender, String text) {
        NewMessage m = new NewMessage();
        m.sender = sender;
        m.text = text;

        // Queued before the screen starts, so the new message is already in the list returned by
        // getNewMessages.
        newMessages.add(m);

        Intent intent = new Intent(Core.getMainContext(), IncomingMessageAct.class);
        intent.addFlags(0x00020000);
        Core.getMainContext().startActivity(intent);
    }

    /**
     * Удаляет все новые сообщения
     */
    public static void dropNewMessages() {
        // Only empties the pop-up queue; unread flags in newOpponents stay.
        newMessages.clear();
    }
}
