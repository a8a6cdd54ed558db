/*
 * Bridges the VM while a shift script chooses a tariff. When TariffShifts.orderForSelectTariff is
 * null, reads come from the running order in TaximeterData; otherwise they come from that
 * order-list item's fields. The only write acted on is TariffId, which hands the id to
 * TariffStorage.setTariffByShift. Float reads always return 0, float and string writes are
 * ignored, and reads see whichever order the shared static field holds at the moment of the call.
 */
package ru.zenrenix.taxi064;

import java.util.Calendar;
import java.util.TimeZone;

import ru.zenrenix.taxi064.utils.Utils;

class TariffShiftExtReadWriter implements ScriptManager.IExtReadWriterVM {
	@Override
	public int onReadI(String x, String y) {
		int i = 0;
		if (y.equals(""))
			if (x.equalsIgnoreCase("InCity")) {
                // With city ranges and a selected order, InCity is always 1. Without ranges it
                // falls back to the inverse of the running order's country flag, even when an
                // order is selected.
                if (CityRanges.hasCities()) {
                    if (TariffShifts.orderForSelectTariff == null) i = Utils.bool2Int(TaximeterData.getInCity());
                    else i = Utils.bool2Int(true);
                } else i = Utils.bool2Int(TaximeterData.getOrderData().getIsCountry() ? false : true);
            } else
				if (x.equalsIgnoreCase("BackFree")) {
					if (TariffShifts.orderForSelectTariff == null) i = Utils.bool2Int(TaximeterData.getOrderData().getBackFree());
					else i = Utils.bool2Int(TariffShifts.orderForSelectTariff.backWay);
				} else
					if (x.equalsIgnoreCase("IsHourly")) {
						if (TariffShifts.orderForSelectTariff == null) i = Utils.bool2Int(TaximeterData.getOrderData().getIsHourly());
						else i = Utils.bool2Int(TariffShifts.orderForSelectTariff.isHourly);
					} else
						if (x.equalsIgnoreCase("IsCountry")) {
							if (TariffShifts.orderForSelectTariff == null) i = Utils.bool2Int(TaximeterData.getOrderData()
									.getIsCountry());
							else i = Utils.bool2Int(TariffShifts.orderForSelectTariff.isCountry);
						} else
							if (x.equalsIgnoreCase("IsPrize")) {
								if (TariffShifts.orderForSelectTariff == null) i = Utils.bool2Int(TaximeterData.getOrderData()
										.getIsPrize());
								else i = Utils.bool2Int(TariffShifts.orderForSelectTariff.isPrizeOrder);
							} else
								if (x.equalsIgnoreCase("IsBorder")) {
									if (TariffShifts.orderForSelectTariff == null) i = Utils.bool2Int(TaximeterData.getOrderData()
											.getIsBorder());
									else i = Utils.bool2Int(TariffShifts.orderForSelectTariff.isBorderOrder);
								} else
									if (x.equalsIgnoreCase("IsPrior")) {
										if (TariffShifts.orderForSelectTariff == null) i = Utils.bool2Int(TaximeterData
												.getOrderData().getIsPrior());
										else i = Utils.bool2Int(TariffShifts.orderForSelectTariff.isPrior);
									} else
										if (x.equalsIgnoreCase("IsPersonal")) {
											if (TariffShifts.orderForSelectTariff == null) i = Utils
													.bool2Int(TaximeterData.getOrderData().getIsPersonal());
											else i = Utils.bool2Int(TariffShifts.orderForSelectTariff.isPersonalOrder);
										} else
											if (x.equalsIgnoreCase("WaitTime")) {
												// For a selected order nothing is assigned, so
												// WaitTime reads as 0.
												if (TariffShifts.orderForSelectTariff == null) i = (int) TaximeterData
														.getWaitTimeSec();
											} else
												if (x.equalsIgnoreCase("HasCities")) {
                                                    i = Utils
                                                                            .bool2Int(CityRanges.hasCities());
                                                } else
													if (x.equalsIgnoreCase("Now") || x.equalsIgnoreCase("SourceTime")) {
														// A selected order with a non-empty preTime gives
														// its scheduled time. Otherwise the current local
														// time is used, computed as in the tariff reader and
														// corrected by the server time delta.
														if (TariffShifts.orderForSelectTariff != null
																&& (TariffShifts.orderForSelectTariff == null || !TariffShifts.orderForSelectTariff.preTime
																		.equals(""))) {
															long dt = TariffShifts.orderForSelectTariff.preTimeMsec;
															// getOffset(dt) is the default zone's offset at the
															// order's own instant, so daylight saving is taken
															// as of that date. At UTC+3 the result is dt/1000 +
															// 10800; no server delta is applied on this path.
															int offset = TimeZone.getDefault().getOffset(dt);
															i = (int) ((dt + offset) / 1000);
														} else {
															int offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET)
																	+ Calendar.getInstance().get(Calendar.DST_OFFSET);
															i = (int) ((System.currentTimeMillis() + offset - Core.getServerTimeDelta()) / 1000);
														}
													}
		return i;
	}

	@Override
	public float onReadF(String x, String y) {
		return 0;
	}

	@Override
	public String onReadS(String x, String y) {
		if (y.equals(""))
			if (x.equalsIgnoreCase("CityName")) return TariffShifts.orderForSelectTariff == null ? TaximeterData.getCityName() : "";
			else
				if (x.equalsIgnoreCase("Platform")) return "Android";
		return "";
	}

	@Override
	public void onWriteI(String x, String y, int v) {
		// TariffId with an empty key is the script's single way to report its choice; any other
		// write does nothing.
		if (y.equals("")) if (x.equalsIgnoreCase("TariffId")) TariffStorage.setTariffByShift(v);
	}

	@Override
	public void onWriteF(String x, String y, float v) {}

	@Override
	public void onWriteS(String x, String y, String v) {}
}
