/*
 * Maps the tariff script VM's named external variables onto taximeter state. Reads return order
 * flags, trip timing, sums and zone data; writes store the sum, captions, bill lines and scratch
 * values. Each call dispatches on x (case-insensitively) and on whether y is empty. An empty y
 * selects a plain value; any other y acts as a key (ExtConst, Temp, Bill, MoreInfo) or as a zone
 * id. An unknown name reads as 0, 0f or "" and a write to it is dropped, so a misspelt name in a
 * script fails silently. Booleans reach the VM as 0/1 through Utils.bool2Int.
 */
package ru.zenrenix.taxi064;

import java.util.Calendar;

import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.Utils;

/**
 * Класс, который отвечает за взаимодействие с основной программой при вызовах функций тарифного плана. Все функции и переменные
 * через него вызываются из VM при вычислении чисто тарифной части.
 */
class TariffExtReadWriter implements ScriptManager.IExtReadWriterVM {
	@Override
	public int onReadI(String x, String y) {
		// Starts at 0, which is what any unmatched name returns.
		int i = 0;
		// An empty y means a plain variable. Any other y switches to the keyed branch below, so a
		// plain name such as OrderId given with a key reads as 0.
		if (y.equals("")) {
			if (x.equalsIgnoreCase("OrderId"))
				i = TaximeterData.getOrderData().getId();
			else
				if (x.equalsIgnoreCase("InCity")) {
                    // With city ranges configured, the answer is TaximeterData's current in-city
                    // flag. Without them it is the inverse of the order's country flag, so a
                    // non-country order counts as in town.
                    if (TaximeterData.getCityRangesExists()) i = Utils.bool2Int(TaximeterData.getInCity());
                    else i = Utils.bool2Int(TaximeterData.getOrderData().getIsCountry() ? false : true);
                }
				else
					if (x.equalsIgnoreCase("BackFree"))
						i = Utils.bool2Int(TaximeterData.getOrderData().getBackFree());
					else
						if (x.equalsIgnoreCase("IsHourly"))
							i = Utils.bool2Int(TaximeterData.getOrderData().getIsHourly());
						else
							if (x.equalsIgnoreCase("IsCountry"))
								i = Utils.bool2Int(TaximeterData.getOrderData().getIsCountry());
							else
								if (x.equalsIgnoreCase("IsPrize"))
									i = Utils.bool2Int(TaximeterData.getOrderData().getIsPrize());
								else
									if (x.equalsIgnoreCase("IsBorder"))
										i = Utils.bool2Int(TaximeterData.getOrderData().getIsBorder());
									else
										if (x.equalsIgnoreCase("IsPrior"))
											i = Utils.bool2Int(TaximeterData.getOrderData().getIsPrior());
										else
											if (x.equalsIgnoreCase("IsPersonal"))
												i = Utils.bool2Int(TaximeterData.getOrderData().getIsPersonal());
											else
												if (x.equalsIgnoreCase("TripTime")) i = (int) TaximeterData.getTripTimeSec();
												else
													if (x.equalsIgnoreCase("WaitTime")) i = (int) TaximeterData.getWaitTimeSec();
													else
														if (x.equalsIgnoreCase("HasCities")) i = Utils
																.bool2Int(TaximeterData.getCityRangesExists());
														else
															if (x.equalsIgnoreCase("Now")) {
																// ZONE_OFFSET plus DST_OFFSET is the device's full
																// local offset in milliseconds, for example
																// 10,800,000 for UTC+3 with no daylight saving.
																int offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
																// Gives local wall-clock seconds corrected by the
																// server time delta. With a delta of 0 and UTC+3,
																// the result is epoch seconds plus 10800, narrowed
																// to int.
																i = (int) ((System.currentTimeMillis() + offset - Core.getServerTimeDelta()) / 1000);
															} else
																if (x.equalsIgnoreCase("CityId"))
																	i = TaximeterData.getCityId();
																else
																	if (x.equalsIgnoreCase("ZoneId")) i = TaximeterData.getZoneId();
		} else
			if (x.equalsIgnoreCase("ExtConst")) i = TaximeterData.getExtConstInteger(y);
			else
				if (x.equalsIgnoreCase("Temp")) i = TaximeterData.getTempInteger(y);
		return i;
	}

	@Override
	public float onReadF(String x, String y) {
		// Starts at 0f, which is what any unmatched name or failed lookup returns.
		float f = 0;
		if (y.equals("")) {
			if (x.equalsIgnoreCase("Sum")) f = TaximeterData.getSum();
			else
				if (x.equalsIgnoreCase("DistDelta")) f = TaximeterData.getDistDelta();
				else
					if (x.equalsIgnoreCase("Speed")) f = (float) TaximeterData.getSpeedKmH();
					else
						if (x.equalsIgnoreCase("ServicesSum")) f = TaximeterData.getOrderData().getServiceSum();
						else
							if (x.equalsIgnoreCase("ServicesPercent"))
								f = TaximeterData.getOrderData().getServicePercent();
                            else
                                if (x.equalsIgnoreCase("SourceDistCountry"))
                                    f = TaximeterData.getOrderData().getSourceDistCountry();
							else
								if (x.equalsIgnoreCase("TaxmZonesSum")) f = TaximeterData.getOrderData().getTaxmZonesSum();
								else
									if (x.equalsIgnoreCase("TaxmTotalDiscSum"))
										f = TaximeterData.getOrderData().getTaxmTotalDiscSum();
									else
										if (x.equalsIgnoreCase("TaxmTotalDiscPercent"))
											f = TaximeterData.getOrderData().getTaxmTotalDiscPercent();
										else
											if (x.equalsIgnoreCase("TripDistance"))
												f = (float) TaximeterData.getTripDistance();
											else
												if (x.equalsIgnoreCase("OperSum"))
													f = TaximeterData.getOrderData().getOperSum();
		} else
			if (x.equalsIgnoreCase("ZoneInCost")) {
				// The key is a zone id. A non-numeric key throws NumberFormatException out of this
				// method, unlike ZonePathCost below, which catches its errors.
				Zone z = ZonesStorage.getZoneById(Integer.parseInt(y));
				// An unknown zone id leaves the result at 0.
				if (z != null) f = z.inCost;
			} else
				if (x.equalsIgnoreCase("ZoneOutCost")) {
					Zone z = ZonesStorage.getZoneById(Integer.parseInt(y));
					if (z != null) f = z.outCost;
				} else
					if (x.equalsIgnoreCase("ZoneStopCost")) {
						Zone z = ZonesStorage.getZoneById(Integer.parseInt(y));
						if (z != null) f = z.stopCost;
					} else
						if (x.equalsIgnoreCase("ZonePathCost"))
							try {
								// The key has the form "from,to"; for example "3,7" asks for the
								// path cost from zone 3 to zone 7. Without a comma the result
								// stays 0.
								int i = y.indexOf(",");
								if (i >= 0) {
									int fromZone = Integer.parseInt(y.substring(0, i));
									int toZone = Integer.parseInt(y.substring(i + 1));
									f = ZonesStorage.getZonePathCost(fromZone, toZone);
								}
							} catch (Exception e) {
								// A parse or lookup failure is logged with the name and key joined
								// together, and the read returns 0.
								Logger.error("" + x + y + " error " + e.toString());
							} else
							if (x.equalsIgnoreCase("ExtConst")) f = TaximeterData.getExtConstFloat(y);
							else
								if (x.equalsIgnoreCase("Temp")) f = TaximeterData.getTempFloat(y);
		return f;
	}

	@Override
	public String onReadS(String x, String y) {
		// Each match returns at once. Anything unmatched falls through to the empty string at the
		// end.
		if (y.equals("")) {
			if (x.equalsIgnoreCase("CityName")) return TaximeterData.getCityName();
			else
				if (x.equalsIgnoreCase("SumStr"))
					return TaximeterData.getSumStr();
				else
					if (x.equalsIgnoreCase("ServicesName")) return TaximeterData.getOrderData().getServiceName();
					else
						if (x.equalsIgnoreCase("Platform")) return "Android";
						else
							if (x.equalsIgnoreCase("TariffName")) return TariffStorage.getTariffName();
							else
								if (x.equalsIgnoreCase("ZoneName")) return TaximeterData.getZoneName();
		} else {
			// With a key, ZoneName looks the zone up by id. Without a key, it is the current
			// zone's name; an unknown id gives "".
			if (x.equalsIgnoreCase("ZoneName")) {
				Zone z = ZonesStorage.getZoneById(Integer.parseInt(y));
				return z != null ? z.name : "";
			} else
				if (x.equalsIgnoreCase("ExtConst")) return TaximeterData.getExtConstString(y);
				else
					if (x.equalsIgnoreCase("Temp")) return TaximeterData.getTempString(y);
		}
		return "";
	}

	@Override
	public void onWriteI(String x, String y, int v) {
		// Temp is the only integer target. The key is not checked, so an empty y is passed through
		// as the key.
		if (x.equalsIgnoreCase("Temp")) TaximeterData.setTempInteger(y, v);
	}

	@Override
	public void onWriteF(String x, String y, float v) {
		if (y.equals("")) {
			// Sum is the only plain float the script can write; this is how it sets the fare
			// total.
			if (x.equalsIgnoreCase("Sum")) TaximeterData.setSum(v);
		} else
			if (x.equalsIgnoreCase("Temp")) TaximeterData.setTempFloat(y, v);
	}

	@Override
	public void onWriteS(String x, String y, String v) {
		if (y.equals("")) {
			if (x.equalsIgnoreCase("SumStr")) TaximeterData.setSumStr(v);
			else
				if (x.equalsIgnoreCase("Caption")) TaximeterData.setCaption(v);
		} else
			if (x.equalsIgnoreCase("Temp")) TaximeterData.setTempString(y, v);
			else
				if (x.equalsIgnoreCase("Bill")) {
					// The key chooses which bill field receives the value. The add calls append,
					// so each write adds an entry, and any other key is ignored.
					if (y.equalsIgnoreCase("Code")) TaximeterData.addBillCode(v);
					else
						if (y.equalsIgnoreCase("Text")) TaximeterData.addBillText(v);
						else
							if (y.equalsIgnoreCase("Value")) TaximeterData.addBillValue(v);
							else
								if (y.equalsIgnoreCase("Sum")) TaximeterData.addBillSum(v);
				} else
					if (x.equalsIgnoreCase("MoreInfo")) {
						try {
							// MoreInfo keys are numeric indexes. A non-numeric key prints a stack
							// trace and the value is dropped.
							int i = Integer.parseInt(y);
							TaximeterData.setMoreString(i, v);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else
						if (x.equalsIgnoreCase("PrintCheck")) {
							// Only the Data key is accepted; every write appends one more piece of
							// print-check data.
							if (y.equalsIgnoreCase("Data")) TaximeterData.addPrintCheckData(v);
						}
	}
}
