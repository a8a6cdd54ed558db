/*
 * Holds the app's process-wide order state: the current order and its state, the order history,
 * the new-order timeout, and the confirm, accept and at-place records that are saved to a private
 * XML file. getText, getTextForHist and getOECTariffText turn an order into labelled spannable
 * text. getText shows or hides some fields by checking the Core access settings against the order
 * state and whether the order is incoming. setRoute turns GeoPoints into named RoutePoints. When
 * the route has changed, it saves it through NavDB and RouteStorage and can also export it to
 * files. startNavigator then passes the current route to an external navigator, either by
 * broadcast or by intent. Almost all state is static; the instance holds only the queue counters
 * and the pre-order refusal flag.
 */
package ru.zenrenix.taxi064;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.taxi064.Core.OrderState;
import ru.zenrenix.taxi064.misc.MarketTariff;
import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.Utils;
import ru.zenrenix.tmnavigator.misc.NavDB;
import ru.zenrenix.tmnavigator.utils.RouteStorage;

public class Orders {

	/**
	 * The choice is stored in sOrdersSortType through setOrdersSortType; it starts as
	 * BySourceTime.
	 */
	public enum OrdersSortType {
		BySourceTime, ByDistance;
	}

	/**
	 * Created eagerly. The non-static members (canRefusePreOrder, the queue counters and
	 * setTimeoutNewOrder) are reached through this object.
	 */
	public static Orders				instance				= new Orders();

	public static OrdersSortType		sOrdersSortType			= OrdersSortType.BySourceTime;

	/**
	 * Null means there is no active order. setCurrentOrder closes the order screens when this
	 * becomes null, unless the state is Border.
	 */
	private static OrderListItem		currentOrder			= null;
	private static OrderState			currentOrderState		= OrderState.None;
	/**
	 * Holds the value passed to setTimeoutNewOrder minus three, or zero if zero was passed.
	 */
	private static int					timeoutNewOrder;
	/**
	 * Wall-clock milliseconds stamped by setTimeoutNewOrder, for measuring how much of the timeout
	 * has passed.
	 */
	private static long					newOrderTime;
	/**
	 * Replaced in full by setOrdersHistory. The getter returns this same list, not a copy.
	 */
	private static ArrayList<OrderListItem>		ordersHistoryList		= new ArrayList<OrderListItem>();
	private static int					ordersHistoryUnixTime;
	private static float				ordersHistorySum;

	/**
	 * Each id/value pair below is written by saveOrderTimes and read back by loadOrderTimes. The
	 * getters return a value only for the matching order id.
	 */
	private static int					lastConfirmOrderId;
	private static int					lastConfirmOrderMinutes;
	private static long					lastAcceptOrderTime		= 0;
	private static int					lastAcceptOrderId;
	private static long					lastAtPlaceOrderTime;
	private static int					lastAtPlaceOrderId;

	private boolean						canRefusePreOrder;

	/**
	 * Starts as an empty array, so readers get a non-null array until a caller sets something
	 * else.
	 */
	private static int[]				minutesTemplates		= new int[0];
	private static boolean				enableRefuseAfterConfirm= true;
	
	public int							queueOrdersCount		= 0;
	public int                          setOrderInQueueResult   = 0;

	/**
	 * Set to true by each setRoute call. startNavigator clears it after sending a full multi-point
	 * route, and later calls then send no route command.
	 */
	private static boolean isNewRoute = true;
	
	public static void setOrdersSortType(OrdersSortType pSort) {
		sOrdersSortType = pSort;
	}

	/**
	 * Builds blocks of the form "label\nvalue", separated by blank lines; labels go through
	 * addFirstType and values through addSecondType. Every string field is compared with
	 * equals(""), so each must be non-null. The state and incoming arguments control which fields
	 * the access rules let through.
	 */
	public static Spannable getText(OrderListItem order, Context context, boolean vertical, OrderState state,
            boolean incoming) {
        TwoTypesText ttt = new TwoTypesText();

        ttt.addFirstType("Подача:\n");
        ttt.addSecondType(order.sourceAddress);
        if (!order.sourcePointDescription.equals(""))
            ttt.addSecondType("\n" + order.sourcePointDescription);

        if (!order.serviceName.equals("")) {
            ttt.addFirstType("\n\nУслуги:\n");
            ttt.addSecondType(order.serviceName);
        }

        if (!order.client.equals("")) {
            ttt.addFirstType("\n\nЗаказчик:\n");
            ttt.addSecondType(order.client);
        }

        // Stops and destination share one rule, so they are shown or hidden together.
        if (!order.stops.equals("") && isDestAddrVisible(state, incoming)) {
                ttt.addFirstType("\n\nОстановки:\n");
                ttt.addSecondType(order.stops);
        }

        if (!order.destAddress.equals("") && isDestAddrVisible(state, incoming)) {
            ttt.addFirstType("\n\nНазначение:\n");
            ttt.addSecondType(order.destAddress);
            if (!order.destPointDescription.equals("")) {
                ttt.addSecondType("\n" + order.destPointDescription);
            }
        }

        if (!order.preTime.equals("")) {
            ttt.addFirstType("\n\nПредв. время:\n");
            ttt.addSecondType(order.preTime);
        }

        // A clientType of 0 picks the legal-entity label; any other value picks the individual
        // label.
        if (!order.counterName.equals("")
                && isClientNameVisible(state, incoming)) {
            if (order.clientType == 0)
                ttt.addFirstType("\n\nЮр. лицо:\n");
            else
                ttt.addFirstType("\n\nФиз. лицо:\n");

            ttt.addSecondType(order.counterName);
        }

        // Only non-cash orders get a payment block; cash orders show nothing here.
        if (!order.cashPayment && isPaymentTypeVisible(state, incoming)) {
            ttt.addFirstType("\n\nРасчет:\n");
            ttt.addSecondType("Безналичный");
        }

        // The tariff is resolved in this order: the order's own tariffID if above zero; then the
        // taximeter's tariff; then the shift tariff; then the driver's own tariff; and finally the
        // order's counterTariff text. For example, with tariffID 0, no taximeter data and a shift
        // id of 5, the shift lookup supplies the tariff.
        if (isTariffVisible(state, incoming)) {
            TariffStorage.Tariff t = null;

            if (order.tariffID > 0) {
                t = TariffStorage.getTariffById(order.tariffID);
            }

            // The taximeter's tariff is used only when its data belongs to this same order id.
            // This check reads the static currentOrderState, not the state argument.
            if ((t == null
                    && TaximeterData.getOrderData() != null
                    && TaximeterData.getOrderData().getId() == order.id)
                    && (currentOrderState == OrderState.AtPlace || currentOrderState == OrderState.Inside)) {
                t = TariffStorage.getTariffById(TaximeterData.getOrderData()
                        .getTariffId());
            }

            if (t == null && TariffStorage.getMyTariffShiftId() > 0) {
                t = TariffStorage.getTariffById(TariffStorage
                        .getTariffShifts(null));
            }

            if (t == null && TariffStorage.getMyTariffId() > 0) {
                t = TariffStorage.getTariffById(TariffStorage
                        .getMyTariffId());
            }

            // If no tariff object was found, counterTariff is used; if that is empty, the whole
            // block is left out.
            String tariffName = (t == null) ? order.counterTariff : t.name;

            if (!tariffName.equals("")) {
                ttt.addFirstType("\n\nТариф:\n");
                ttt.addSecondType(tariffName);
            }
        }

        if (!order.comments.equals("")) {
            ttt.addFirstType("\n\nКомментарий:\n");
            ttt.addSecondType(order.comments);
        }

        String amount = Utils.convFloatToString(order.amount);

        // The amount is hidden when the formatted text is exactly "0".
        if (!amount.equals("0") && isAmountVisible(state, incoming)) {
            ttt.addFirstType("\n\nСумма:\n");
            ttt.addSecondType(amount);
        }

        String type = "";

        // An order flagged both country and hourly is shown as country, because that check comes
        // first.
        if (order.isCountry) {
            type = "загородный";
        } else if (order.isHourly) {
            type = "почасовой";
        }

        if (!type.equals("")) {
            ttt.addFirstType("\n\nТип:\n");
            ttt.addSecondType(type);
        }

        if (!order.clientPhone.equals("") && isPhoneVisible(state, incoming)) {
            ttt.addFirstType("\n\nТелефон:\n");
            ttt.addSecondType(order.clientPhone);
        }

        return ttt.getResultSpannable(context);
    }

	/**
	 * For a null order, returns only a not-found message. A marketFixedSum above zero shows just
	 * that sum and skips the tariff. Otherwise it parses the market tariff parameters and lists
	 * each one as "descr: value".
	 */
	public static Spannable getOECTariffText(OrderListItem order, Context context){
	
		TwoTypesText ttt = new TwoTypesText();
		
		if(order==null)
		{
			ttt.addSecondType("\n\nИнформация по данному заказу не найдена. \n");
			return ttt.getResultSpannable(context);
		}
		
		if (order.marketFixedSum > 0){
			ttt.addFirstType("\n\nФиксированная сумма: \n");
			ttt.addSecondType(Utils.convFloatToString(order.marketFixedSum));
			return ttt.getResultSpannable(context);
		}

		// A null result means the market tariff could not be resolved, which leads to the
		// not-found message further down.
		MarketTariff tariff = TariffStorage.parseMarketTariffParamsValues(order.creatorTaxiMarketId, order.marketTariffId, order.marketTariffParams);

		if(tariff != null)
		{
			ttt.addFirstType("Тариф: ");
            ttt.addSecondType(tariff.name + "\r\n\r\n");
			for(int i = 0; i < tariff.tariffParams.size(); i++)
			{
				ttt.addFirstType(tariff.tariffParams.get(i).descr+": ");
				TariffStorage.MarketTariffParamType valueType = tariff.tariffParams.get(i).type;
				switch(valueType)
				{
				// Boolean parameters become yes or no by a case-insensitive match on "true"; any
				// other text, including an empty one, gives no.
				case Boolean:
					if(tariff.tariffParams.get(i).value.equalsIgnoreCase("true"))
						ttt.addSecondType("Да");
					else
						ttt.addSecondType("Нет");
					break;
				// Every other type, including the default case, prints the raw value string
				// unchanged.
				case Float:
                    ttt.addSecondType(tariff.tariffParams.get(i).value);
                    break;
				case Integer:
				case Currency:
					ttt.addSecondType(tariff.tariffParams.get(i).value);
					break;
				case String:
                    ttt.addSecondType(tariff.tariffParams.get(i).value);
                    break;
				default:
					ttt.addSecondType(tariff.tariffParams.get(i).value);
					break;
				}
				// The CRLF goes only between parameters, so the last parameter gets no trailing
				// line break.
				if(i<tariff.tariffParams.size()-1)
					ttt.addFirstType("\r\n");
			}
		}
		else{
			ttt.addSecondType("\n\nБиржевой тариф не найден \n");
			return ttt.getResultSpannable(context);
		}
		
		return ttt.getResultSpannable(context);
	}
	
	/**
	 * History variant. It applies no access rules and shows every non-empty field. It also lists
	 * the destination before the stops and uses only counterTariff for the tariff.
	 */
	public static Spannable getTextForHist(OrderListItem order, Context context) {
		TwoTypesText ttt = new TwoTypesText();

		// systemState 3 puts a red "terminated" line first, with the colour taken from the main
		// context's resources.
		if (order.systemState == 3) {
			ttt.addFirstType("Состояние завершения:\n");
			ttt.addSecondType("Прекращён\n\n",
					Core.getMainContext().getResources().getColor(R.color.red));
		}

		if (order.id > 0) {
			ttt.addFirstType("Заказ:\n");
			ttt.addSecondType(order.id + "\n\n");
		}

		ttt.addFirstType("Подача:\n");
		ttt.addSecondType(order.sourceAddress);
		if (!order.sourcePointDescription.equals(""))
			ttt.addSecondType("\n" + order.sourcePointDescription);

		if (!order.serviceName.equals("")) {
			ttt.addFirstType("\n\nУслуги:\n");
			ttt.addSecondType(order.serviceName);
		}

		if (!order.client.equals("")) {
			ttt.addFirstType("\n\nЗаказчик:\n");
			ttt.addSecondType(order.client);
		}

		if (!order.destAddress.equals("")) {
			ttt.addFirstType("\n\nНазначение:\n");
			ttt.addSecondType(order.destAddress);
			if (!order.destPointDescription.equals(""))
				ttt.addSecondType("\n" + order.destPointDescription);
		}

		if (!order.stops.equals("")) {
			ttt.addFirstType("\n\nОстановки:\n");
			ttt.addSecondType(order.stops);
		}

		if (!order.preTime.equals("")) {
			ttt.addFirstType("\n\nПредв. время:\n");
			ttt.addSecondType(order.preTime);
		}

		if (!order.counterName.equals("")) {
			if (order.clientType == 0)
				ttt.addFirstType("\n\nЮр. лицо:\n");
			else
				ttt.addFirstType("\n\nФиз. лицо:\n");

			ttt.addSecondType(order.counterName);
		}

		if (!order.cashPayment) {
			ttt.addFirstType("\n\nРасчет:\n");
			ttt.addSecondType("Безналичный");
		}

		if (!order.counterTariff.equals("")) {
			ttt.addFirstType("\n\nТариф:\n");
			ttt.addSecondType(order.counterTariff);
		}

		if (!order.comments.equals("")) {
			ttt.addFirstType("\n\nКомментарий:\n");
			ttt.addSecondType(order.comments);
		}

		// "%.0f" rounds to a whole number, so 149.6 shows as "150". An amount of 0.4 formats as
		// "0" and is hidden.
		String amount = String.format(new Locale("english"), "%.0f", order.amount);
		if (!amount.equals("0")) {
			ttt.addFirstType("\n\nСумма:\n");
			ttt.addSecondType(amount);
		}

		String type = "";

		if (order.isCountry) {
			type = "загородный";
		} else if (order.isHourly) {
			type = "почасовой";
		}

		if (!type.equals("")) {
			ttt.addFirstType("\n\nТип:\n");
			ttt.addSecondType(type);
		}

		if (!order.clientPhone.equals("")) {
			ttt.addFirstType("\n\nТелефон:\n");
			ttt.addSecondType(order.clientPhone);
		}

		return ttt.getResultSpannable(context);
	}

	/**
	 * Each visibility rule follows one pattern. Always shows the field; AfterAtPlace needs AtPlace
	 * or Inside; AfterInCar needs Inside; AfterAccepted also allows Accepted; FreeOrdersParking
	 * needs the order to be not incoming. Any other access value hides the field.
	 */
	private static boolean isDestAddrVisible(OrderState os, boolean incoming) {
		// The destination setting is read from the Core instance; the other rules read static Core
		// fields.
		DestAddrAccessEnum access = Core.getInstance().destAddrAccess;
		return ((access == DestAddrAccessEnum.Always)
				|| ((access == DestAddrAccessEnum.AfterAtPlace) && ((os == OrderState.AtPlace) || (os == OrderState.Inside)))
				|| ((access == DestAddrAccessEnum.AfterInCar) && (os == OrderState.Inside))
				|| ((access == DestAddrAccessEnum.AfterAccepted) && ((os == OrderState.AtPlace) || (os == OrderState.Inside) || (os == OrderState.Accepted)))
				|| ((access == DestAddrAccessEnum.FreeOrdersParking) && !incoming)
				);
	}

	private static boolean isClientNameVisible(OrderState os, boolean incoming) {
		ClientNameAccessEnum access = Core.clientNameAccess;
		return ((access == ClientNameAccessEnum.Always)
				|| ((access == ClientNameAccessEnum.AfterAtPlace) && ((os == OrderState.AtPlace) || (os == OrderState.Inside)))
				|| ((access == ClientNameAccessEnum.AfterInCar) && (os == OrderState.Inside))
				|| ((access == ClientNameAccessEnum.AfterAccepted) && ((os == OrderState.AtPlace) || (os == OrderState.Inside) || (os == OrderState.Accepted)))
				|| ((access == ClientNameAccessEnum.FreeOrdersParking) && !incoming));
	}

	/**
	 * Adds AfterClientAbsent, which needs the AtPlace state and the current order's clientAbsent
	 * flag. Because of short-circuit evaluation, getCurrentOrder is dereferenced only in that one
	 * case, so a current order must exist then.
	 */
	public static boolean isPhoneVisible(OrderState os, boolean incoming) {
		PhoneAccessEnum access = Core.phoneAccess;
		return ((access == PhoneAccessEnum.Always)
				|| ((access == PhoneAccessEnum.AfterAtPlace) && ((os == OrderState.AtPlace) || (os == OrderState.Inside)))
                || ((access == PhoneAccessEnum.AfterInCar) && (os == OrderState.Inside))
                || ((access == PhoneAccessEnum.AfterAccepted) && ((os == OrderState.AtPlace) || (os == OrderState.Inside) || (os == OrderState.Accepted)))
				|| ((access == PhoneAccessEnum.FreeOrdersParking) && !incoming)
				|| ((access == PhoneAccessEnum.AfterClientAbsent) && (os == OrderState.AtPlace) && getCurrentOrder().clientAbsent));
	}

	private static boolean isAmountVisible(OrderState os, boolean incoming) {
		AmountAccessEnum access = Core.amountAccess;
		return ((access == AmountAccessEnum.Always)
				|| ((access == AmountAccessEnum.AfterAtPlace) && ((os == OrderState.AtPlace) || (os == OrderState.Inside)))
				|| ((access == AmountAccessEnum.AfterInCar) && (os == OrderState.Inside))
                || ((access == AmountAccessEnum.AfterAccepted) && ((os == OrderState.AtPlace) || (os == OrderState.Inside) || (os == OrderState.Accepted)))
				|| ((access == AmountAccessEnum.FreeOrdersParking) && !incoming));
	}

	private static boolean isTariffVisible(OrderState os, boolean incoming) {
		TariffAccessEnum access = Core.tariffAccess;
		return ((access == TariffAccessEnum.Always)
				|| ((access == TariffAccessEnum.AfterAtPlace) && ((os == OrderState.AtPlace) || (os == OrderState.Inside)))
                || ((access == TariffAccessEnum.AfterInCar) && (os == OrderState.Inside))
                || ((access == TariffAccessEnum.AfterAccepted) && ((os == OrderState.AtPlace) || (os == OrderState.Inside) || (os == OrderState.Accepted)))
				|| ((access == TariffAccessEnum.FreeOrdersParking) && !incoming)
				);
	}

	private static boolean isPaymentTypeVisible(OrderState os, boolean incoming) {
		PaymentTypeAccessEnum access = Core.paymentTypeAccess;
		return ((access == PaymentTypeAccessEnum.Always)
				|| ((access == PaymentTypeAccessEnum.AfterAtPlace) && ((os == OrderState.AtPlace) || (os == OrderState.Inside)))
				|| ((access == PaymentTypeAccessEnum.AfterInCar) && (os == OrderState.Inside))
				|| ((access == PaymentTypeAccessEnum.AfterAccepted) && ((os == OrderState.AtPlace) || (os == OrderState.Inside) || (os == OrderState.Accepted)))
				|| ((access == PaymentTypeAccessEnum.FreeOrdersParking) && !incoming)
				);
	}
	
	/**
	 * When both the old and new orders are non-null, the old route is copied onto the new order
	 * before the equals check. Core is told when the two orders differ.
	 */
	public static void setCurrentOrder(OrderListItem o) {
		if(currentOrder != null && o != null)
		{
		o.route = currentOrder.route;
		if(!currentOrder.equals(o))
			Core.sayCurOrderWasChanged();
		}
		currentOrder = o;
		// Passing null closes the order view and the taximeter screens, unless the current state
		// is Border. Callers that need the screens kept open must set Border first.
		if ((currentOrder == null) && (getCurrentOrderState() != OrderState.Border)) {
			Core.closeOrderViewActivity();
			Core.closeTaximeterActivity();
		}
	}

	public static OrderListItem getCurrentOrder() {
		return currentOrder;
	}

	public static OrderState getCurrentOrderState() {
		return currentOrderState;
	}

	/**
	 * Any state other than Border or Inside deletes the taximeter's saved data.
	 */
	public static void setCurrentOrderState(OrderState os) {
		currentOrderState = os;
		if ((currentOrderState != OrderState.Border) && (currentOrderState != OrderState.Inside)) {
			TaximeterData.deleteSave();
		}
	}
	
	public static int getTimeoutNewOrder() {
		return timeoutNewOrder;
	}

	/**
	 * This instance method writes static fields, so the value is shared. For example, 30 is stored
	 * as 27, while 0 stays 0 and means no reduction.
	 */
	public void setTimeoutNewOrder(int t) {
		timeoutNewOrder = t;
		if (timeoutNewOrder != 0)
			timeoutNewOrder -= 3; // уменьшаем время на три секунды
		newOrderTime = System.currentTimeMillis(); 
	}
	
	public static long getNewOrderTime() {
		return newOrderTime;
	}

	public void setCanRefusePreOrder(boolean b) {
		canRefusePreOrder = b;
	}

	public boolean getCanRefusePreOrder() {
		return canRefusePreOrder;
	}

	/**
	 * Clears the shared list and adds the caller's elements to it. The caller's own list object is
	 * not kept.
	 */
	public static void setOrdersHistory(ArrayList<OrderListItem> list, int unixTime, float sum) {
		ordersHistoryList.clear();
		for (int i = 0; i < list.size(); i++) {
			ordersHistoryList.add(list.get(i));
		}
		ordersHistoryUnixTime = unixTime;
		ordersHistorySum = sum;
	}

	public static ArrayList<OrderListItem> getOrdersHistoryList() {
		return ordersHistoryList;
	}

	public static int getOrdersHistoryUnixTime() {
		return ordersHistoryUnixTime;
	}

	public static float getOrdersHistorySum() {
		return ordersHistorySum;
	}

	public static void setLastConfirmOrder(int orderId, int minutes) {
		lastConfirmOrderId = orderId;
		lastConfirmOrderMinutes = minutes;
		saveOrderTimes();
	}
	
	/**
	 * Returns -1 when the id differs from the last confirmed order.
	 */
	public static int getLastConfirmOrderMinutes(int orderId) {
		return (orderId == lastConfirmOrderId) ? lastConfirmOrderMinutes : -1;
	}

	/**
	 * If the ids match but no time is recorded (for example a stored 0), it stamps the current
	 * time now. That stamp is kept in memory but not saved. Because the id field starts at 0,
	 * order id 0 matches before anything has been set or loaded.
	 */
	public static long getLastAcceptOrderTime(int orderId) {
		
		if(orderId == lastAcceptOrderId)
		{
			if(lastAcceptOrderTime == 0)
			{
				lastAcceptOrderTime = System.currentTimeMillis();
			}
			return lastAcceptOrderTime;
		}
		return 0;
	}
	
	public static void setLastAcceptOrderTime(int orderId) {
		lastAcceptOrderId = orderId;
		lastAcceptOrderTime = System.currentTimeMillis();
		saveOrderTimes();
	}
	
	public static long getLastAtPlaceOrderTime(int orderId) {
		return (orderId == lastAtPlaceOrderId) ? lastAtPlaceOrderTime : 0;
	}
	
	public static void setLastAtPlaceOrderTime(int orderId) {
		lastAtPlaceOrderId = orderId;
		lastAtPlaceOrderTime = System.currentTimeMillis();
		saveOrderTimes();
	}
	
	/**
	 * Rewrites all three records in app-private orderTimes.xml on every setter call, as for
	 * example <acceptTime id="12" v="1700000000000" />. Any failure is silently ignored.
	 */
	private static void saveOrderTimes() {
		try {
			OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().openFileOutput("orderTimes.xml", Context.MODE_PRIVATE));
			String confirmTag = "<confirmMinutes id=\"" + lastConfirmOrderId + "\" v=\"" + lastConfirmOrderMinutes + "\" />";
			String acceptTag = "<acceptTime id=\"" + lastAcceptOrderId + "\" v=\"" + lastAcceptOrderTime + "\" />";
			String atPlaceTag = "<atPlaceTime id=\"" + lastAtPlaceOrderId + "\" v=\"" + lastAtPlaceOrderTime + "\" />";
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><orderTimes>" 
					+ confirmTag
					+ acceptTag
					+ atPlaceTag
					+ "</orderTimes>");
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A missing file leaves the fields unchanged. Only the first element with each tag name is
	 * read.
	 */
	public static void loadOrderTimes() {
		try {
			InputStream fis = null;
			try {
				fis = Core.getMainContext().openFileInput("orderTimes.xml");
			} catch (FileNotFoundException e) {
				fis = null;
			}
			if (fis != null) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis, null);
				NodeList list = doc.getElementsByTagName("confirmMinutes");
				if (list.getLength() > 0) {
					Element elem = (Element)(list.item(0));
					// The id is assigned before the value is parsed. So id="12" with v="x" sets
					// the id to 12 and keeps the old minutes.
					try {
						lastConfirmOrderId = Integer.parseInt(elem.getAttribute("id"));
						lastConfirmOrderMinutes = Integer.parseInt(elem.getAttribute("v"));
					} catch (NumberFormatException e) {
					}
				}
				list = doc.getElementsByTagName("acceptTime");
				if (list.getLength() > 0) {
					Element elem = (Element)(list.item(0));
					try {
						lastAcceptOrderId = Integer.parseInt(elem.getAttribute("id"));
						lastAcceptOrderTime = Long.parseLong(elem.getAttribute("v"));
					} catch (NumberFormatException e) {
					}
				}
				list = doc.getElementsByTagName("atPlaceTime");
				if (list.getLength() > 0) {
					Element elem = (Element)(list.item(0));
					try {
						lastAtPlaceOrderId = Integer.parseInt(elem.getAttribute("id"));
						lastAtPlaceOrderTime = Long.parseLong(elem.getAttribute("v"));
					} catch (NumberFormatException e) {
					}
				}
				fis.close();
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Stores the caller's array itself, not a copy.
	 */
	public static void setMinutesTemplates(int[] mt) {
		minutesTemplates = mt;
	}

	public static int[] getMinutesTemplates() {
		return minutesTemplates;
	}

	public static void setEnableRefuseAfterConfirm(boolean b) {
		enableRefuseAfterConfirm = b;
	}

	public static boolean getEnableRefuseAfterConfirm() {
		return enableRefuseAfterConfirm;
	}

	/**
	 * Does nothing when there is no current order or no points. The first point is named after the
	 * pickup address and the last after the destination; a single point counts as the pickup.
	 * Middle points take their names from stops, split on "; ". For example, four points with
	 * stops "A; B" become pickup, "A", "B", destination.
	 */
	public static void setRoute(ArrayList<GeoPoint> points) {
		if(currentOrder == null||points==null) return;
		isNewRoute = true;
		ArrayList<RoutePoint> route = new ArrayList<RoutePoint>();
		int s = 0;
		for(int i = 0; i < points.size(); i++)
		{
			RoutePoint rp =new RoutePoint();
			if(i == 0)
				rp.name = currentOrder.sourceAddress;
			else if(i == (points.size()-1))
				rp.name = currentOrder.destAddress;
			else{
					// промежуточные точки берутся из списка остановок, разделённого "; "
					rp.name = "?";
					// s is a cursor into stops. Once it passes the end, any remaining middle
					// points keep the name "?".
					if(s<currentOrder.stops.length()){
						int f = currentOrder.stops.indexOf("; ",s);
						if(f==-1) f = currentOrder.stops.length();
						rp.name = currentOrder.stops.substring(s,f);
						// Adding 2 skips the "; " separator. After the last stop, s ends up at
						// length + 2, which stops any further reads.
						s = f + 2;
					}
				}
			rp.lon = points.get(i).lon;
			rp.lat = points.get(i).lat;
				
			route.add(rp);
		}
		
		Boolean changed = false;
		
		// A route counts as changed if its size differs, or if any point differs in lon, lat or
		// name. The existing route must be non-null.
		if(route.size() == currentOrder.route.size() )
		{
			for(int i = 0; i < route.size(); i++)
			{
				if( (route.get(i).lon != currentOrder.route.get(i).lon) || (route.get(i).lat != currentOrder.route.get(i).lat) || !(route.get(i).name.equals(currentOrder.route.get(i).name)))
				{
					changed = true;
				}
			}
		}
		else
		{
			changed = true;
		}
		
		NavDB db = new NavDB(Core.getMainContext());
		
		// A stored order id of 0 forces a save, even when the route matches.
		if(db.loadCurrentOrderId() == 0)
		{
			changed = true;
		}
		
		// On a change, the new route replaces the order's route. The RouteStorage version for this
		// order goes up by one, and the order id and points are saved to NavDB. The route is
		// exported only when either export preference is on.
		if(changed)
		{ 
			Core.showToast(Core.getMainContext().getString(R.string.route_received));
			currentOrder.route = route;
			RouteStorage rs = new RouteStorage(Core.getMainContext());
			if(Orders.getCurrentOrder()!= null)
			{
				int orderID = Orders.getCurrentOrder().id;
				int currVer = rs.loadVersionPoints(orderID);
				currVer++;
				rs.updateVersionPoints(orderID, currVer);
				db.saveCurrentOrderId(orderID);
				savePoints(db,route);
			}
			if (!Preferences.getUseExportNavitel() && !Preferences.getuseExportCityGuide())
				return;
			exportRoute(route);
		}
	} 
	
	/**
	 * Writes "pointCount" and then "lat:i" and "lon:i" for each index, starting at 0.
	 */
	public static void savePoints(NavDB pNavDB, ArrayList<RoutePoint> route){
		pNavDB.savePreferences("pointCount", route.size());
		for (int i = 0; i < route.size(); i++){
			pNavDB.savePreferences("lat:" + i, route.get(i).lat);
			pNavDB.savePreferences("lon:" + i, route.get(i).lon);
		}
	}
	
	/**
	 * The startShturmann path takes priority and sends a single point: the first point when
	 * fullRoute is false, the last when it is true. The startCityGuide path sends a command only
	 * while isNewRoute is true. A full route clears that flag, while the single pickup point keeps
	 * it set. With no order or an empty route, it sends "cgcmd delroute" when that navigator is
	 * chosen.
	 */
	public static  void startNavigator(boolean fullRoute){

		if(getCurrentOrder() != null){
			if(getCurrentOrder().route.size() > 0){
				
				if(Preferences.getUseExportShturmann()) {
					String lat;
					String lon;
					if(!fullRoute)
					{
						lat = String.valueOf(getCurrentOrder().route.get(0).lat);
						lon = String.valueOf(getCurrentOrder().route.get(0).lon);
					}
					else {
						lat = String.valueOf(getCurrentOrder().route.get(getCurrentOrder().route.size()-1).lat);
						lon = String.valueOf(getCurrentOrder().route.get(getCurrentOrder().route.size()-1).lon);
					}
					String params = "ipc://com.shturmann.nav/routeto?lat="+lat+"&lon="+lon;
					startShturmann(params);					
				}
				else if(Preferences.getUseCityGuide()){
					String setRoute = "";
					if (isNewRoute) {
						if(fullRoute)
						{
							// With two points this builds "cgcmd delroute setroute 2 lat0 lon0
							// lat1 lon1".
							setRoute =  "cgcmd delroute setroute "+getCurrentOrder().route.size();
							for(int i = 0; i < getCurrentOrder().route.size(); i++)
								setRoute += " "+String.valueOf(getCurrentOrder().route.get(i).lat)
									 +" "+String.valueOf(getCurrentOrder().route.get(i).lon);
							isNewRoute = false;
						}
						else
							setRoute =  "cgcmd delroute setroute 1 "+String.valueOf(getCurrentOrder().route.get(0).lat)
								 +" "+String.valueOf(getCurrentOrder().route.get(0).lon);
					}
					startCityGuide(setRoute);
				}
			} else if (Preferences.getUseCityGuide()) {
				startCityGuide("cgcmd delroute");
			}
		} else if (Preferences.getUseCityGuide()) {
			startCityGuide("cgcmd delroute");
		}
		
	}
	
	/**
	 * Starts an ACTION_SEND activity with a fixed MIME type and package. The command goes in
	 * EXTRA_TEXT only when it is non-empty. Errors, such as the package being absent, are logged.
	 */
	private static void startCityGuide(String cgcmd){
		try	{
    		Intent intent = new Intent().setAction(android.content.Intent.ACTION_SEND).setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd").setPackage("cityguide.probki.net.taxi");
    		if (cgcmd != "")
    			intent.putExtra(Intent.EXTRA_TEXT, cgcmd);
            Core.getMainContext().startActivity(intent);
		} catch (Exception e) {
			Logger.error("startCityGuide: "+e.toString());
		}
	}
	
	/**
	 * Sends the route URI as a broadcast. An empty params string sends nothing.
	 */
	private static void startShturmann(String params){
		try	{    		
			if (params != "") {
				Intent intent = new Intent("com.shturmann.nav.action.REMOTE_CALL")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.setData(Uri.parse(params));
				Core.getMainContext().sendBroadcast(intent);
			}
		} catch (Exception e) {
			Logger.error("startShturmann: "+e.toString());
		}
	}
	
	/**
	 * Each enabled export runs on its own and overwrites its file in Windows-1251 encoding. A
	 * missing parent directory is created. A path with no directory part makes getParentFile
	 * return null, and the catch turns that into the error toast.
	 */
	private static void exportRoute (ArrayList<RoutePoint> route) {
		if(Preferences.getUseExportNavitel())
		{
			try {
				String file = Preferences.getExportNavitelFile();
				File f = new File(file);
				if(f.getParentFile().exists() || f.getParentFile().mkdirs()) {
					f.createNewFile();
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "cp1251"));
					out.append("OziExplorer Route File Version 1.0\r\n");
					out.append("WGS 84\r\n");
					out.append("Reserved 1\r\n");
					out.append("Reserved 2\r\n");
					out.append("R,0,GoTo,,4289331455\r\n");
					for(int i = 0; i < route.size(); i++){
						// Commas act as field separators, so commas in names become semicolons,
						// the names are transliterated, and coordinate commas become dots. The
						// waypoint numbers are i+1 and i.
						out.append("W,0,"+(i+1)+","+i+","+Utils.translitRusToEng(route.get(i).name.replace(",", ";"))+","+Float.toString(route.get(i).lat).replace(",", ".")+","+Float.toString(route.get(i).lon).replace(",", ".")+", ,0,1,3,0,65535,,0,0,\r\n");
					}
					out.flush();
					out.close();
				}
				else {
					Core.showToast("Ошибка сохранения файла маршрута для Navitel");
				}
			} catch (Exception e) {
				Core.showToast("Ошибка сохранения файла маршрута для Navitel");
				e.printStackTrace();
			}
		}
		if(Preferences.getuseExportCityGuide())
		{
			try {
				String file = Preferences.getExportCityGuideFile();
				File f = new File(file);
				if(f.getParentFile().exists() || f.getParentFile().mkdirs()) {
					f.createNewFile();
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "cp1251"));
					// Writes a header line, then a line with the order id read from currentOrder,
					// which is non-null when setRoute calls this. After that comes one
					// "name|lat|lon" line per point, with pipes in names replaced by semicolons.
					out.append("1|router|1251\r\n");
					out.append("#Заказ №"+currentOrder.id+"|0|1\r\n");
					for(int i = 0; i < route.size(); i++){
						out.append(route.get(i).name.replace("|", ";")+"|"+route.get(i).lat+"|"+route.get(i).lon+"\r\n");
					}
					out.flush();
					out.close();
				}
				else {
					Core.showToast("Ошибка сохранения файла маршрута для CityGuide");
				}
			} catch (Exception e) {
				Core.showToast("Ошибка сохранения файла маршрута для CityGuide");
				e.printStackTrace();
			}
		}
	}

}
