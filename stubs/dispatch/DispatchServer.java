/*
 * Stand-in for the taxi dispatch server, which is not to be had: a plain TCP server on 127.0.0.1
 * that speaks the app's protocol (as ru.zenrenix.taxi064.Network reads and writes it) for one
 * driver session at a time, answering from the state in DispatchData. Server-side events are
 * public methods (for tests) and lines on standard input (for a person); see main().
 */
package dispatch;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import dispatch.DispatchData.ArchiveOrder;
import dispatch.DispatchData.CrewState;
import dispatch.DispatchData.News;
import dispatch.DispatchData.Order;
import dispatch.DispatchData.Park;
import dispatch.DispatchData.Script;
import dispatch.DispatchData.Shift;

public class DispatchServer {

	/** The one byte-order switch of the wire format. */
	public static final ByteOrder ORDER = ByteOrder.LITTLE_ENDIAN;
	public static final Charset CP1251 = Charset.forName("windows-1251");
	public static final int UNI = 0x2B, PROTO = 768, EXTRA_PROTO = 68;
	static final int SHIFT_HISTORY_PAGE = 5;

	/** One frame the client sent: a raw id with its payload, or a uni command (id 0x2B) with its body. */
	public static class Frame {
		public final int id, cmd;
		public final byte[] body;
		boolean taken;

		Frame(int id, int cmd, byte[] body) {
			this.id = id;
			this.cmd = cmd;
			this.body = body;
		}
	}

	/** A finished order as the client reported it (0x0E or border 0x29, then uni 65 and uni 6). */
	public static class Result {
		public int orderId;			// -1 for a border trip
		public boolean border, ok;
		public int tariff, tripTimeSec;
		public float amount, distance;
		public String bill = "";
	}

	private final DispatchData data;
	private final int wantedPort;
	private ServerSocket server;
	private Thread acceptThread, pingThread;
	private volatile Socket socket;
	private OutputStream out;
	private boolean loggedIn;
	private int clientCarId, clientVersion;
	private String refusal;			// null, "1".."9" (uni 26 code), "busy", "full", "version"
	private boolean borderOk;
	private final List<Frame> received = new ArrayList<>();
	private final List<Result> results = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();	// "to:text" from the driver
	private int delivered, alarms, logins;
	private float lat, lon;
	private int planDay = dayStart(0);	// the day of the shift plan the app asked for last (uni 13)

	public DispatchServer(DispatchData data, int port) {
		this.data = data;
		this.wantedPort = port;
	}

	public DispatchServer(String dataFile, int port) throws IOException {
		this(DispatchData.load(dataFile), port);
	}

	// ---- start, stop, sessions ----

	public synchronized void start() throws IOException {
		server = new ServerSocket(wantedPort, 1, InetAddress.getByName("127.0.0.1"));
		acceptThread = new Thread(this::acceptLoop, "dispatch-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
		pingThread = new Thread(this::pingLoop, "dispatch-ping");
		pingThread.setDaemon(true);
		pingThread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
		pingThread.interrupt();
		dropConnection();
	}

	public DispatchData getData() {
		return data;
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				dropConnection();		// a new connection replaces the old one
				synchronized (this) {
					socket = s;
					out = s.getOutputStream();
					loggedIn = false;
					clientCarId = 0;
				}
				Thread t = new Thread(() -> session(s), "dispatch-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void session(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int id = in.read();
				if (id < 0)
					break;
				Frame f;
				if (id == UNI) {
					byte[] head = new byte[6];
					in.readFully(head);
					ByteBuffer b = ByteBuffer.wrap(head).order(ORDER);
					int cmd = b.getShort() & 0xFFFF;
					byte[] body = new byte[b.getInt()];
					in.readFully(body);
					f = new Frame(id, cmd, body);
				} else {
					int n = rawSize(id);
					if (n < 0) {
						System.err.println("dispatch: unknown frame " + id);
						break;
					}
					byte[] body = new byte[n];
					in.readFully(body);
					if (id == 0x0F) {		// int16 length, then the text
						byte[] t = new byte[buf(body).getShort() & 0xFFFF];
						in.readFully(t);
						body = new Out().put(body).put(t).bytes();
					}
					f = new Frame(id, -1, body);
				}
				synchronized (this) {
					if (socket != s)
						break;
					if (id != 0x01) {		// pings are not kept
						received.add(f);
						notifyAll();
					}
					if (f.id == UNI)
						uni(f.cmd, buf(f.body));
					else
						raw(f.id, buf(f.body));
				}
			}
		} catch (IOException ignored) {
		}
		synchronized (this) {
			if (socket == s)
				dropConnection();
		}
	}

	/** Payload size of a raw client frame after its id byte; -1 for an unknown id. */
	private static int rawSize(int id) {
		switch (id) {
		case 0x00: return 6;		// 03 00 int32 version
		case 0x05: case 0x0F: return 2;
		case 0x04: case 0x1F: return 8;
		case 0x08: case 0x09: case 0x0A: case 0x0C: case 0x18: return 4;
		case 0x0B: case 0x15: return 5;
		case 0x0E: case 0x29: return 9;
		case 0x01: case 0x0D: case 0x10: case 0x11: case 0x12: case 0x13: case 0x14: case 0x16:
		case 0x19: case 0x1A: case 0x1B: case 0x1C: case 0x1D: case 0x20: case 0x24: case 0x78:
			return 0;
		default:
			return -1;
		}
	}

	/** Closes the client's connection (the app reconnects by itself). */
	public void dropConnection() {
		Socket s;
		synchronized (this) {
			s = socket;
			socket = null;
			out = null;
			loggedIn = false;
		}
		if (s != null)
			try {
				s.close();
			} catch (IOException ignored) {
			}
	}

	/** Ends the session after a refusal: the client reads what was sent, then the end of the stream. */
	private void closeOutput() {
		try {
			socket.shutdownOutput();
		} catch (IOException ignored) {
		}
		out = null;
	}

	private void pingLoop() {
		while (!server.isClosed()) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (socket != null)
					send(new byte[] { 0x01 });
			}
		}
	}

	// ---- frame codec ----

	/** Builds a frame or body: numbers in ORDER, text in CP1251 with no terminator. */
	static class Out {
		private final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Out u8(int v) {
			b.write(v);
			return this;
		}

		Out i16(int v) {
			return put(ByteBuffer.allocate(2).order(ORDER).putShort((short) v).array());
		}

		Out i32(int v) {
			return put(ByteBuffer.allocate(4).order(ORDER).putInt(v).array());
		}

		Out f32(float v) {
			return put(ByteBuffer.allocate(4).order(ORDER).putFloat(v).array());
		}

		Out text(String s) {
			return put(s.getBytes(CP1251));
		}

		/** int32 length, then the text. */
		Out str32(String s) {
			byte[] t = s.getBytes(CP1251);
			return i32(t.length).put(t);
		}

		/** byte length, then the text. */
		Out str8(String s) {
			byte[] t = s.getBytes(CP1251);
			return u8(t.length).put(t);
		}

		Out put(byte[] a) {
			b.write(a, 0, a.length);
			return this;
		}

		byte[] bytes() {
			return b.toByteArray();
		}
	}

	static ByteBuffer buf(byte[] a) {
		return ByteBuffer.wrap(a).order(ORDER);
	}

	static String text(ByteBuffer b, int len) {
		byte[] t = new byte[len];
		b.get(t);
		return new String(t, CP1251);
	}

	private synchronized void send(byte[] frame) {
		if (out == null)
			return;
		try {
			out.write(frame);
			out.flush();
		} catch (IOException e) {
			dropConnection();
		}
	}

	private void raw(int id, Out payload) {
		send(new Out().u8(id).put(payload.bytes()).bytes());
	}

	private void raw(int id) {
		send(new byte[] { (byte) id });
	}

	/** Sends a uni frame: 0x2B, uint16 cmd, int32 length, body. */
	public synchronized void sendUni(int cmd, byte[] body) {
		send(new Out().u8(UNI).i16(cmd).i32(body.length).put(body).bytes());
	}

	private void uni(int cmd, Out body) {
		sendUni(cmd, body.bytes());
	}

	// ---- what the client sends ----

	private void raw(int id, ByteBuffer b) {
		switch (id) {
		case 0x00:		// 03 00 int32 version
			b.position(2);
			clientVersion = b.getInt();
			break;
		case 0x05:
			if ((b.getShort() & 0xFFFF) != PROTO) {
				raw(0x05);
				closeOutput();
			}
			break;
		case 0x04:
			login(b.getInt(), b.getInt());
			break;
		case 0x08:
			sendCrews(b.getInt());
			break;
		case 0x09:
			register(b.getInt());
			break;
		case 0x0A:
			sendOrders(b.getInt());
			break;
		case 0x0B:
			take(b.getInt(), b.get());
			break;
		case 0x0C:
			refuse(b.getInt());
			break;
		case 0x0E: {
			Result r = new Result();
			r.amount = b.getFloat();
			r.ok = b.get() != 0;
			r.orderId = b.getInt();
			results.add(r);
			finished(r.orderId, r.ok, r.amount);
			raw(0x0E);
			break;
		}
		case 0x0F: {
			String m = text(b, b.getShort() & 0xFFFF);
			messages.add(m);
			raw(0x12);		// delivered
			break;
		}
		case 0x10:
		case 0x11:
			data.onShift = id == 0x10;
			raw(id);
			break;
		case 0x12:
			delivered++;	// the driver got a message
			break;
		case 0x15: {
			b.get();		// delay
			int order = b.getInt();
			if (data.current != null && data.current.id == order) {
				data.currentState = 1;
				raw(0x15);
				if (data.autoAccept)
					accept();
			}
			break;
		}
		case 0x18:
			takePreOrder(b.getInt());
			break;
		case 0x19:
			raw(0x19, new Out().f32(data.balance));
			break;
		case 0x1A:
			alarms++;
			raw(0x1A);
			break;
		case 0x1C:
		case 0x1D:
			if (data.current != null)
				data.currentState = id == 0x1C ? 3 : 4;
			raw(id);
			break;
		case 0x20:
			raw(0x20);		// the dispatcher is told; the client waits for this
			break;
		case 0x1F:
			lat = b.getFloat();
			lon = b.getFloat();
			break;
		case 0x24:
			sendCities();
			break;
		case 0x29:
			border(b.get() == 1, b.getInt(), b.getFloat());
			break;
		default:		// pings and acks
			break;
		}
	}

	private void uni(int cmd, ByteBuffer b) {
		switch (cmd) {
		case 1:			// extra protocol 68
		case 72:		// car id
			if (cmd == 72)
				clientCarId = b.getInt();
			break;
		case 59:		// cache ack: echo the message id
			uni(59, new Out().i32(b.getInt()));
			break;
		case 6: {		// trip info: id, distance, 20 x 0, time, 16 x 0
			Result r = lastResult(b.getInt());
			if (r != null) {
				r.distance = b.getFloat();
				b.position(b.position() + 20);
				r.tripTimeSec = b.getInt();
			}
			break;
		}
		case 65: {		// bill text: id, length, text
			Result r = lastResult(b.getInt());
			String bill = text(b, b.getInt());
			if (r != null)
				r.bill = bill;
			break;
		}
		case 17:		// border end: ok byte, the 0x29 end frame follows
			borderOk = b.get() != 0;
			break;
		case 21:		// offer refused while on a border trip
			if (data.current != null && data.currentState == 0)
				release(data.current);
			break;
		case 13:
			sendShiftPlan(b.getInt());
			break;
		case 14:
			buyShift(b.getInt());
			break;
		case 15:
			sendShiftHistory(b.get());
			break;
		case 16:
			sellShift(b.getInt());
			break;
		case 30:
			sendCrewStates();
			break;
		case 31: {
			CrewState c = data.crewState(b.getInt());
			if (c != null && c.canSet)
				data.crewState = c.id;
			uni(31, new Out().i32(data.crewState));
			break;
		}
		case 41:
			sendArchive(b.getInt());
			break;
		case 43:
			cancelPreOrder(b.getInt());
			break;
		case 45:
			sendTemplates(true);
			break;
		case 52:
			sendNewsList(true);
			break;
		case 53:
			sendNewsItem(b.getInt());
			break;
		case 86:
			queue(b.getInt());
			break;
		case 95:		// driver release park and time: kept and confirmed
			data.releasePark = b.getInt();
			data.releaseTime = b.getInt();
			uni(95, new Out().i32(data.releasePark).i32(data.releaseTime));
			break;
		case 68:
			sendTariffs();
			break;
		case 89:
			sendMarketTariffs();
			break;
		case 81:
			sendTariffShifts();
			break;
		case 91:
			sendZones();
			break;
		case 92:
			sendZonePaths();
			break;
		default:		// 9 taximeter state, 12/44/57 acks: recorded only
			break;
		}
	}

	private Result lastResult(int orderId) {
		for (int i = results.size() - 1; i >= 0; i--)
			if (results.get(i).orderId == orderId)
				return results.get(i);
		return null;
	}

	// ---- login ----

	private void login(int login, int hash) {
		if (out == null)		// already refused (protocol version)
			return;
		String refuse = refusal;
		if (refuse == null) {
			if (clientVersion < data.minVersion)
				refuse = "version";
			else if (login != data.login || hash != data.passwordHash)
				refuse = "1";
			else if (clientCarId != 0 && data.carId != 0 && clientCarId != data.carId)
				refuse = "9";
		}
		if (refuse != null) {
			if (refuse.equals("busy"))
				raw(0x1E);
			else if (refuse.equals("full"))
				raw(0x21);
			else if (refuse.equals("version"))
				raw(0x00);
			else
				uni(26, new Out().u8(Integer.parseInt(refuse)));
			closeOutput();
			return;
		}
		loggedIn = true;
		logins++;
		raw(0x1B, new Out().i32(data.driverStates).u8(data.gpsSec).i32(data.tariffVersion).i32(data.cityVersion)
				.u8(data.amountModify).u8(data.destAccess).u8(data.amountAccess).i32(data.tariffId)
				.str8(data.dispPhone));
		// versions only: the app asks for the shifts (uni 81), zones and zone paths when its own differ
		uni(2, new Out().i32(data.tariffShiftsVersion).i32(data.tariffShiftId));
		uni(91, new Out().i32(data.zonesVersion).u8(0));
		uni(92, new Out().i32(data.zonePathsVersion).u8(0));
		uni(1, new Out().i16(EXTRA_PROTO));
		uni(5, new Out().i16(data.name.getBytes(CP1251).length).i16(data.callSign.getBytes(CP1251).length)
				.text(data.name).text(data.callSign));
		Out acc = new Out().i32(data.accounts.size());
		for (Map.Entry<String, String> e : data.accounts.entrySet())
			acc.str32(e.getKey()).str32(e.getValue());
		uni(36, acc);
		sendCrewStates();
		uni(31, new Out().i32(data.crewState));
		uni(23, new Out().u8(data.useShifts ? 1 : 0));
		uni(48, new Out().u8(data.allowOrdersHistory ? 1 : 0));
		uni(42, new Out().u8(data.allowPreOrderCancel ? 1 : 0));
		uni(58, new Out().str32(data.minutes));
		uni(85, new Out().i32(data.queue));
		int[] n = data.freeOrdersNotify;
		if (n != null)
			uni(99, new Out().u8(n[0]).u8(n[1]).u8(n[2]).i32(n[3]).i32(n[4]).u8(n[5]).u8(n[6]));
		for (Map.Entry<Integer, byte[]> e : data.options.entrySet())
			sendUni(e.getKey(), e.getValue());
		if (data.marketId != 0)		// versions only: the app asks for the tariffs when its own differ
			uni(89, new Out().u8(0).i32(1).i32(data.marketId).i32(data.marketTariffsVersion));
		if (data.releasePark != 0)
			uni(95, new Out().i32(data.releasePark).i32(data.releaseTime));
		uni(66, new Out().i32((int) (System.currentTimeMillis() / 1000)));
		sendTemplates(false);
		sendNewsList(false);
		sendParks();
		sendParkCounters();
		if (data.myPark != 0)
			sendRegistration();
		raw(data.onShift ? 0x10 : 0x11);
		if (data.current != null)
			sendCurrentOrder(data.currentState);
		else
			raw(0x2C);
	}

	// ---- parks, crews, orders ----

	private void sendParks() {
		Out ids = new Out();
		StringBuilder names = new StringBuilder();
		for (Park k : data.parks) {
			ids.i32(k.id);
			if (names.length() > 0)
				names.append('\004');
			names.append(k.name);
		}
		byte[] n = names.toString().getBytes(CP1251);
		raw(0x06, new Out().i16(data.parks.size()).i16(n.length).put(ids.bytes()).put(n));
	}

	/** uni 98: cars and orders per park, -1 and -2 for the free-order buttons. */
	private void sendParkCounters() {
		List<int[]> parks = new ArrayList<>();
		for (Park k : data.parks)
			parks.add(new int[] { k.id, data.carsOf(k).size() });
		parks.add(new int[] { DispatchData.NO_PARK, 0 });
		parks.add(new int[] { DispatchData.PRE_ORDERS, 0 });
		Out o = new Out().i32(parks.size());
		for (int[] k : parks) {
			List<Order> l = data.ordersOf(k[0]);
			o.i32(k[0]).i32(k[1]).i32(l.size());
			for (Order r : l)
				o.i32(r.id).u8(1);		// free to take
		}
		uni(98, o);
	}

	private void sendCrews(int park) {
		Park k = data.park(park);
		StringBuilder sb = new StringBuilder();
		if (k != null)
			for (String c : data.carsOf(k)) {
				if (sb.length() > 0)
					sb.append('\004');
				sb.append(c);
				if (data.myPark == park && c.equals(data.callSign + " " + data.name))
					sb.append('\001');
			}
		byte[] t = sb.toString().getBytes(CP1251);
		raw(0x08, new Out().i16(t.length).put(t));
	}

	private void register(int park) {
		data.myPark = data.park(park) != null ? park : 0;
		if (data.myPark != 0)
			sendRegistration();
		else
			raw(0x09, new Out().i32(-1));
		sendParkCounters();
	}

	private void sendRegistration() {
		raw(0x09, new Out().i32(data.myPark));
		raw(0x16, new Out().i16(data.carsOf(data.park(data.myPark)).size()));
	}

	/** 0x0A list of a park or pseudo-park, then uni 32 with the orders' extra info. */
	private void sendOrders(int park) {
		List<Order> l = data.ordersOf(park);
		Out ids = new Out();
		StringBuilder sb = new StringBuilder();
		for (Order o : l) {
			ids.i32(o.id);
			if (sb.length() > 0)
				sb.append('\004');
			sb.append(o.text());
		}
		byte[] t = sb.toString().getBytes(CP1251);
		raw(0x0A, new Out().i16(l.size()).i32(t.length).put(ids.bytes()).put(t));
		if (!l.isEmpty())
			sendExtraInfo(l);
	}

	private void sendExtraInfo(List<Order> l) {
		List<Order> market = new ArrayList<>();
		for (Order r : l)
			if (r.marketOrderId != null)
				market.add(r);
		if (!market.isEmpty()) {		// uni 88 the market the order comes from, uni 90 its sum or tariff
			Out creator = new Out().i16(market.size()), terms = new Out().i16(market.size());
			for (Order r : market) {
				creator.i32(r.id).u8(0).i32(data.marketId).str32(data.marketName).i32(0).i32(0).str32("");
				StringBuilder xml = new StringBuilder("<Params>");
				for (Map.Entry<String, String> e : r.marketParams.entrySet())
					xml.append("<Param><Code>").append(e.getKey()).append("</Code><Value>").append(e.getValue())
							.append("</Value></Param>");
				terms.i32(r.id).str32(r.marketOrderId).f32(r.marketSum).i32(r.marketTariff).str32(xml + "</Params>");
			}
			uni(88, creator);
			uni(90, terms);
		}
		Out o = new Out().i16(l.size());
		for (Order r : l)
			o.i32(r.id).u8(r.preTime.isEmpty() ? 0 : 1).f32(0).f32(0);
		uni(32, o);
	}

	// ---- the order flow ----

	private void sendCurrentOrder(int state) {
		Order o = data.current;
		byte[] t = o.text().getBytes(CP1251);
		raw(0x14, new Out().i32(o.id).i32(t.length).u8(state).u8(data.offerSeconds).put(t));
		sendExtraInfo(List.of(o));
	}

	private void take(int id, int minutes) {
		Order o = data.order(id);
		if (o == null || data.current != null || o.park == DispatchData.PRE_ORDERS || o.park == DispatchData.MY_PRE_ORDERS) {
			raw(0x22, new Out().i32(id));		// gone: taken by another driver
			return;
		}
		data.orders.remove(o);
		data.current = o;
		data.currentState = 1;
		raw(0x0B);
		if (data.autoAccept)
			accept();
		sendParkCounters();
	}

	/** The dispatcher accepts the driver's confirmation of the current order: 0x0D. */
	public synchronized void accept() {
		if (data.current == null)
			return;
		data.currentState = 2;
		raw(0x0D, new Out().i32(data.current.id));
	}

	private void refuse(int id) {
		if (data.current != null && data.current.id == id)
			release(data.current);
		raw(0x0C);
	}

	/** The current order goes back to the free orders. */
	private void release(Order o) {
		data.current = null;
		if (o.park != DispatchData.MY_PRE_ORDERS)
			data.orders.add(o);
		sendParkCounters();
	}

	private void takePreOrder(int id) {
		Order o = data.order(id);
		if (o == null || o.park != DispatchData.PRE_ORDERS) {
			raw(0x22, new Out().i32(id));
			return;
		}
		o.park = DispatchData.MY_PRE_ORDERS;
		raw(0x18);
		sendParkCounters();
	}

	private void cancelPreOrder(int id) {
		Order o = data.order(id);
		if (!data.allowPreOrderCancel || o == null || o.park != DispatchData.MY_PRE_ORDERS)
			return;
		o.park = DispatchData.PRE_ORDERS;
		uni(43, new Out());
		sendParkCounters();
	}

	/** uni 86: 0 queued, 1 not possible now, 2 queue full. */
	private void queue(int id) {
		Order o = data.order(id);
		int result;
		if (o == null || data.current == null || data.currentState < 2)
			result = 1;
		else if (data.queue <= 0)
			result = 2;
		else {
			data.orders.remove(o);
			data.queued.add(o);
			data.queue--;
			result = 0;
		}
		uni(85, new Out().i32(data.queue));
		uni(86, new Out().i32(result));
		if (result == 0)
			sendParkCounters();
	}

	/** Closes the current order (finished, cancelled) and files it in the archive. */
	private void finished(int id, boolean ok, float amount) {
		Order o = data.current;
		if (o == null || o.id != id)
			return;
		data.current = null;
		ArchiveOrder a = new ArchiveOrder();
		a.id = o.id;
		a.state = ok ? 2 : 3;
		a.sourceTime = a.finishTime = (int) (System.currentTimeMillis() / 1000);
		a.from = o.from; a.to = o.to; a.client = o.client; a.tariff = o.tariff; a.comment = o.comment;
		a.amount = amount >= 0 ? amount : parse(o.amount);
		data.archive.add(a);
	}

	private void border(boolean end, int tariff, float amount) {
		if (end) {
			Result r = new Result();
			r.orderId = -1;
			r.border = true;
			r.ok = borderOk;
			r.tariff = tariff;
			r.amount = amount;
			results.add(r);
		}
		data.border = !end;
		raw(0x29);
	}

	// ---- crew states, messages, news ----

	private void sendCrewStates() {
		Out o = new Out().i32(data.crewStatesVersion).i32(data.crewStates.size());
		for (CrewState c : data.crewStates)
			o.i32(c.id).u8(c.sys).str32(c.name).u8(c.canSet ? 1 : 0);
		uni(30, o);
	}

	private void sendTemplates(boolean full) {
		Out o = new Out().i32(data.templatesVersion).u8(full ? 1 : 0);
		if (full) {
			o.i32(data.templates.size());
			for (String t : data.templates)
				o.str32(t);
		}
		uni(45, o);
	}

	private void sendNewsList(boolean full) {
		Out o = new Out().i32(data.newsVersion).u8(full ? 1 : 0);
		if (full) {
			o.i32(data.news.size());
			for (News n : data.news)
				o.i32(n.id).i32(n.version).str32(n.head);
		}
		uni(52, o);
	}

	private void sendNewsItem(int id) {
		for (News n : data.news)
			if (n.id == id)
				uni(53, new Out().i32(n.id).i32(n.version).i32(n.created).i32(n.changed).str32(n.head).str32(n.body));
	}

	// ---- shifts and the orders archive ----

	private static int dayStart(int unix) {
		Calendar c = Calendar.getInstance();
		if (unix != 0)
			c.setTimeInMillis(unix * 1000L);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return (int) (c.getTimeInMillis() / 1000);
	}

	/** uni 13 plan for a day (0 = today), then uni 27 with each shift's kind and length. */
	private void sendShiftPlan(int date) {
		int day = planDay = dayStart(date);
		Out o = new Out().i32(day).u8(data.shiftPlan.size());
		Out extra = new Out().u8(data.shiftPlan.size());
		for (Shift s : data.shiftPlan) {
			o.i32(s.id).str8(s.name).i32(day + s.start).i32(day + s.finish).f32(s.cost).u8(s.type);
			extra.i32(s.id).u8(s.smenType).i32(s.length);
		}
		uni(13, o);
		uni(27, extra);
	}

	/** uni 14, for the day of the plan last sent: 0 bought (paid from the balance, into the history), 3 balance too low, 8 had already, 1 failed. */
	private void buyShift(int id) {
		int result;
		Shift plan = null;
		for (Shift s : data.shiftPlan)
			if (s.id == id)
				plan = s;
		if (plan == null)
			result = 1;
		else if (bought(plan))
			result = 8;
		else if (data.balance < plan.cost)
			result = 3;
		else {
			Shift h = new Shift();
			for (Shift o : data.shiftHistory)		// a purchase has its own id in the history
				h.id = Math.max(h.id, o.id);
			h.id++;
			h.name = plan.name;
			h.start = planDay + plan.start;
			h.finish = planDay + plan.finish;
			h.length = plan.length;
			h.smenType = plan.smenType;
			h.cost = plan.cost;
			h.state = 0;		// new: the app lets the driver return only these
			data.balance -= plan.cost;
			data.shiftHistory.add(0, h);		// the history lists the latest first
			result = 0;
		}
		uni(14, new Out().u8(result));
	}

	private boolean bought(Shift plan) {
		for (Shift h : data.shiftHistory)
			if (h.name.equals(plan.name) && h.start == planDay + plan.start && h.state <= 2)
				return true;
		return false;
	}

	/** uni 15 one page of the history (the client asks for the next); uni 28 after the last page. */
	private void sendShiftHistory(int page) {
		List<Shift> l = data.shiftHistory;
		int pages = Math.max(1, (l.size() + SHIFT_HISTORY_PAGE - 1) / SHIFT_HISTORY_PAGE);
		int from = Math.min(page * SHIFT_HISTORY_PAGE, l.size()), to = Math.min(from + SHIFT_HISTORY_PAGE, l.size());
		Out o = new Out().u8(page).u8(pages).u8(to - from);
		for (Shift s : l.subList(from, to))
			o.i32(s.id).str8(s.name).i32(s.start).i32(s.finish).f32(s.cost).u8(s.state);
		uni(15, o);
		if (page >= pages - 1) {
			Out extra = new Out().u8(l.size());
			for (Shift s : l)
				extra.i32(s.id).u8(s.smenType).i32(s.length);
			uni(28, extra);
		}
	}

	/** A shift not yet started (state 0 or 1) is returned and paid back. */
	private void sellShift(int id) {
		int result = 1;
		for (Shift h : data.shiftHistory)
			if (h.id == id && h.state <= 1) {
				data.shiftHistory.remove(h);
				data.balance += h.cost;
				result = 0;
				break;
			}
		uni(16, new Out().u8(result));
	}

	/** uni 41 orders of a day (0 = today), then uni 70 with client type and payment. */
	private void sendArchive(int date) {
		int day = dayStart(date);
		List<ArchiveOrder> l = new ArrayList<>();
		for (ArchiveOrder a : data.archive)
			if (a.sourceTime >= day && a.sourceTime < day + 86400)
				l.add(a);
		Out o = new Out().i32(day).u8(l.size());
		Out extra = new Out().u8(l.size());
		for (ArchiveOrder a : l) {
			o.i32(a.id).u8(a.state).str8(a.from).str8(a.to).i32(a.sourceTime).i32(a.finishTime)
					.str8(a.client).str8("").str8("").str8(a.tariff).i32(0).u8(0).u8(0).str8("")
					.f32(a.amount).u8(0).u8(0).u8(0).u8(0).str8(a.comment);
			extra.i32(a.id).u8(0).u8(1);
		}
		uni(41, o);
		uni(70, extra);
	}

	// ---- tariffs, tariff shifts, zones, zone paths, cities (uni 68, 81, 91, 92, 50) ----
	// Answered from DispatchData's lists and versions (TariffAssembler builds the script images).
	// The versions go out at login (0x1B, uni 2, 91, 92); the client asks (uni 68, 81, 91, 92,
	// 0x24) only when its stored ones differ.

	private void sendTariffs() {
		uni(68, scripts(data.tariffs, data.tariffVersion));
	}

	private void sendTariffShifts() {
		uni(81, scripts(data.tariffShifts, data.tariffShiftsVersion));
	}

	private static Out scripts(List<Script> l, int version) {
		Out o = new Out().i32(l.size()).i32(version);
		for (Script s : l)
			o.i32(s.id).str32(s.name).i32(s.exec.length).put(s.exec);
		return o;
	}

	/** uni 89 the market's tariffs with their scripts (base64) and parameters, then uni 96 their cities (none). */
	private void sendMarketTariffs() {
		Out o = new Out().u8(1).i32(1).i32(data.marketId).i32(data.marketTariffsVersion).i32(data.marketTariffs.size());
		Out cities = new Out().i32(1).i32(data.marketId).i32(data.marketTariffs.size());
		for (DispatchData.MarketTariff t : data.marketTariffs) {
			o.i32(t.id).str32(t.name).str32(Base64.getEncoder().encodeToString(t.exec)).i32(t.params.size());
			for (String[] p : t.params)
				o.str32(p[0]).str32(p[1]).u8(Integer.parseInt(p[2])).str32(p[3]);
			cities.i32(t.id).i32(0);
		}
		uni(89, o);
		uni(96, cities);
	}

	private void sendZones() {
		Out o = new Out().i32(data.zonesVersion).u8(1).i32(data.zones.size());
		for (DispatchData.Zone z : data.zones)
			o.i32(z.id).str32(z.name).f32(z.inCost).f32(z.outCost).f32(z.stopCost).put(points(z.coords));
		uni(91, o);
	}

	private void sendZonePaths() {
		Out o = new Out().i32(data.zonePathsVersion).u8(1).i32(data.zonePaths.size());
		for (DispatchData.ZonePath z : data.zonePaths)
			o.i32(z.id).i32(z.from).i32(z.to).f32(z.cost);
		uni(92, o);
	}

	private void sendCities() {
		Out o = new Out().i32(data.cityVersion).i32(data.cities.size());
		for (DispatchData.City c : data.cities)
			o.i32(c.id).str32(c.name).put(points(c.points));
		uni(50, o);
	}

	/** int32 count, then lat, lon float pairs. */
	private static byte[] points(float[] latLon) {
		Out o = new Out().i32(latLon.length / 2);
		for (float v : latLon)
			o.f32(v);
		return o.bytes();
	}

	// ---- server pushes (tests call these; main() maps stdin lines to them) ----

	/** Offers an order to the driver: 0x14 (state 0) + uni 32. The order leaves the free lists. */
	public synchronized boolean pushOrder(int id) {
		Order o = data.order(id);
		if (o == null || data.current != null)
			return false;
		data.orders.remove(o);
		data.current = o;
		data.currentState = 0;
		sendCurrentOrder(0);
		sendParkCounters();
		return true;
	}

	/** The dispatcher cancels the current order: 0x13. */
	public synchronized void cancelOrder() {
		if (data.current == null)
			return;
		int id = data.current.id;
		data.current = null;
		raw(0x13, new Out().i32(id));
	}

	/** The dispatcher finishes the current order: uni 57. */
	public synchronized void finishOrder(boolean ok) {
		if (data.current == null)
			return;
		finished(data.current.id, ok, -1);
		uni(57, new Out().u8(ok ? 1 : 0));
	}

	/** The dispatcher changes the current order's comment: uni 12 + uni 32. */
	public synchronized void changeOrder(String comment) {
		Order o = data.current;
		if (o == null)
			return;
		o.comment = comment;
		uni(12, new Out().i32(o.id).str32(o.text()));
		sendExtraInfo(List.of(o));
	}

	/** Another driver takes an order (0 = the offered one): 0x22, and the lists are updated. */
	public synchronized void takenByAnother(int id) {
		if (id == 0 && data.current != null && data.currentState == 0) {
			id = data.current.id;
			data.current = null;
		}
		data.orders.remove(data.order(id));
		raw(0x22, new Out().i32(id));
		sendParkCounters();
	}

	/** Route points of the current order: 0x27. */
	public synchronized void sendRoute() {
		Order o = data.current;
		if (o == null)
			return;
		Out p = new Out().i32(o.id).i32(o.route.length / 2);
		for (float v : o.route)
			p.f32(v);
		raw(0x27, p);
	}

	/** A text message to the driver ("@" = system): 0x0F "from:text". */
	public synchronized void sendMessage(String from, String text) {
		byte[] t = (from + ":" + text).getBytes(CP1251);
		raw(0x0F, new Out().i16(t.length).put(t));
	}

	/** Adds a news item and tells the app to check the news (uni 52 with only the new version). */
	public synchronized void addNews(String head, String body) {
		News n = new News();
		n.id = data.news.isEmpty() ? 1 : data.news.get(data.news.size() - 1).id + 1;
		n.version = 1;
		n.created = n.changed = (int) (System.currentTimeMillis() / 1000);
		n.head = head;
		n.body = body;
		data.news.add(n);
		data.newsVersion++;
		sendNewsList(false);
	}

	/** A client calls the dispatcher: a new free order in a park (park counters go out); its id. */
	public synchronized int addOrder(int park, String from, String to) {
		Order o = new Order();
		for (Order r : data.orders)
			o.id = Math.max(o.id, r.id);
		if (data.current != null)
			o.id = Math.max(o.id, data.current.id);
		o.id++;
		o.park = park;
		o.from = from;
		o.to = to;
		data.orders.add(o);
		sendParkCounters();
		return o.id;
	}

	/** Blocks the driver for some seconds: uni 56. */
	public synchronized void block(int seconds) {
		uni(56, new Out().i32(seconds));
	}

	/**
	 * Refuses every later login (null = accept again): "1".."9" uni 26 code, "busy" 0x1E (ID in use),
	 * "full" 0x21 (too many connections), "version" 0x00; drops the session so the app logs in again.
	 */
	public synchronized void refuseLogins(String kind) {
		refusal = kind;
		if (kind != null)
			dropConnection();
	}

	/** The dispatcher opens or closes the driver's shift: 0x10 / 0x11. */
	public synchronized void setShift(boolean on) {
		data.onShift = on;
		raw(on ? 0x10 : 0x11);
	}

	/** The server goes down: the session is dropped and connections are refused until goOnline(). */
	public synchronized void goOffline() throws IOException {
		server.close();
		dropConnection();
	}

	/** The server comes back on the same port. */
	public synchronized void goOnline() throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), server.getLocalPort()), 1);
		server = s;
		acceptThread = new Thread(this::acceptLoop, "dispatch-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
		pingThread.interrupt();
		pingThread = new Thread(this::pingLoop, "dispatch-ping");
		pingThread.setDaemon(true);
		pingThread.start();
	}

	// ---- for tests ----

	public synchronized boolean isLoggedIn() {
		return loggedIn;
	}

	public synchronized int getLogins() {
		return logins;
	}

	/** Waits for the next raw frame with this id the client sent; its payload, or null on timeout. */
	public byte[] awaitFrame(int id, long timeoutMs) throws InterruptedException {
		return await(id, -1, timeoutMs);
	}

	/** Waits for the next uni command the client sent; its body, or null on timeout. */
	public byte[] awaitUni(int cmd, long timeoutMs) throws InterruptedException {
		return await(UNI, cmd, timeoutMs);
	}

	private synchronized byte[] await(int id, int cmd, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (Frame f : received)
				if (!f.taken && f.id == id && f.cmd == cmd) {
					f.taken = true;
					return f.body;
				}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
	}

	/** Waits until a login succeeded (counting from the given number of logins). */
	public synchronized boolean awaitLogin(int after, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (logins <= after) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			wait(left);
		}
		return true;
	}

	public synchronized List<Result> getResults() {
		return new ArrayList<>(results);
	}

	/** Messages from the driver, "to:text". */
	public synchronized List<String> getMessages() {
		return new ArrayList<>(messages);
	}

	public synchronized int getDelivered() {
		return delivered;
	}

	public synchronized int getAlarms() {
		return alarms;
	}

	/** The last GPS fix the app sent: lat, lon. */
	public synchronized float[] getPosition() {
		return new float[] { lat, lon };
	}

	private static float parse(String amount) {
		try {
			return Float.parseFloat(amount.replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- console ----

	/** java dispatch.DispatchServer <port> <data file>; then one command a line (see help). */
	public static void main(String[] args) throws Exception {
		DispatchServer s = new DispatchServer(args.length > 1 ? args[1] : "stubs/dispatch/dispatch.properties",
				args.length > 0 ? Integer.parseInt(args[0]) : 0);
		s.start();
		System.out.println("dispatch stand-in on 127.0.0.1:" + s.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			switch (w[0]) {
			case "order": System.out.println(s.pushOrder(Integer.parseInt(arg)) ? "offered" : "no such free order, or busy"); break;
			case "accept": s.accept(); break;
			case "message": {
				String[] m = arg.split("\\s+", 2);
				s.sendMessage(m[0], m.length > 1 ? m[1] : "");
				break;
			}
			case "cancel": s.cancelOrder(); break;
			case "finish": s.finishOrder(!arg.equals("0")); break;
			case "changed": s.changeOrder(arg); break;
			case "taken": s.takenByAnother(arg.isEmpty() ? 0 : Integer.parseInt(arg)); break;
			case "route": s.sendRoute(); break;
			case "news": {
				String[] m = arg.split("\\|", 2);
				s.addNews(m[0], m.length > 1 ? m[1] : "");
				break;
			}
			case "neworder": {		// neworder <park>|<from>|<to>
				String[] m = arg.split("\\|", 3);
				System.out.println("order " + s.addOrder(Integer.parseInt(m[0]), m.length > 1 ? m[1] : "", m.length > 2 ? m[2] : ""));
				break;
			}
			case "block": s.block(Integer.parseInt(arg)); break;
			case "refuse": s.refuseLogins(arg.isEmpty() || arg.equals("none") ? null : arg); break;
			case "drop": s.dropConnection(); break;
			case "shift": s.setShift(!arg.equals("off")); break;
			case "offline": s.goOffline(); break;
			case "online": s.goOnline(); break;
			case "results":
				for (Result r : s.getResults())
					System.out.println((r.border ? "border" : "order " + r.orderId) + " ok=" + r.ok + " amount=" + r.amount
							+ " dist=" + r.distance + " time=" + r.tripTimeSec + " bill=" + r.bill);
				break;
			case "status":
				synchronized (s) {
					DispatchData d = s.data;
					System.out.println("logged in " + s.loggedIn + ", on shift " + d.onShift + ", park " + d.myPark
							+ ", crew state " + d.crewState + ", balance " + d.balance + ", current "
							+ (d.current == null ? "none" : d.current.id + " state " + d.currentState)
							+ ", messages " + s.messages);
				}
				break;
			case "quit": s.stop(); return;
			default:
				System.out.println("order <id> | accept | message <from> <text> | cancel | finish [0] | changed <comment>"
						+ " | taken [id] | route | news <head>|<body> | block <sec> | refuse <1..9|busy|full|version|none>"
						+ " | drop | shift on|off | offline | online | results | status | quit");
			}
		}
	}
}
