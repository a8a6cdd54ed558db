/*
 * Holds one order's data for list display and comparison. ToString builds the row label, and
 * getClientPhone hides the phone when Orders says it is not visible. equals compares the order
 * field by field, and compare ranks two orders by their distance from the crew. The market fields
 * at the end are stored alongside but play no part in equals or compare.
 */
package ru.zenrenix.taxi064;

import java.util.ArrayList;
import java.util.Comparator;

public class OrderListItem extends ListItem implements Comparator<OrderListItem>
{
	/**
	 * sourceAddress, client, destAddress, preTime, counterName, counterTariff, comments and
	 * clientPhone start null. equals calls methods on them, so they must be set before an instance
	 * is compared.
	 */
	public String sourceAddress;
	public String client;
	public String destAddress;
	public String preTime;
	public long preTimeMsec;
	public String counterName;
	public String counterTariff;
	public String comments;
	public String stops = "";
	public float amount;
	public boolean isHourly = false;
	public boolean isCountry = false;
	public String clientPhone;
	public boolean isPersonalOrder = false;

	public int tariffID = -1;

	public boolean clientTariff = false;

	public boolean isPrizeOrder = false;

	public float taximeterZonesSum = 0f;

	public boolean isPrior = false;
	public float totalAbsDisc = 0f;
	public float totalRelDisc = 0f;

	public String serviceName = "";
	public float serviceSum = 0f;
	public float servicePercent = 0f;

	public boolean clientAbsent = false;

	public byte systemState = 0;

	public int sourceTime = 0;
	public int finishTime = 0;

	public boolean isBorderOrder = false;
	public boolean backWay = false;

	public String sourcePointDescription = "";
	public String destPointDescription = "";

	public float sourceOutOfCity = 0f;

	public byte clientType = 0;

	public boolean cashPayment = true;

	/**
	 * Each instance gets its own empty route list, and equals does not compare it.
	 */
	public ArrayList<RoutePoint> route = new ArrayList<RoutePoint>();

	/**
	 * Named with a capital T, so it does not override Object.toString. A preTime of "12:30" on a
	 * personal order at "Lenina 1" gives "12:30 *Lenina 1". A null or empty preTime drops the time
	 * and its space.
	 */
	public String ToString()
	{
		String result = "";
		if (preTime != null && !preTime.equals(""))
			result = preTime + " ";

		if (isPersonalOrder)
			result = result + "*";

		result = result + sourceAddress;

		return result;
	}

	/**
	 * Returns the stored phone only when Orders.isPhoneVisible allows it for this order state and
	 * incoming flag, otherwise an empty string.
	 */
	public String getClientPhone(Core.OrderState orderState, boolean incoming)
	{
		return Orders.isPhoneVisible(orderState, incoming) ? clientPhone : "";
	}

	/**
	 * Casts without a type check, so an argument of another type throws ClassCastException; id
	 * comes from ListItem. Floats are compared with ==, and route, mDistFromCrew and the market
	 * fields are left out.
	 */
	public boolean equals(Object object)
	{
		OrderListItem order = (OrderListItem)object;
		return (id == order.id)
			 && sourceAddress.equals(order.sourceAddress)
			 && client.equals(order.client)
			 && destAddress.equals(order.destAddress)
			 && preTime.equals(order.preTime)
			 && preTimeMsec == order.preTimeMsec
			 && counterName.equals(order.counterName)
			 && counterTariff.equals(order.counterTariff)
			 && comments.equals(order.comments)
			 && stops.equals(order.stops)
			 && amount == order.amount
			 && isHourly == order.isHourly
			 && isCountry == order.isCountry
			 && clientPhone.equals(order.clientPhone)
			 && isPersonalOrder == order.isPersonalOrder
			 && tariffID == order.tariffID
			 && clientTariff == order.clientTariff
			 && isPrizeOrder == order.isPrizeOrder
			 && taximeterZonesSum == order.taximeterZonesSum
			 && isPrior == order.isPrior
			 && totalAbsDisc == order.totalAbsDisc
			 && totalRelDisc == order.totalRelDisc
			 && serviceName.equals(order.serviceName)
			 && serviceSum == order.serviceSum
			 && servicePercent == order.servicePercent
			 && clientAbsent == order.clientAbsent
			 && systemState == order.systemState
			 && sourceTime == order.sourceTime
			 && finishTime == order.finishTime
			 && isBorderOrder == order.isBorderOrder
			 && backWay == order.backWay
			 && sourcePointDescription.equals(order.sourcePointDescription)
			 && destPointDescription.equals(order.destPointDescription)
			 && sourceOutOfCity == order.sourceOutOfCity
			 && clientType == order.clientType
			 && cashPayment == order.cashPayment
			 ;
	}

	/** Дистанция между экипажем и заказом, по умолчанию -1. */
	protected float mDistFromCrew = -1.0f;

	/**
	 * Uses only its two arguments, so any instance can serve as the comparator for sorting orders
	 * by distance.
	 */
	@Override
	public int compare(OrderListItem one, OrderListItem two)
	{
		float one_d = one.mDistFromCrew;
		float two_d = two.mDistFromCrew;

		// Sorts by mDistFromCrew in ascending order, with negative (unknown) distances last:
		// 2.0 vs 1.5 gives 1, -1 vs 0.3 gives 1, and 1.5 vs 1.5 or -1 vs -1 gives 0.
		if (one_d < 0 || two_d < 0)
			return Boolean.compare(one_d < 0, two_d < 0);
		return one_d > two_d ? 1 : (one_d < two_d ? -1 : 0);
	}

	/**
	 * Виртуальный ли заказ маркета.
	 */
	protected boolean virtualMarketOrder = false;

	/**
	 * Идентификатор заказа в маркете.
	 */
	protected String marketOrderId = "";

	/**
	 * Идентификатор маркета, с которого пришел заказ.
	 */
	protected int creatorTaxiMarketId = 0;

	/**
	 * Имя маркета, с которого пришел заказ.
	 */
	protected String creatorTaxiMarketName = "";

	/**
	 * Тип Маркета с которого пришел заказ.
	 */
	protected int creatorTaxiMarketType = 0;

	/**
	 * Идентификатор службы.
	 */
	protected int creatorTaxiId = 0;

	/**
	 * Имя службы с которого пришел заказ.
	 */
	protected String creatorTaxiName = "";

	/**
	 * Kept with the other market fields, and none of them take part in equals.
	 */
	protected float marketFixedSum = 0f;

	/**
	 * Идентификатор тарифа.
	 */
	protected int marketTariffId = 0;

	/**
	 * Параметры тарифа.
	 */
	protected String marketTariffParams = "";

	/**
	 * Город.
	 */
	protected CityRanges.City marketCity = null;
}
