/*
 * Keeps the whole taximeter as static state. reset or resetAsBorder clears it, init copies the
 * current order into OrderData and the market parameters and runs the first Tick, and start, stop,
 * terminate and off move the state. A one-second main-thread timer advances trip and wait time,
 * runs Tick and saves periodically, while updateLocation adds GPS distance, city and zone. The
 * tariff script works through the getters and setters here, and save, load and
 * restoreIfNeedSavedTaximeter carry a trip over a restart.
 */
package ru.zenrenix.taxi064;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import ru.zenrenix.taxi064.consts.Consts;
import ru.zenrenix.taxi064.misc.MarketTariff;
import ru.zenrenix.taxi064.reader.PaymentInfo;
import ru.zenrenix.taxi064.utils.Utils;

/**
 * Таксометр: состояние текущей поездки, данные заказа для тарифного скрипта, счёт и чек.
 * Сумму считает тарифный скрипт (ScriptVM) через TariffExtReadWriter.
 */
public class TaximeterData {

	/**
	 * None before the trip, Started while counting, Stoped when paused or waiting, and Terminated
	 * once the bill is built; start() refuses Terminated.
	 */
	public enum TaximeterState {
		None, Started, Stoped, Terminated
	}

	/** Строка счёта, Bill[Code] начинает новую строку */
	public static class BillRow {
		public String code = "";
		public String text = "";
		public String value = "";
		public String sum = "";
	}

	/** Данные заказа, которые читает тарифный скрипт */
	public static class OrderData {
		/**
		 * An id of -1 means no order, as for a trip from the border.
		 */
		private int id = -1;
		private boolean isCountry, backFree, isHourly, isPrize, isBorder, isPrior, isPersonal;
		private boolean blockAmount, handSum;
		private float serviceSum, servicePercent, sourceDistCountry, taxmZonesSum, taxmTotalDiscSum,
				taxmTotalDiscPercent, operSum, minHandSum;
		private String serviceName = "";
		/**
		 * Only tariffId starts at -1; the market ids start at 0, and init loads market parameters
		 * only when both are positive.
		 */
		private int creatorTaxiMarketId, marketTariffId, tariffId = -1;

		public int getId() { return id; }
		public boolean getIsCountry() { return isCountry; }
		public boolean getBackFree() { return backFree; }
		public boolean getIsHourly() { return isHourly; }
		public boolean getIsPrize() { return isPrize; }
		public boolean getIsBorder() { return isBorder; }
		public boolean getIsPrior() { return isPrior; }
		public boolean getIsPersonal() { return isPersonal; }
		public boolean getBlockAmount() { return blockAmount; }
		public boolean getHandSum() { return handSum; }
		public float getServiceSum() { return serviceSum; }
		public float getServicePercent() { return servicePercent; }
		public float getSourceDistCountry() { return sourceDistCountry; }
		public float getTaxmZonesSum() { return taxmZonesSum; }
		public float getTaxmTotalDiscSum() { return taxmTotalDiscSum; }
		public float getTaxmTotalDiscPercent() { return taxmTotalDiscPercent; }
		public float getOperSum() { return operSum; }
		public float getMinHandSum() { return minHandSum; }
		public String getServiceName() { return serviceName; }
		public int getCreatorTaxiMarketId() { return creatorTaxiMarketId; }
		public int getMarketTariffId() { return marketTariffId; }
		public int getTariffId() { return tariffId; }

		public void setTariffId(int v) { tariffId = v; }
		public void setOperSum(float v) { operSum = v; }
		public void setServiceName(String v) { serviceName = v; }
		public void setServiceSum(float v) { serviceSum = v; }
		public void setServecePercent(float v) { servicePercent = v; }
		public void setTaxmTotalDiscSum(float v) { taxmTotalDiscSum = v; }
		public void setTaxmTotalDiscPercent(float v) { taxmTotalDiscPercent = v; }
		public void setTaxmZonesSum(float v) { taxmZonesSum = v; }
	}

	/** Скорость, с которой таксометр запускается сам (setAutoStartTaximeter), км/ч */
	private static final double AUTO_START_SPEED_KMH = 10;
	/** Сохранять состояние каждые N секунд работы */
	private static final int SAVE_PERIOD_SEC = 10;

	/** Режим простоя: пока таксометр запущен, время идёт в WaitTime */
	public static boolean stoppingMode = false;

	private static TaximeterState state = TaximeterState.None;
	private static OrderData orderData = new OrderData();
	/**
	 * Set once init or a restore has prepared the tariff; startWaiting and auto-start depend on
	 * it.
	 */
	private static boolean initialized = false;
	/**
	 * Paid waiting before the trip: while it is set, the timer counts wait time even though the
	 * state is Stoped.
	 */
	private static boolean waiting = false;

	private static float sum = 0;
	private static String sumStr = "0";
	private static String caption = "";
	/**
	 * Six extra display lines, indexes 0 to 5, filled through setMoreString.
	 */
	private static String[] moreStrings = new String[] { "", "", "", "", "", "" };
	private static long tripTimeSec = 0;
	private static long waitTimeSec = 0;
	private static double tripDistance = 0; // км
	private static double speedKmH = 0;
	private static float distDelta = 0; // км, от предыдущей точки
	private static boolean inCity = false;
	private static boolean cityRangesExists = false;
	private static int cityId = -1;
	private static String cityName = "";
	private static int zoneId = -1;
	private static String zoneName = "";

	/**
	 * Tariff parameters of a market order, keyed in lower case and read by the script through the
	 * getExtConst methods.
	 */
	private static HashMap<String, String> extConst = new HashMap<String, String>();
	/**
	 * Script scratch variables by type; they survive between ticks and are saved with the trip.
	 */
	private static HashMap<String, Integer> tempI = new HashMap<String, Integer>();
	private static HashMap<String, Float> tempF = new HashMap<String, Float>();
	private static HashMap<String, String> tempS = new HashMap<String, String>();
	private static ArrayList<BillRow> bill = new ArrayList<BillRow>();
	private static StringBuilder printCheckData = new StringBuilder();

	private static float curHandSum = 0;
	private static int cashLessSum = 0;
	private static ArrayList<PaymentInfo> paymentInfos = new ArrayList<PaymentInfo>();

	private static boolean autoStartTaximeter = false;
	private static float koefGPSWayCorrection = 1f;
	private static boolean showBill = false;

	private static Handler updateTaximeterHandler;
	/** Сохранение из файла, ждущее восстановления (restoreIfNeedSavedTaximeter) */
	private static Properties savedData;

	// - - - - - - - - - - секундный таймер - - - - - - - - - -
	private static Handler timerHandler;
	private static int ticksSinceSave = 0;
	private static final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Time counts only while running or waiting. In any other state the runnable returns
			// without reposting, which stops the timer until startTimer runs again.
			if (state == TaximeterState.Started) {
				tripTimeSec++;
				// In stopping mode both counters grow, so 60 seconds stopped during the trip add
				// 60 to trip time and 60 to wait time.
				if (stoppingMode)
					waitTimeSec++;
			} else if (waiting) {
				waitTimeSec++;
			} else {
				return;
			}
			runScript(ScriptVM.PROC_TICK);
			postUpdate(0);
			if (++ticksSinceSave >= SAVE_PERIOD_SEC) {
				ticksSinceSave = 0;
				save();
			}
			// Reposting last keeps one tick per second for as long as the state allows it.
			timerHandler.postDelayed(this, 1000);
		}
	};

	private static void startTimer() {
		if (timerHandler == null)
			timerHandler = new Handler(Looper.getMainLooper());
		// Pending ticks are removed first, so a call while the timer runs still leaves a single
		// chain.
		timerHandler.removeCallbacks(tick);
		timerHandler.postDelayed(tick, 1000);
	}

	/**
	 * Nothing is sent until a handler is set; ticks and GPS fixes send 0, and state changes send
	 * 1.
	 */
	private static void postUpdate(int what) {
		if (updateTaximeterHandler != null)
			updateTaximeterHandler.sendEmptyMessage(what);
	}

	/**
	 * Запускает процедуру тарифа. Скрипт смены тарифов (Orders.getText) загружается на место
	 * тарифа, поэтому тариф заказа перезагружается, если загружен чужой скрипт.
	 */
	private static void runScript(String proc) {
		if (!(ScriptVM.getExtReadWriter() instanceof TariffExtReadWriter))
			TariffStorage.loadTariff(orderData.tariffId, orderData.creatorTaxiMarketId, orderData.marketTariffId);
		ScriptManager.runVM(proc);
		// A blocked amount overrides whatever the script computed: with operSum 350 the sum stays
		// 350 on every tick.
		if (orderData.blockAmount) {
			sum = orderData.operSum;
			sumStr = Utils.convFloatToString(orderData.operSum);
		}
	}

	// - - - - - - - - - - жизненный цикл - - - - - - - - - -

	public static TaximeterState getState() {
		return state;
	}

	public static void setUpdateTaximeterHandler(Handler h) {
		updateTaximeterHandler = h;
	}

	/** Сбрасывает таксометр для нового заказа */
	public static void reset() {
		// The tick is removed first so the timer cannot run on the state being cleared.
		if (timerHandler != null)
			timerHandler.removeCallbacks(tick);
		state = TaximeterState.None;
		stoppingMode = false;
		waiting = false;
		initialized = false;
		// The fresh OrderData takes only the current order's id; the rest comes from init.
		orderData = new OrderData();
		if (Orders.getCurrentOrder() != null)
			orderData.id = Orders.getCurrentOrder().id;
		sum = 0;
		sumStr = "0";
		caption = "";
		for (int i = 0; i < moreStrings.length; i++)
			moreStrings[i] = "";
		tripTimeSec = 0;
		waitTimeSec = 0;
		tripDistance = 0;
		distDelta = 0;
		extConst.clear();
		tempI.clear();
		tempF.clear();
		tempS.clear();
		bill.clear();
		printCheckData.setLength(0);
		curHandSum = 0;
		cashLessSum = 0;
		paymentInfos.clear();
	}

	/** Поездка "с бордюра": без заказа, id -1 */
	public static void resetAsBorder(boolean hourly, boolean country) {
		reset();
		// A border trip has no order, so the id set by reset is replaced with -1.
		orderData.id = -1;
		orderData.isBorder = true;
		orderData.isHourly = hourly;
		orderData.isCountry = country;
	}

	/** Переносит текущий заказ в данные таксометра и загружает тариф */
	public static void init() {
		OrderListItem o = Orders.getCurrentOrder();
		// A border trip keeps the flags set by resetAsBorder and skips the order copy.
		if (o != null && !orderData.isBorder) {
			orderData.id = o.id;
			orderData.backFree = o.backWay;
			orderData.isHourly = o.isHourly;
			orderData.isCountry = o.isCountry;
			orderData.isPrize = o.isPrizeOrder;
			orderData.isBorder = o.isBorderOrder;
			orderData.isPrior = o.isPrior;
			orderData.isPersonal = o.isPersonalOrder;
			orderData.serviceName = o.serviceName;
			orderData.serviceSum = o.serviceSum;
			orderData.servicePercent = o.servicePercent;
			orderData.sourceDistCountry = o.sourceOutOfCity;
			orderData.taxmZonesSum = o.taximeterZonesSum;
			orderData.taxmTotalDiscSum = o.totalAbsDisc;
			orderData.taxmTotalDiscPercent = o.totalRelDisc;
			orderData.operSum = o.amount;
			orderData.creatorTaxiMarketId = o.creatorTaxiMarketId;
			orderData.marketTariffId = o.marketTariffId;
			// With the hand-sum restriction on, the order amount becomes the minimum hand sum;
			// otherwise it is 0.
			orderData.minHandSum = Core.getHandSumLessRestrict() ? o.amount : 0;
			AmountModify am = Core.getInstance().amountModify;
			// Example: with IfZero an order of 350 is blocked and keeps its amount, while an order
			// of 0 is left to the script. Never blocks every order.
			orderData.blockAmount = am == AmountModify.Never || (am == AmountModify.IfZero && o.amount != 0);
			extConst.clear();
			// Market parameters are loaded only when both market ids are positive, and keys are
			// lowered so that lookups ignore case.
			if (o.creatorTaxiMarketId > 0 && o.marketTariffId > 0) {
				MarketTariff mt = TariffStorage.parseMarketTariffParamsValues(o.creatorTaxiMarketId, o.marketTariffId,
						o.marketTariffParams);
				if (mt != null)
					for (int i = 0; i < mt.tariffParams.size(); i++)
						extConst.put(mt.tariffParams.get(i).code.toLowerCase(), mt.tariffParams.get(i).value);
			}
		}
		// handSum is set on every init, border trips included.
		orderData.handSum = !Core.getUseTaximeter();
		// The tariff is prepared before the first Tick runs on the new order data.
		TariffStorage.prepareTariff();
		initialized = true;
		runScript(ScriptVM.PROC_TICK);
		postUpdate(0);
	}

	public static void start() {
		// A terminated trip cannot be restarted; only reset or off clear that state.
		if (state == TaximeterState.Terminated)
			return;
		// Starting ends paid waiting, so from then on wait time grows only in stopping mode.
		waiting = false;
		state = TaximeterState.Started;
		Network.getInstance().sendTaximeterState(state);
		startTimer();
		postUpdate(1);
		save();
	}

	/** Пауза */
	public static void stop() {
		// Pausing applies only to a running trip. The timer ends on its next tick, because the
		// state is no longer Started and waiting is off.
		if (state != TaximeterState.Started)
			return;
		state = TaximeterState.Stoped;
		Network.getInstance().sendTaximeterState(state);
		postUpdate(1);
		save();
	}

	/** Расчёт: итоговая сумма и строки счёта */
	public static void terminate() {
		if (timerHandler != null)
			timerHandler.removeCallbacks(tick);
		stoppingMode = false;
		waiting = false;
		state = TaximeterState.Terminated;
		// Rows are cleared first because the Bill procedure appends them through addBillCode.
		bill.clear();
		runScript(ScriptVM.PROC_BILL);
		Network.getInstance().sendTaximeterState(state);
		postUpdate(1);
		save();
	}

	/** Выключает таксометр после завершения заказа */
	public static void off() {
		reset();
		// Deleting the save also drops the pending savedData, so restoreIfNeedSavedTaximeter
		// cannot bring the finished trip back.
		deleteSave();
		postUpdate(1);
	}

	/** Платное ожидание клиента на месте подачи */
	public static void startWaiting() {
		// Waiting can begin only before the trip, and init runs here if it has not run yet.
		if (state != TaximeterState.None)
			return;
		if (!initialized)
			init();
		waiting = true;
		// Stoped together with waiting makes the timer count wait time without trip time.
		state = TaximeterState.Stoped;
		startTimer();
	}

	public static void stopWaiting() {
		// Only clears the flag. Unless the trip was started, the timer ends on its next tick.
		waiting = false;
	}

	public static void startStoppingMode() {
		stoppingMode = true;
		postUpdate(1);
	}

	public static void endStoppingMode() {
		stoppingMode = false;
		postUpdate(1);
	}

	public static void setAutoStartTaximeter(boolean v) {
		autoStartTaximeter = v;
	}

	public static void setKoefGPSWayCorrection(float v) {
		koefGPSWayCorrection = v;
	}

	public static void setShowBill(boolean v) {
		showBill = v;
	}

	// - - - - - - - - - - GPS - - - - - - - - - -

	/**
	 * Новая точка (или её потеря, cur == null). Считает приращение пути с поправочным
	 * коэффициентом, скорость, город и зону; отдаёт Core координаты для отправки на сервер.
	 */
	public static void updateLocation(Location prev, Location cur) {
		// A lost fix zeroes speed and step but keeps the last city, zone and coordinates.
		if (cur == null) {
			speedKmH = 0;
			distDelta = 0;
			postUpdate(0);
			return;
		}
		Core.getInstance().lastLat = (float) cur.getLatitude();
		Core.getInstance().lastLon = (float) cur.getLongitude();

		// The step is in km with the correction factor applied: 250 m between fixes with a factor
		// of 1.1 gives 0.25 × 1.1 = 0.275 km.
		distDelta = prev == null ? 0 : prev.distanceTo(cur) / 1000f * koefGPSWayCorrection;
		// GPS speed in m/s is preferred, so 10 m/s gives 36 km/h. Without it, speed is distance
		// over time: 0.275 km in 30000 ms is 0.275 / 0.00833 h = 33 km/h.
		if (cur.hasSpeed())
			speedKmH = cur.getSpeed() * 3.6;
		else if (prev != null && cur.getTime() > prev.getTime())
			speedKmH = distDelta / ((cur.getTime() - prev.getTime()) / 3600000.0);
		else
			speedKmH = 0;
		// Distance is counted only while running, not while paused or waiting.
		if (state == TaximeterState.Started)
			tripDistance += distDelta;

		ArrayList<CityRanges.City> cities = CityRanges.getCityRanges();
		OrderListItem o = Orders.getCurrentOrder();
		// A market order with its own city replaces the common city list for the in-city check.
		if (o != null && o.marketCity != null) {
			cities = new ArrayList<CityRanges.City>();
			cities.add(o.marketCity);
		}
		cityRangesExists = cities != null && cities.size() > 0;
		CityRanges.City c = CityRanges.pointInCity(cur.getLatitude(), cur.getLongitude(), cities);
		inCity = c != null;
		cityId = c != null ? c.id : -1;
		cityName = c != null ? c.name : "";
		Zone z = ZonesStorage.checkPointInZone(cur.getLatitude(), cur.getLongitude());
		zoneId = z != null ? z.id : -1;
		zoneName = z != null ? z.name : "";

		// Auto-start needs init done, no trip yet and at least 10 km/h; a fix at 36 km/h starts
		// the trip.
		if (autoStartTaximeter && initialized && state == TaximeterState.None && speedKmH >= AUTO_START_SPEED_KMH)
			start();
		postUpdate(0);
	}

	// - - - - - - - - - - показания - - - - - - - - - -

	public static OrderData getOrderData() { return orderData; }
	public static float getSum() { return sum; }
	public static void setSum(float v) { sum = v; }
	public static String getSumStr() { return sumStr; }
	public static void setSumStr(String v) { sumStr = v; }
	public static String getCaption() { return caption; }
	public static void setCaption(String v) { caption = v; }

	public static String getMoreString(int i) {
		// Indexes outside 0 to 5 read as empty and are ignored on write.
		return (i >= 0 && i < moreStrings.length) ? moreStrings[i] : "";
	}

	public static void setMoreString(int i, String v) {
		if (i >= 0 && i < moreStrings.length)
			moreStrings[i] = v;
	}

	public static long getTripTimeSec() { return tripTimeSec; }
	public static long getWaitTimeSec() { return waitTimeSec; }
	public static double getTripDistance() { return tripDistance; }
	public static double getSpeedKmH() { return speedKmH; }
	public static float getDistDelta() { return distDelta; }
	public static boolean getInCity() { return inCity; }
	public static boolean getCityRangesExists() { return cityRangesExists; }
	public static int getCityId() { return cityId; }
	public static String getCityName() { return cityName; }
	public static int getZoneId() { return zoneId; }
	public static String getZoneName() { return zoneName; }

	// - - - - - - - - - - переменные скрипта - - - - - - - - - -

	public static int getExtConstInteger(String k) {
		try {
			// " 12 " gives 12, "true" in any case but without spaces gives 1, and empty or other
			// text gives 0.
			return Integer.parseInt(getExtConstString(k).trim());
		} catch (NumberFormatException e) {
			return "true".equalsIgnoreCase(getExtConstString(k)) ? 1 : 0;
		}
	}

	public static float getExtConstFloat(String k) {
		try {
			// A comma separator is accepted, so "3,5" gives 3.5; unparsable or missing values give
			// 0.
			return Float.parseFloat(getExtConstString(k).trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getExtConstString(String k) {
		// The key is lowered to match how init stores it, and a missing key reads as empty.
		String v = extConst.get(k.toLowerCase());
		return v == null ? "" : v;
	}

	public static int getTempInteger(String k) {
		Integer v = tempI.get(k);
		// Unset temporaries read as 0, 0.0 or an empty string.
		return v == null ? 0 : v;
	}

	public static float getTempFloat(String k) {
		Float v = tempF.get(k);
		return v == null ? 0 : v;
	}

	public static String getTempString(String k) {
		String v = tempS.get(k);
		return v == null ? "" : v;
	}

	public static void setTempInteger(String k, int v) { tempI.put(k, v); }
	public static void setTempFloat(String k, float v) { tempF.put(k, v); }
	public static void setTempString(String k, String v) { tempS.put(k, v); }

	// - - - - - - - - - - счёт, чек, оплата - - - - - - - - - -

	private static BillRow lastBillRow() {
		// If the script sets text, value or sum before any code, an empty-code row is created to
		// hold it.
		if (bill.isEmpty())
			bill.add(new BillRow());
		return bill.get(bill.size() - 1);
	}

	public static void addBillCode(String v) {
		BillRow r = new BillRow();
		r.code = v;
		bill.add(r);
	}

	public static void addBillText(String v) { lastBillRow().text = v; }
	public static void addBillValue(String v) { lastBillRow().value = v; }
	public static void addBillSum(String v) { lastBillRow().sum = v; }

	public static List<BillRow> getBill() {
		return bill;
	}

	/** Счёт для сервера (uni 65) */
	public static String billToBillExtra() {
		// One row with code A and text "1 km" gives <Bill><Row Code="A" Text="1 km" Value=""
		// Sum=""/></Bill>, with every attribute passed through Utils.textToXml.
		StringBuilder sb = new StringBuilder("<Bill>");
		for (int i = 0; i < bill.size(); i++) {
			BillRow r = bill.get(i);
			sb.append("<Row Code=\"" + Utils.textToXml(r.code) + "\" Text=\"" + Utils.textToXml(r.text) + "\" Value=\""
					+ Utils.textToXml(r.value) + "\" Sum=\"" + Utils.textToXml(r.sum) + "\"/>");
		}
		sb.append("</Bill>");
		return sb.toString();
	}

	public static void addPrintCheckData(String v) {
		printCheckData.append(v);
	}

	public static void preparePrintCheck() {
		// The buffer is emptied first because the PrintCheck procedure appends through
		// addPrintCheckData.
		printCheckData.setLength(0);
		runScript(ScriptVM.PROC_PRINT_CHECK);
	}

	public static String getPrintCheckData() {
		return printCheckData.toString();
	}

	public static float getCurHandSum() { return curHandSum; }
	public static void setCurHandSum(float v) { curHandSum = v; }
	public static void setCashLessSum(int v) { cashLessSum = v; }

	public static void addPaymentInfo(PaymentInfo pi) {
		paymentInfos.add(pi);
	}

	/** Тариф поездки "с бордюра", отправляемый серверу */
	public static int getBorderOrderTariff() {
		return orderData.tariffId;
	}

	// - - - - - - - - - - сохранение - - - - - - - - - -

	private static final String[] STATIC_KEYS = { "state", "stoppingMode", "waiting", "sum", "sumStr", "caption",
			"tripTimeSec", "waitTimeSec", "tripDistance", "curHandSum", "cashLessSum" };

	/** Сохраняет поездку в taximeter.dat (XML свойств) */
	public static void save() {
		// Nothing is saved before the trip or waiting begins, so an idle meter leaves an existing
		// file as it is.
		if (state == TaximeterState.None && !waiting)
			return;
		Properties p = new Properties();
		String[] values = { state.name(), "" + stoppingMode, "" + waiting, "" + sum, sumStr, caption, "" + tripTimeSec,
				"" + waitTimeSec, "" + tripDistance, "" + curHandSum, "" + cashLessSum };
		for (int i = 0; i < STATIC_KEYS.length; i++)
			p.setProperty(STATIC_KEYS[i], values[i]);
		for (int i = 0; i < moreStrings.length; i++)
			p.setProperty("more." + i, moreStrings[i]);
		try {
			// Every declared OrderData field is written as od.<name>, so a new field is saved and
			// restored with no further code.
			for (Field f : OrderData.class.getDeclaredFields())
				p.setProperty("od." + f.getName(), String.valueOf(f.get(orderData)));
		} catch (IllegalAccessException e) {
			Logger.error("TaximeterData.save " + e.toString());
		}
		// These prefixes must match the ones parsed back in restoreIfNeedSavedTaximeter.
		putMap(p, "ec.", extConst);
		putMap(p, "ti.", tempI);
		putMap(p, "tf.", tempF);
		putMap(p, "ts.", tempS);
		p.setProperty("bill", "" + bill.size());
		for (int i = 0; i < bill.size(); i++) {
			BillRow r = bill.get(i);
			p.setProperty("bill." + i + ".code", r.code);
			p.setProperty("bill." + i + ".text", r.text);
			p.setProperty("bill." + i + ".value", r.value);
			p.setProperty("bill." + i + ".sum", r.sum);
		}
		FileOutputStream os = null;
		try {
			// The file is private to the app and is rewritten whole on each save.
			os = Core.getMainContext().openFileOutput(Consts.FILE_NAME_TAXOM, Context.MODE_PRIVATE);
			p.storeToXML(os, null, "UTF-8");
		} catch (Exception e) {
			Logger.error("TaximeterData.save " + e.toString());
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {
			}
		}
	}

	private static void putMap(Properties p, String prefix, Map<String, ?> m) {
		for (Map.Entry<String, ?> e : m.entrySet())
			p.setProperty(prefix + e.getKey(), String.valueOf(e.getValue()));
	}

	/** Читает сохранение; оно восстанавливается, когда придёт состояние его заказа */
	public static void load() {
		savedData = null;
		Context c = Core.getMainContext();
		File old = c.getFileStreamPath(Consts.FILE_OLD_NAME_TAXOM);
		File f = c.getFileStreamPath(Consts.FILE_NAME_TAXOM);
		// A file under the old name is renamed once, and only when no file under the new name
		// exists.
		if (!f.exists() && old.exists())
			old.renameTo(f);
		FileInputStream is = null;
		try {
			is = c.openFileInput(Consts.FILE_NAME_TAXOM);
			Properties p = new Properties();
			p.loadFromXML(is);
			// The data is only held here; the meter does not change until
			// restoreIfNeedSavedTaximeter finds the matching order.
			savedData = p;
		} catch (FileNotFoundException e) {
			Logger.debug("loadTaxometr: FileNotFoundException");
		} catch (Exception e) {
			Logger.error("loadTaxometr " + e.toString());
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
	}

	public static void deleteSave() {
		savedData = null;
		if (Core.getMainContext() != null)
			Core.getMainContext().deleteFile(Consts.FILE_NAME_TAXOM);
	}

	/** Восстанавливает сохранённую поездку, если она относится к текущему заказу или бордюру */
	public static void restoreIfNeedSavedTaximeter() {
		Properties p = savedData;
		if (p == null)
			return;
		boolean border = Boolean.parseBoolean(p.getProperty("od.isBorder"));
		int id = Integer.parseInt(p.getProperty("od.id", "-1"));
		// Example: a save with od.id 123 is restored only while order 123 is current and in state
		// Inside, and a border save needs the Border state.
		boolean match = border ? Orders.getCurrentOrderState() == Core.OrderState.Border
				: Orders.getCurrentOrderState() == Core.OrderState.Inside && Orders.getCurrentOrder() != null
						&& Orders.getCurrentOrder().id == id;
		if (!match)
			return;
		// The pending save is dropped before it is applied, so it is used at most once.
		savedData = null;
		// reset clears the meter first, and the saved values then override what it set, including
		// the order id.
		reset();
		try {
			for (Field f : OrderData.class.getDeclaredFields()) {
				String v = p.getProperty("od." + f.getName());
				if (v == null)
					continue;
				// The field type picks the parser; any other type, such as the String serviceName,
				// is set as read.
				if (f.getType() == int.class)
					f.setInt(orderData, Integer.parseInt(v));
				else if (f.getType() == float.class)
					f.setFloat(orderData, Float.parseFloat(v));
				else if (f.getType() == boolean.class)
					f.setBoolean(orderData, Boolean.parseBoolean(v));
				else
					f.set(orderData, v);
			}
		} catch (IllegalAccessException e) {
			Logger.error("restoreIfNeedSavedTaximeter " + e.toString());
		}
		state = TaximeterState.valueOf(p.getProperty("state", "None"));
		stoppingMode = Boolean.parseBoolean(p.getProperty("stoppingMode"));
		waiting = Boolean.parseBoolean(p.getProperty("waiting"));
		sum = Float.parseFloat(p.getProperty("sum", "0"));
		sumStr = p.getProperty("sumStr", "0");
		caption = p.getProperty("caption", "");
		tripTimeSec = Long.parseLong(p.getProperty("tripTimeSec", "0"));
		waitTimeSec = Long.parseLong(p.getProperty("waitTimeSec", "0"));
		tripDistance = Double.parseDouble(p.getProperty("tripDistance", "0"));
		curHandSum = Float.parseFloat(p.getProperty("curHandSum", "0"));
		cashLessSum = Integer.parseInt(p.getProperty("cashLessSum", "0"));
		for (int i = 0; i < moreStrings.length; i++)
			moreStrings[i] = p.getProperty("more." + i, "");
		// Prefixed entries go back into their maps with the prefix removed.
		for (String k : p.stringPropertyNames()) {
			String v = p.getProperty(k);
			if (k.startsWith("ec."))
				extConst.put(k.substring(3), v);
			else if (k.startsWith("ti."))
				tempI.put(k.substring(3), Integer.parseInt(v));
			else if (k.startsWith("tf."))
				tempF.put(k.substring(3), Float.parseFloat(v));
			else if (k.startsWith("ts."))
				tempS.put(k.substring(3), v);
		}
		int n = Integer.parseInt(p.getProperty("bill", "0"));
		for (int i = 0; i < n; i++) {
			BillRow r = new BillRow();
			r.code = p.getProperty("bill." + i + ".code", "");
			r.text = p.getProperty("bill." + i + ".text", "");
			r.value = p.getProperty("bill." + i + ".value", "");
			r.sum = p.getProperty("bill." + i + ".sum", "");
			bill.add(r);
		}
		TariffStorage.prepareTariff();
		initialized = true;
		// Only a running trip or paid waiting restarts the timer; a paused or finished trip waits
		// for start().
		if (state == TaximeterState.Started || waiting)
			startTimer();
		postUpdate(1);
	}
}
