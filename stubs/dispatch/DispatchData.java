/*
 * Stand-in for the taxi dispatch server, which is not to be had: the server's state (driver, parks,
 * orders, crew states, messages, news, shifts, archive, taxi market), held in memory and loaded from a small
 * properties file of its own (dispatch.properties next to this file describes the keys).
 */
package dispatch;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class DispatchData {

	/** Pseudo-parks of the protocol: orders without a park, free pre-orders, my pre-orders. */
	public static final int NO_PARK = -1, PRE_ORDERS = -2, MY_PRE_ORDERS = -3;

	public static class Order {
		public int id;
		public int park;		// a park id, NO_PARK, PRE_ORDERS or MY_PRE_ORDERS
		public String from = "", client = "", to = "", preTime = "", counterparty = "", tariff = "",
				comment = "", amount = "", type = "", phone = "";
		public float[] route = new float[0];	// lat, lon pairs
		public String marketOrderId;			// null: not a market order; else uni 88/90 go with it
		public float marketSum;					// fixed sum, 0 = by the market tariff
		public int marketTariff;
		public Map<String, String> marketParams = new TreeMap<>();	// tariff parameter code -> value

		/**
		 * The order text with the protocol's field marks 1,2,3,5,6,7,8,9,10,11; empty fields left out.
		 * A line break inside a field goes as CR LF (13 10): the app reads CR as a line break and skips
		 * the character after it.
		 */
		public String text() {
			StringBuilder sb = new StringBuilder();
			String[] f = { from, client, to, preTime, counterparty, tariff, comment, amount, type, phone };
			char[] mark = { 1, 2, 3, 5, 6, 7, 8, 9, 10, 11 };
			for (int i = 0; i < f.length; i++)
				if (!f[i].isEmpty())
					sb.append(mark[i]).append(f[i].replace("\n", "\r\n"));
			return sb.toString();
		}
	}

	public static class Park {
		public int id;
		public String name;
		public List<String> cars = new ArrayList<>();	// other crews standing there, in queue order
	}

	public static class CrewState {
		public int id, sys;
		public boolean canSet;
		public String name;
	}

	public static class News {
		public int id, version, created, changed;
		public String head, body;
	}

	public static class Shift {
		public int id, start, finish, type, smenType, length, state;	// times in unix seconds
		public String name;
		public float cost;
	}

	public static class ArchiveOrder {
		public int id, state, sourceTime, finishTime;
		public String from = "", to = "", client = "", tariff = "", comment = "";
		public float amount;
	}

	/** A taxi-market tariff (uni 89): name, parameters {code, description, type index, default} and script image. */
	public static class MarketTariff {
		public int id;
		public String name;
		public List<String[]> params = new ArrayList<>();
		public byte[] exec;
	}

	/** A tariff (uni 68) or tariff shift (uni 81): a script image. */
	public static class Script {
		public int id;
		public String name;
		public byte[] exec;
	}

	/** A zone (uni 91): costs of entering, leaving and standing in it, and its polygon. */
	public static class Zone {
		public int id;
		public String name;
		public float inCost, outCost, stopCost;
		public float[] coords;		// lat, lon pairs
	}

	/** A zone path (uni 92): the cost of a trip from one zone to another. */
	public static class ZonePath {
		public int id, from, to;
		public float cost;
	}

	/** A city and its range (uni 50). */
	public static class City {
		public int id;
		public String name;
		public float[] points;		// lat, lon pairs
	}

	// driver
	public int login, passwordHash, carId, minVersion;
	public String name, callSign, dispPhone;
	public Map<String, String> accounts = new TreeMap<>();
	public float balance;
	public boolean onShift;
	public int myPark;			// 0 = not registered
	public int crewState, crewStatesVersion;
	public List<CrewState> crewStates = new ArrayList<>();
	// properties frame 0x1B and login options
	public int driverStates, gpsSec, amountModify, destAccess, amountAccess, tariffId;
	public String minutes;
	public int queue, offerSeconds;
	public boolean useShifts, allowOrdersHistory, allowPreOrderCancel, autoAccept;
	public int[] freeOrdersNotify;				// uni 99: use, current, prior, current s, prior s, on order x2
	public Map<Integer, byte[]> options = new TreeMap<>();	// one-byte switches: uni cmd -> its bytes
	public int releasePark, releaseTime;		// driver release park and unix time (uni 95)
	// parks and orders
	public List<Park> parks = new ArrayList<>();
	public List<Order> orders = new ArrayList<>();	// free orders and pre-orders, not the current one
	public Order current;						// the driver's current order, or null
	public int currentState;					// 0 offered, 1 confirmed, 2 accepted, 3 at place, 4 inside
	public boolean border;						// a street-hail (border) trip is running
	public List<Order> queued = new ArrayList<>();
	// messages, news, shifts, archive
	public int templatesVersion, newsVersion;
	public List<String> templates = new ArrayList<>();
	public List<News> news = new ArrayList<>();
	public List<Shift> shiftPlan = new ArrayList<>();	// start and finish as seconds from the day's start
	public List<Shift> shiftHistory = new ArrayList<>();
	public List<ArchiveOrder> archive = new ArrayList<>();
	// tariffs, tariff shifts, zones, zone paths, cities: filled by the tariff step
	public int tariffVersion, tariffShiftsVersion, zonesVersion, zonePathsVersion, cityVersion;
	public List<Script> tariffs = new ArrayList<>();
	public List<Script> tariffShifts = new ArrayList<>();
	public int marketId, marketTariffsVersion;	// the taxi market orders come from (0 = none)
	public String marketName = "";
	public List<MarketTariff> marketTariffs = new ArrayList<>();
	public int tariffShiftId;					// the crew's tariff shift (uni 2), 0 = none
	public List<Zone> zones = new ArrayList<>();
	public List<ZonePath> zonePaths = new ArrayList<>();
	public List<City> cities = new ArrayList<>();

	private static final SimpleDateFormat DAY_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public static DispatchData load(String file) throws IOException {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		DispatchData d = new DispatchData();
		d.login = num(p, "login", 0);
		d.passwordHash = p.containsKey("passwordHash") ? num(p, "passwordHash", 0) : appHash(p.getProperty("password", ""));
		d.carId = num(p, "carId", 0);
		d.minVersion = num(p, "minVersion", 0);
		d.name = p.getProperty("name", "");
		d.callSign = p.getProperty("callSign", "");
		d.dispPhone = p.getProperty("dispPhone", "");
		for (String a : list(p, "accounts")) {
			int i = a.indexOf('=');
			d.accounts.put(a.substring(0, i), a.substring(i + 1));
		}
		d.balance = Float.parseFloat(p.getProperty("balance", "0"));
		d.onShift = bool(p, "onShift");
		d.myPark = num(p, "park", 0);
		d.crewState = num(p, "crewState", 0);
		d.crewStatesVersion = num(p, "crewStatesVersion", 1);
		d.driverStates = num(p, "driverStates", 3);
		d.gpsSec = num(p, "gpsSec", 15);
		d.amountModify = num(p, "amountModify", 0);
		d.destAccess = num(p, "destAccess", 0);
		d.amountAccess = num(p, "amountAccess", 0);
		d.tariffId = num(p, "tariffId", 0);
		d.minutes = p.getProperty("minutes", "5,10,15,20,30");
		d.queue = num(p, "queue", 0);
		d.offerSeconds = num(p, "offerSeconds", 20);
		d.useShifts = bool(p, "useShifts");
		d.allowOrdersHistory = bool(p, "allowOrdersHistory");
		d.allowPreOrderCancel = bool(p, "allowPreOrderCancel");
		d.autoAccept = bool(p, "autoAccept");
		List<String> fon = list(p, "freeOrdersNotify");
		if (fon.size() == 7) {
			d.freeOrdersNotify = new int[7];
			for (int i = 0; i < 7; i++)
				d.freeOrdersNotify[i] = Integer.parseInt(fon.get(i));
		}
		for (Map.Entry<Integer, String[]> e : numbered(p, "option.").entrySet()) {
			String[] v = e.getValue()[0].split(",");
			byte[] b = new byte[v.length];
			for (int i = 0; i < v.length; i++)
				b[i] = (byte) Integer.parseInt(v[i].trim());
			d.options.put(e.getKey(), b);
		}
		d.templatesVersion = num(p, "templatesVersion", 1);
		d.templates = list(p, "templates");
		d.newsVersion = num(p, "newsVersion", 1);
		d.tariffVersion = num(p, "tariffVersion", 0);
		d.tariffShiftsVersion = num(p, "tariffShiftsVersion", 0);
		d.zonesVersion = num(p, "zonesVersion", 0);
		d.zonePathsVersion = num(p, "zonePathsVersion", 0);
		d.cityVersion = num(p, "cityVersion", 0);
		d.tariffShiftId = num(p, "tariffShiftId", 0);
		for (Map.Entry<Integer, String[]> e : numbered(p, "tariff.").entrySet()) {
			String[] f = e.getValue();	// caption|boarding|per km|per trip minute|per waiting minute
			Script s = new Script();
			s.id = e.getKey();
			s.name = f[0];
			s.exec = TariffAssembler.assemble(TariffAssembler.tariffSource(f[0], Float.parseFloat(f[1]),
					Float.parseFloat(f[2]), Float.parseFloat(f[3]), Float.parseFloat(f[4])));
			d.tariffs.add(s);
		}
		for (Map.Entry<Integer, String[]> e : numbered(p, "tariffShift.").entrySet()) {
			Script s = new Script();
			s.id = e.getKey();
			s.name = e.getValue()[0];
			s.exec = TariffAssembler.tariffShift();
			d.tariffShifts.add(s);
		}
		for (Map.Entry<Integer, String[]> e : numbered(p, "zone.").entrySet()) {
			String[] f = e.getValue();	// name|in cost|out cost|stop cost|lat,lon|...
			Zone z = new Zone();
			z.id = e.getKey();
			z.name = f[0];
			z.inCost = Float.parseFloat(f[1]);
			z.outCost = Float.parseFloat(f[2]);
			z.stopCost = Float.parseFloat(f[3]);
			z.coords = points(f, 4);
			d.zones.add(z);
		}
		for (Map.Entry<Integer, String[]> e : numbered(p, "zonePath.").entrySet()) {
			String[] f = e.getValue();	// from zone|to zone|cost
			ZonePath z = new ZonePath();
			z.id = e.getKey();
			z.from = Integer.parseInt(f[0]);
			z.to = Integer.parseInt(f[1]);
			z.cost = Float.parseFloat(f[2]);
			d.zonePaths.add(z);
		}
		for (Map.Entry<Integer, String[]> e : numbered(p, "city.").entrySet()) {
			City c = new City();		// name|lat,lon|...
			c.id = e.getKey();
			c.name = e.getValue()[0];
			c.points = points(e.getValue(), 1);
			d.cities.add(c);
		}

		for (String id : list(p, "parks")) {
			Park k = new Park();
			k.id = Integer.parseInt(id);
			k.name = p.getProperty("park." + id + ".name", id);
			k.cars = list(p, "park." + id + ".cars");
			d.parks.add(k);
		}
		for (Map.Entry<Integer, String[]> e : numbered(p, "crewState.").entrySet()) {
			CrewState c = new CrewState();
			c.id = e.getKey();
			c.sys = Integer.parseInt(e.getValue()[0]);
			c.canSet = e.getValue()[1].equals("1");
			c.name = e.getValue()[2];
			d.crewStates.add(c);
		}
		for (Map.Entry<Integer, String[]> e : numbered(p, "order.").entrySet()) {
			String[] f = e.getValue();
			Order o = new Order();
			o.id = e.getKey();
			o.park = Integer.parseInt(f[0]);
			o.from = f[1]; o.client = f[2]; o.to = f[3]; o.preTime = f[4]; o.counterparty = f[5];
			o.tariff = f[6]; o.comment = f[7]; o.amount = f[8]; o.type = f[9]; o.phone = f[10];
			List<String> pts = list(p, "route." + o.id);
			o.route = new float[pts.size() * 2];
			for (int i = 0; i < pts.size(); i++) {
				String[] ll = pts.get(i).split(",");
				o.route[2 * i] = Float.parseFloat(ll[0].trim());
				o.route[2 * i + 1] = Float.parseFloat(ll[1].trim());
			}
			d.orders.add(o);
		}
		List<String> market = list(p, "market");
		if (market.size() == 2) {
			d.marketId = Integer.parseInt(market.get(0));
			d.marketName = market.get(1);
		}
		d.marketTariffsVersion = num(p, "marketTariffsVersion", 1);
		for (Map.Entry<Integer, String[]> e : numbered(p, "marketTariff.").entrySet()) {
			MarketTariff t = new MarketTariff();
			t.id = e.getKey();
			t.name = e.getValue()[0];
			for (int i = 1; i < e.getValue().length; i++)
				t.params.add(e.getValue()[i].split(":", 4));
			t.exec = TariffAssembler.assemble(TariffAssembler.marketTariffSource(t.name, t.params));
			d.marketTariffs.add(t);
		}
		for (Map.Entry<Integer, String[]> e : numbered(p, "orderMarket.").entrySet()) {
			String[] f = e.getValue();	// market order id|fixed sum|tariff id|code=value,...
			Order o = d.order(e.getKey());
			o.marketOrderId = f[0];
			o.marketSum = Float.parseFloat(f[1]);
			o.marketTariff = Integer.parseInt(f[2]);
			for (String cv : f[3].split(","))
				if (cv.contains("="))
					o.marketParams.put(cv.substring(0, cv.indexOf('=')), cv.substring(cv.indexOf('=') + 1));
		}
		for (Map.Entry<Integer, String[]> e : numbered(p, "news.").entrySet()) {
			String[] f = e.getValue();
			News n = new News();
			n.id = e.getKey();
			n.created = n.changed = time(f[0]);
			n.version = 1;
			n.head = f[1];
			n.body = f[2];
			d.news.add(n);
		}
		for (Map.Entry<Integer, String[]> e : numbered(p, "shift.").entrySet()) {
			String[] f = e.getValue();	// name|HH:mm|hours|cost|type|smenType
			Shift s = new Shift();
			s.id = e.getKey();
			s.name = f[0];
			String[] hm = f[1].split(":");
			s.start = Integer.parseInt(hm[0]) * 3600 + Integer.parseInt(hm[1]) * 60;
			s.length = Integer.parseInt(f[2]);
			s.finish = s.start + s.length * 3600;
			s.cost = Float.parseFloat(f[3]);
			s.type = Integer.parseInt(f[4]);
			s.smenType = Integer.parseInt(f[5]);
			d.shiftPlan.add(s);
		}
		for (Map.Entry<Integer, String[]> e : numbered(p, "shiftHist.").entrySet()) {
			String[] f = e.getValue();	// name|yyyy-MM-dd HH:mm|hours|cost|state
			Shift s = new Shift();
			s.id = e.getKey();
			s.name = f[0];
			s.start = time(f[1]);
			s.length = Integer.parseInt(f[2]);
			s.finish = s.start + s.length * 3600;
			s.cost = Float.parseFloat(f[3]);
			s.state = Integer.parseInt(f[4]);
			d.shiftHistory.add(s);
		}
		for (Map.Entry<Integer, String[]> e : numbered(p, "archive.").entrySet()) {
			String[] f = e.getValue();	// yyyy-MM-dd HH:mm|minutes|state|from|to|client|amount|tariff|comment
			ArchiveOrder a = new ArchiveOrder();
			a.id = e.getKey();
			a.sourceTime = time(f[0]);
			a.finishTime = a.sourceTime + Integer.parseInt(f[1]) * 60;
			a.state = Integer.parseInt(f[2]);
			a.from = f[3]; a.to = f[4]; a.client = f[5];
			a.amount = Float.parseFloat(f[6]);
			a.tariff = f[7]; a.comment = f[8];
			d.archive.add(a);
		}
		return d;
	}

	public Park park(int id) {
		for (Park k : parks)
			if (k.id == id)
				return k;
		return null;
	}

	public Order order(int id) {
		for (Order o : orders)
			if (o.id == id)
				return o;
		return null;
	}

	public CrewState crewState(int id) {
		for (CrewState c : crewStates)
			if (c.id == id)
				return c;
		return null;
	}

	/** Orders listed under a park or pseudo-park. */
	public List<Order> ordersOf(int park) {
		List<Order> l = new ArrayList<>();
		for (Order o : orders)
			if (o.park == park)
				l.add(o);
		return l;
	}

	/** Crews standing at a park in queue order, "me" last when registered there. */
	public List<String> carsOf(Park k) {
		List<String> l = new ArrayList<>(k.cars);
		if (myPark == k.id)
			l.add(callSign + " " + name);
		return l;
	}

	static int time(String dayTime) {
		if (dayTime.trim().matches("-?\\d+ \\d\\d:\\d\\d")) {		// days from today, time of day
			String[] w = dayTime.trim().split("[ :]");
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.add(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(w[0]));
			c.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(w[1]));
			c.set(java.util.Calendar.MINUTE, Integer.parseInt(w[2]));
			c.set(java.util.Calendar.SECOND, 0);
			return (int) (c.getTimeInMillis() / 1000);
		}
		try {
			return (int) (DAY_TIME.parse(dayTime.trim()).getTime() / 1000);
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad date " + dayTime);
		}
	}

	/**
	 * The app's own password hash, ru.zenrenix.taxi064.utils.Utils.hashString, looked up at run time
	 * so that this stand-in also compiles and runs without the app's classes (then use passwordHash).
	 */
	static int appHash(String password) {
		try {
			return (Integer) Class.forName("ru.zenrenix.taxi064.utils.Utils")
					.getMethod("hashString", String.class).invoke(null, password);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("no Utils.hashString on the class path: give passwordHash", e);
		}
	}

	/** "lat,lon" fields from index from on, as lat, lon pairs. */
	private static float[] points(String[] f, int from) {
		float[] a = new float[(f.length - from) * 2];
		for (int i = from; i < f.length; i++) {
			String[] ll = f[i].split(",");
			a[2 * (i - from)] = Float.parseFloat(ll[0].trim());
			a[2 * (i - from) + 1] = Float.parseFloat(ll[1].trim());
		}
		return a;
	}

	private static int num(Properties p, String key, int def) {
		return Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim());
	}

	private static boolean bool(Properties p, String key) {
		String v = p.getProperty(key, "0").trim();
		return v.equals("1") || v.equals("true");
	}

	private static List<String> list(Properties p, String key) {
		List<String> l = new ArrayList<>();
		for (String s : p.getProperty(key, "").split("\\|"))
			if (!s.trim().isEmpty())
				l.add(s.trim());
		return l;
	}

	/** Keys prefix<number> with "|"-separated fields, sorted by number. */
	private static Map<Integer, String[]> numbered(Properties p, String prefix) {
		Map<Integer, String[]> m = new TreeMap<>();
		for (String k : p.stringPropertyNames())
			if (k.startsWith(prefix) && k.substring(prefix.length()).matches("-?\\d+"))
				m.put(Integer.parseInt(k.substring(prefix.length())), p.getProperty(k).split("\\|", -1));
		return m;
	}
}
