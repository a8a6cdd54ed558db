package ru.zenrenix.taxi064;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import java.util.ArrayList;
import ru.zenrenix.taxi064.utils.OrderStorage;

/**
 * Holds server data in instance fields and hands it to the app through recvDataHandler; most
 * messages carry only a code, and the payload is read from these fields.
 */
public class Network {
    private static volatile Network instance;
    /**
     * Static, so every Network instance shares these lists; codes 69 and 70 pass these same lists
     * to ZonesStorage.
     */
    private static ArrayList<Zone> zones = new ArrayList<>();
    private static ArrayList<ZonePath> zonePaths = new ArrayList<>();
    private Handler alarmDelivHandler;
    private Handler clientAbsentHandler;
    private Handler crewStateHandler;
    private OrderListItem currentOrder;
    private int lastCrewsParkId;
    private int lastParkingReq;
    private OrderStorage mOrderStorage;
    private Handler orderGetedHandler;
    private Handler orderRefuseHandler;
    private Handler ordersHistoryHandler;
    private Handler parkingCrewsHandler;
    private Handler parkingOrdersHandler;
    private Handler regParkingHandler;
    private Handler shiftsHistHandler;
    /**
     * Page index counted from 0; code 32 compares it with shiftsHistPageCount - 1 to find the last
     * page.
     */
    int shiftsHistPage;
    int shiftsHistPageCount;
    private Handler shiftsPlanHandler;
    private int shiftsPlanTime;
    private ArrayList<TariffShifts.TariffShift> tariffShiftsList;
    private ArrayList<TariffStorage.Tariff> tariffsList;
    private ArrayList<TermAccount> termAccounts;
    private Handler terminateOrderHandler;
    private boolean firstAutoStartShift = true;
    private final int HANDLER_AUTH_ERROR;
    private final int HANDLER_EXTRA_DRIVER_INFO;
    private final int HANDLER_PROPERTIES;
    private final int HANDLER_PARKING_LIST;
    private final int HANDLER_PARKING_REGISTER;
    private final int HANDLER_PARK_POSITION;
    private final int HANDLER_PARKING_ORDERS;
    private final int HANDLER_CUR_CREW_STATE;
    private final int HANDLER_CREW_STATES;
    private final int HANDLER_CHECK_CREW_STATES;
    private final int HANDLER_BORDER_CREW_STATE;
    private final int HANDLER_ORDER_ANOTHER_DRIVER;
    private final int HANDLER_ORDER_INCOMING;
    private final int HANDLER_CANCEL_ORDER_DISP;
    private final int HANDLER_ONLINE;
    private final int HANDLER_OFFLINE;
    private final int HANDLER_ORDER_DRIVER_CONFIRMED;
    private final int HANDLER_NO_ORDER_AFTER_AUTH;
    private final int HANDLER_ORDER_CANCEL_DRV;
    private final int HANDLER_ORDER_TERMINATE;
    private final int HANDLER_ATPLACE;
    private final int HANDLER_INSIDE;
    private final int HANDLER_CLIENT_ABSENT;
    private final int HANDLER_ORDER_ACCEPTED;
    private final int HANDLER_BORDER_ORDER;
    private final int HANDLER_MESSAGE;
    private final int HANDLER_MESSAGE_DELIV;
    private final int HANDLER_NEWS_LIST;
    private final int HANDLER_NEWS_ITEM;
    private final int HANDLER_SHIFTS_PLAN_EXTRA_INFO;
    private final int HANDLER_SHIFTS_HIST_EXTRA_INFO;
    private final int HANDLER_BUY_SHIFT;
    private final int HANDLER_SELL_SHIFT;
    private final int HANDLER_USE_SHIFTS;
    private final int HANDLER_ALLOW_CANCEL_PRIOR_ORDER;
    private final int HANDLER_ALLOW_ORDERS_HISTORY;
    private final int HANDLER_ORDERS_HISTORY;
    private final int HANDLER_CITY_RANGES;
    private final int HANDLER_TARIFFS;
    private final int HANDLER_AUTH_COLLISION;
    private final int HANDLER_BAD_VERSION;
    private final int HANDLER_PARKING_CREWS;
    private final int HANDLER_MINUTES_TEMPLATES;
    private final int HANDLER_MSG_TEMPLATES;
    private final int HANDLER_ALARM;
    private final int HANDLER_RUSH_HOUR;
    private final int HANDLER_CONNECTIONS_OVERFLOW;
    private final int HANDLER_CUR_ORDER_WAS_CHANGED;
    private final int HANDLER_ORDER_FINISHED_BY_DISP;
    private final int HANDLER_CANT_GET_ORDER_CREW_ON_BREAK;
    private final int HANDLER_BLOCK_TIME;
    private final int HANDLER_MY_PRIOR_ORDERS_UPDATED;
    private final int HANDLER_PROTO_VERSION;
    private final int HANDLER_TERM_ACCOUNTS;
    private final int HANDLER_ROUTE;
    private final int HANDLER_MY_TARIFF_SHIFT;
    private final int HANDLER_TARIFF_SHIFTS;
    private final int HANDLER_MARKET_TARIFFS_EXTRA_INFO;
    private final int HANDLER_MARKET_CITY;
    private final int HANDLER_PARK_STATES;
    private final int HANDLER_SHOW_NEW_ORDER;
    private final int HANDLER_FREE_ORDERS_NOTIFY;
    private final int HANDLER_MSG_PRE_GET;
    private final int HANDLER_NEW_ZONES;
    private final int HANDLER_NEW_ZONE_PATHS;
    Handler recvDataHandler;

    /**
     * Codes 2, 41, 42, 53 and 54 get no constant here, and the switch below uses literal numbers,
     * so changing a constant's value does not change dispatch.
     */
    public Network()
    {
      HANDLER_AUTH_ERROR = 1;
      HANDLER_EXTRA_DRIVER_INFO = 3;
      HANDLER_PROPERTIES = 4;
      HANDLER_PARKING_LIST = 5;
      HANDLER_PARKING_REGISTER = 6;
      HANDLER_PARK_POSITION = 7;
      HANDLER_PARKING_ORDERS = 8;
      HANDLER_CUR_CREW_STATE = 9;
      HANDLER_CREW_STATES = 10;
      HANDLER_CHECK_CREW_STATES = 11;
      HANDLER_BORDER_CREW_STATE = 12;
      HANDLER_ORDER_ANOTHER_DRIVER = 13;
      HANDLER_ORDER_INCOMING = 14;
      HANDLER_CANCEL_ORDER_DISP = 15;
      HANDLER_ONLINE = 16;
      HANDLER_OFFLINE = 17;
      HANDLER_ORDER_DRIVER_CONFIRMED = 18;
      HANDLER_NO_ORDER_AFTER_AUTH = 19;
      HANDLER_ORDER_CANCEL_DRV = 20;
      HANDLER_ORDER_TERMINATE = 21;
      HANDLER_ATPLACE = 22;
      HANDLER_INSIDE = 23;
      HANDLER_CLIENT_ABSENT = 24;
      HANDLER_ORDER_ACCEPTED = 25;
      HANDLER_BORDER_ORDER = 26;
      HANDLER_MESSAGE = 27;
      HANDLER_MESSAGE_DELIV = 28;
      HANDLER_NEWS_LIST = 29;
      HANDLER_NEWS_ITEM = 30;
      HANDLER_SHIFTS_PLAN_EXTRA_INFO = 31;
      HANDLER_SHIFTS_HIST_EXTRA_INFO = 32;
      HANDLER_BUY_SHIFT = 33;
      HANDLER_SELL_SHIFT = 34;
      HANDLER_USE_SHIFTS = 35;
      HANDLER_ALLOW_CANCEL_PRIOR_ORDER = 36;
      HANDLER_ALLOW_ORDERS_HISTORY = 37;
      HANDLER_ORDERS_HISTORY = 38;
      HANDLER_CITY_RANGES = 39;
      HANDLER_TARIFFS = 40;
      HANDLER_AUTH_COLLISION = 43;
      HANDLER_BAD_VERSION = 44;
      HANDLER_PARKING_CREWS = 45;
      HANDLER_MINUTES_TEMPLATES = 46;
      HANDLER_MSG_TEMPLATES = 47;
      HANDLER_ALARM = 48;
      HANDLER_RUSH_HOUR = 49;
      HANDLER_CONNECTIONS_OVERFLOW = 50;
      HANDLER_CUR_ORDER_WAS_CHANGED = 51;
      HANDLER_ORDER_FINISHED_BY_DISP = 52;
      HANDLER_CANT_GET_ORDER_CREW_ON_BREAK = 55;
      HANDLER_BLOCK_TIME = 56;
      HANDLER_MY_PRIOR_ORDERS_UPDATED = 57;
      HANDLER_PROTO_VERSION = 58;
      HANDLER_TERM_ACCOUNTS = 59;
      HANDLER_ROUTE = 60;
      HANDLER_MY_TARIFF_SHIFT = 61;
      HANDLER_TARIFF_SHIFTS = 62;
      HANDLER_MARKET_TARIFFS_EXTRA_INFO = 63;
      HANDLER_MARKET_CITY = 64;
      HANDLER_PARK_STATES = 65;
      HANDLER_SHOW_NEW_ORDER = 66;
      HANDLER_FREE_ORDERS_NOTIFY = 67;
      HANDLER_MSG_PRE_GET = 68;
      HANDLER_NEW_ZONES = 69;
      HANDLER_NEW_ZONE_PATHS = 70;
      HANDLER_RELEASE_PARK_ID_AND_TIME = 71;
      HANDLER_EXRTA_SERVER_TIME = 72;

      // Dispatches data received from the server (message codes match the HANDLER_* constants)
      recvDataHandler = new Handler()
      {
        @Override
        public void handleMessage(Message msg)
        {
          switch (msg.what)
          {
          case 1:
            {
              // An absent "code" reads as 0.
              int code = 0;
              if (msg.getData() != null)
              {
                code = msg.getData().getInt("code");
              }
              Core.sayAuthError(code);
              // Only code 3 leaves the driver block as it is; every other auth error clears it.
              if (code != 3)
              {
                Core.setDriverBlock(false, 0);
              }
              break;
            }
          case 3:
            if (msg.getData() != null)
            {
              Core.setDriverInfo(msg.getData().getString("name"), msg.getData().getString("code"));
            }
            break;
          case 4:
            TariffStorage.setMyTariffId(msg.getData().getInt("tariffId"));
            break;
          case 5:
            // The list comes from this instance's field, not from the message, so it must be
            // filled before code 5 is posted.
            Core.setParkingList(Network.this.parkingList);
            break;
          case 6:
            if (msg.getData() != null)
            {
              Core.getInstance().setMyParking(msg.getData().getInt("parking"));
            }
            break;
          case 7:
            Core.getInstance().setMyParkingPosition(msg.getData().getInt("position"));
            // One-shot callback: it is notified once and cleared, so a later position update does
            // not notify it again.
            if (Network.this.regParkingHandler != null)
            {
              Network.this.regParkingHandler.sendEmptyMessage(0);
              Network.this.regParkingHandler = null;
            }
            break;
          case 8:
            // Passes lastParkingReq along with the orders so they are stored against that
            // request's value.
            Core.setParkingOrders(Network.this.parkingOrders, Network.this.lastParkingReq);
            if (Network.this.parkingOrdersHandler != null)
            {
              Network.this.parkingOrdersHandler.sendEmptyMessage(0);
              Network.this.parkingOrdersHandler = null;
            }
            break;
          case 9:
            if (msg.getData() != null)
            {
              CrewStates.setCurCrewState(msg.getData().getInt("stateid"));
              if (Network.this.crewStateHandler != null)
              {
                Network.this.crewStateHandler.sendEmptyMessage(0);
                Network.this.crewStateHandler = null;
              }
            }
            break;
          case 10:
            if (msg.getData() != null)
            {
              CrewStates.setCrewStates(Network.this.crewStates, msg.getData().getInt("version"));
              if (Core.getOnShift())
              {
                Core.refreshParkingsAct();
              }
            }
            break;
          case 11:
            if (msg.getData() != null)
            {
              int version = msg.getData().getInt("version");
              // request the crew states again when the local copy is outdated
              if (CrewStates.getVersion() != version)
              {
                Network.this.sendCrewStatesReq();
              }
            }
            break;
          case 12:
            if (msg.getData() != null)
            {
              CrewStates.setBorderCrewState(msg.getData().getInt("stateid"));
            }
            break;
          case 13:
            if (Network.this.orderGetedHandler != null)
            {
              // Sends 1 instead of the 0 used on completion elsewhere; codes 13 and 55 both report
              // to the waiting caller this way.
              Network.this.orderGetedHandler.sendEmptyMessage(1);
              Network.this.orderGetedHandler = null;
            }
            Core.sayAnotherDriver();
            break;
          case 14:
            if (msg.getData() != null)
            {
              // The order is set before the state switch because state 2 checks getCurrentOrder().
              Orders.setCurrentOrder(Network.this.currentOrder);
              byte state = msg.getData().getByte("state");
              switch (state)
              {
              case 0:
                // A Border order is not replaced by a new offer; no timeout is set and no sound
                // plays.
                if (Orders.getCurrentOrderState() != Core.OrderState.Border)
                {
                  Orders.setCurrentOrderState(Core.OrderState.NewOrder);
                  Orders.instance.setTimeoutNewOrder(msg.getData().getInt("timeout"));
                  SoundManager.playEvent(SoundManager.SoundEvents.IncomingOrder);
                }
                break;
              case 1:
                Orders.setCurrentOrderState(Core.OrderState.Confirmed);
                break;
              case 2:
                if (Orders.getCurrentOrder() != null)
                {
                  Orders.setCurrentOrderState(Core.OrderState.Accepted);
                  Orders.setLastAcceptOrderTime(Orders.getCurrentOrder().id);
                }
                break;
              case 3:
                Orders.setCurrentOrderState(Core.OrderState.AtPlace);
                // The taximeter is reset only when idle, so a running meter keeps its values.
                if (TaximeterData.getState() == TaximeterData.TaximeterState.None)
                {
                  TaximeterData.reset();
                }
                break;
              case 4:
                // Created lazily on the first state 4 and kept for later messages.
                if (Network.this.mOrderStorage == null)
                {
                  Network.this.mOrderStorage = new OrderStorage(Core.getMainContext());
                }
                // Moves to Inside only when the storage count is 0 and the order is not in Border.
                if (Network.this.mOrderStorage.getCountSimples() == 0
                        && Orders.getCurrentOrderState() != Core.OrderState.Border)
                {
                  Orders.setCurrentOrderState(Core.OrderState.Inside);
                  if (TaximeterData.getState() == TaximeterData.TaximeterState.None)
                  {
                    TaximeterData.reset();
                    TaximeterData.init();
                  }
                }
                break;
              default:
                break;
              }
              // Runs for every state value, including unknown ones that the switch ignores.
              Core.showCurrentOrder();
              TaximeterData.restoreIfNeedSavedTaximeter();
            }
            break;
          case 15:
            Orders.setCurrentOrder(null);
            Orders.setCurrentOrderState(Core.OrderState.None);
            Core.sayCancelOrderDisp();
            break;
          case 16:
            Core.setOnShift(true);
            break;
          case 17:
            Core.setOnShift(false);
            // start the shift automatically only once
            if (Preferences.getAutoBeginEndShift() && Network.this.firstAutoStartShift)
            {
              // Cleared before sending, so later off-shift messages on this instance never
              // auto-start again.
              Network.this.firstAutoStartShift = false;
              Network.this.sendOnShift(true);
            }
            break;
          case 19:
            if (Orders.getCurrentOrder() != null)
            {
              Orders.setCurrentOrder(null);
              Orders.setCurrentOrderState(Core.OrderState.None);
              Core.sayCancelOrderDisp();
            }
            break;
          case 20:
            Orders.setCurrentOrderState(Core.OrderState.None);
            Orders.setCurrentOrder(null);
            // When a refuse callback waits, it gets the result and the order view stays open;
            // otherwise the view is closed.
            if (Network.this.orderRefuseHandler != null)
            {
              Network.this.orderRefuseHandler.sendEmptyMessage(0);
              Network.this.orderRefuseHandler = null;
              break;
            }
            Core.closeOrderViewActivity();
            break;
          case 21:
            // A Border order survives termination; only the callback or the closing of the views
            // follows.
            if (Orders.getCurrentOrderState() != Core.OrderState.Border)
            {
              Orders.setCurrentOrderState(Core.OrderState.None);
              Orders.setCurrentOrder(null);
            }
            // terminateOrderHandler is not cleared here, so every later code 21 also goes to it
            // and skips closing the views.
            if (Network.this.terminateOrderHandler != null)
            {
              Network.this.terminateOrderHandler.sendEmptyMessage(0);
              break;
            }
            Core.closeOrderViewActivity();
            Core.closeTaximeterActivity();
            break;
          case 24:
            if (Network.this.clientAbsentHandler != null)
            {
              Network.this.clientAbsentHandler.sendEmptyMessage(0);
              Network.this.clientAbsentHandler = null;
            }
            break;
          case 25:
            if (Orders.getCurrentOrder() != null)
            {
              Orders.setCurrentOrderState(Core.OrderState.Accepted);
              Orders.setLastAcceptOrderTime(Orders.getCurrentOrder().id);
              Intent intent = new Intent(Core.getMainContext(), OrderViewAct.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
              intent.putExtra("view", 2);
              Core.getMainContext().startActivity(intent);
            }
            break;
          case 26:
            // Only when both the "term" flag and lastBorderTermReq are true does Border end; the
            // saved taximeter is then not restored.
            if (msg.getData().getBoolean("term") && Network.this.lastBorderTermReq)
            {
              Orders.setCurrentOrderState(Core.OrderState.None);
              break;
            }
            Orders.setCurrentOrderState(Core.OrderState.Border);
            TaximeterData.restoreIfNeedSavedTaximeter();
            break;
          case 27:
            if (msg.getData() != null)
            {
              // message format is "sender:text"
              String message = msg.getData().getString("message");
              // Splits at the first colon only, so the text may contain colons; a message with no
              // colon is not stored at all.
              int ind = message.indexOf(":");
              if (ind != -1)
              {
                String sender = message.substring(0, ind);
                String text = message.substring(ind + 1, message.length());
                long time = System.currentTimeMillis();
                DrvMessages.addIncomingMessage(sender, text, time);
                // a system message asking to register fails the pending parking orders request
                if (sender.equals("@") && text.length() == 17 && text.substring(0, 17)
                        .equals("\u0417\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u0443\u0439\u0442\u0435\u0441\u044c")
                        && Network.this.parkingOrdersHandler != null)
                {
                  // Sends 1, the failure value, to the pending parking orders request.
                  Network.this.parkingOrdersHandler.sendEmptyMessage(1);
                  Network.this.parkingOrdersHandler = null;
                }
              }
            }
            break;
          case 28:
            DrvMessages.messageDelivered();
            break;
          case 29:
            if (msg.getData() != null)
            {
              News.setNewsList(Network.this.newsList, msg.getData().getInt("version"));
            }
            break;
          case 30:
            if (msg.getData() != null)
            {
              News.setNewsItem(msg.getData().getInt("id"), msg.getData().getInt("version"),
                      msg.getData().getInt("createDate"), msg.getData().getInt("changeDate"),
                      msg.getData().getString("head"), msg.getData().getString("body"));
            }
            break;
          case 31:
            Shifts.setPlanList(Network.this.shiftsPlanTime, Network.this.shiftsPlanList);
            if (Network.this.shiftsPlanHandler != null)
            {
              Network.this.shiftsPlanHandler.sendEmptyMessage(0);
              Network.this.shiftsPlanHandler = null;
            }
            break;
          case 32:
            // wait for the last page of the shifts history
            if (Network.this.shiftsHistPage != Network.this.shiftsHistPageCount - 1
                    && Network.this.shiftsHistPageCount != 0)
            {
              break;
            }
            Shifts.setHistList(Network.this.shiftsHistList);
            if (Network.this.shiftsHistHandler != null)
            {
              Network.this.shiftsHistHandler.sendEmptyMessage(0);
              Network.this.shiftsHistHandler = null;
            }
            break;
          case 33:
            Shifts.showBuyResult(msg.getData().getInt("result"));
            break;
          case 34:
            Shifts.showSellResult(msg.getData().getInt("result"));
            break;
          case 35:
            Core.getInstance().setUseShifts(msg.getData().getBoolean("use"));
            break;
          case 36:
            Orders.instance.setCanRefusePreOrder(msg.getData().getBoolean("allow"));
            break;
          case 37:
            Core.setUseOrdersHistory(msg.getData().getBoolean("allow"));
            break;
          case 38:
            // Time and sum come from the message, while the list comes from this instance's field.
            Orders.setOrdersHistory(Network.this.ordersHistoryList, msg.getData().getInt("time"),
                    msg.getData().getFloat("sum"));
            if (Network.this.ordersHistoryHandler != null)
            {
              Network.this.ordersHistoryHandler.sendEmptyMessage(0);
              Network.this.ordersHistoryHandler = null;
            }
            break;
          case 39:
            CityRanges.setCityRanges(Network.this.citiesList, msg.getData().getInt("version"));
            break;
          case 40:
            TariffStorage.setTariffs(Network.this.tariffsList, msg.getData().getInt("version"));
            break;
          case 43:
            Core.sayAuthCollision();
            break;
          case 44:
            Core.sayBadVersion();
            break;
          case 45:
            Core.setParkingCrews(Network.this.parkingCrews, Network.this.lastCrewsParkId);
            if (Network.this.parkingCrewsHandler != null)
            {
              Network.this.parkingCrewsHandler.sendEmptyMessage(0);
              // One-shot, like the other request callbacks.
              Network.this.parkingCrewsHandler = null;
            }
            break;
          case 46:
            Orders.setMinutesTemplates(msg.getData().getIntArray("minutes"));
            break;
          case 47:
            if (msg.getData() != null)
            {
              DrvMessages.setTemplates(Network.this.msgTemplatesList, msg.getData().getInt("version"));
            }
            break;
          case 48:
            if (Network.this.alarmDelivHandler != null)
            {
              Network.this.alarmDelivHandler.sendEmptyMessage(0);
              Network.this.alarmDelivHandler = null;
            }
            break;
          case 49:
            Core.sayRushHour(msg.getData().getBoolean("on"));
            break;
          case 50:
            Core.sayConnectionsOverflow();
            break;
          case 51:
            Orders.setCurrentOrder(Network.this.currentOrder);
            Core.showCurrentOrder();
            break;
          case 52:
            Core.closeOrderViewActivity();
            Orders.setCurrentOrder(null);
            Orders.setCurrentOrderState(Core.OrderState.None);
            Core.sayCurOrderFinishedByDisp(msg.getData().getBoolean("success"));
            break;
          case 55:
            if (Network.this.orderGetedHandler != null)
            {
              Network.this.orderGetedHandler.sendEmptyMessage(1);
              Network.this.orderGetedHandler = null;
            }
            Core.sayCantGetOrderOnBreak();
            break;
          case 56:
            Core.setDriverBlock(true, msg.getData().getInt("blockPeriodSeconds"));
            break;
          case 57:
            // Re-requests parking orders only while the orders list shows park id -3.
            if (Core.getOrdersListParkId() == -3)
            {
              Network.this.sendParkingOrdersReq(Core.getOrdersListParkId());
            }
            break;
          case 58:
            // the server protocol is too old
            if (msg.getData().getInt("version") < 68)
            {
              Core.showToast(Core.getMainContext().getString(R.string.netw_alert_proto_msg));
              Network.this.disconnect();
            }
            break;
          case 59:
            Core.setTermAccounts(Network.this.termAccounts);
            break;
          case 60:
            // Other threads that change route must lock the same list object; break leaves the
            // block and releases the lock.
            synchronized (Network.this.route)
            {
              Orders.setRoute(Network.this.route);
              break;
            }
          case 61:
            TariffStorage.setMyTariffShiftId(msg.getData().getInt("id"));
            break;
          case 62:
            TariffShifts.setShifts(Network.this.tariffShiftsList, msg.getData().getInt("version"));
            break;
          case 63:
            TariffStorage.setFullMarketTariffsList(Network.this.newFullMarketTariffsList);
            break;
          case 64:
            // Requires currentOrder to be set before code 64 arrives.
            Network.this.currentOrder.marketCity = Network.this.marketCity;
            break;
          case 65:
            Core.setParkingList(Network.this.parkingList);
            break;
          case 66:
            // Codes 66 and 67 publish the same three fields and differ only in the follow-up call.
            Core.setParkingInfo(Network.this.notifyFreeOrdersOptions, Network.this.ordersWOParkParking,
                    Network.this.freePriorOrdersParking);
            Core.showNewOrdersNotification();
            break;
          case 67:
            Core.setParkingInfo(Network.this.notifyFreeOrdersOptions, Network.this.ordersWOParkParking,
                    Network.this.freePriorOrdersParking);
            Core.updateFreeOrdersNotifyOptionsChanged();
            break;
          case 68:
            Core.showMessageOrderPreGet();
            break;
          case 69:
            if (msg.getData() != null)
            {
              // Version and list are both set before a single save.
              ZonesStorage.setZonesVersion(msg.getData().getInt("version"));
              ZonesStorage.setZones(Network.zones);
              ZonesStorage.save();
            }
            break;
          case 70:
            if (msg.getData() != null)
            {
              ZonesStorage.setZonePathsVersion(msg.getData().getInt("version"));
              ZonesStorage.setZonePaths(Network.zonePaths);
              ZonesStorage.save();
            }
            break;
          case 71:
            if (msg.getData() != null)
            {
              Core.setReleaseParkIdAndTime(msg.getData().getInt("parkId"), msg.getData().getLong("time"));
            }
            break;
          case 72:
            if (msg.getData() != null)
            {
              Core.setServerTimeDelta(msg.getData().getLong("serverTimeDelta"));
            }
            break;
          default:
            break;
          }
        }
      };
      // These lists start empty, so a code that arrives before any data is parsed publishes an
      // empty list, not null.
      crewStates = new ArrayList<>();
      marketCity = new CityRanges.City();
      notifyFreeOrdersOptions = new NotifyFreeOrdersOptions();
      ordersWOParkParking = new ParkingItem();
      freePriorOrdersParking = new ParkingItem();
      parkingList = new ArrayList<>();
      meetOrderExtraInfoFor = MeetOrderExtraInfoFor.PARKING_ORDERS;
      parkingOrders = new ArrayList<>();
      parkingCrews = new ArrayList<>();
      route = new ArrayList<>();
      lastBorderTermReq = false;
      newsList = new ArrayList<>();
      shiftsPlanList = new ArrayList<>();
      shiftsHistList = new ArrayList<>();
      ordersHistoryList = new ArrayList<>();
      // History totals start at 0 until code 38 data is parsed.
      totalOrderHistorySum = 0.0F;
      ordersHistoryTime = 0;
      citiesList = new ArrayList<>();
      newFullMarketTariffsList = new ArrayList<>();
      address = "";
      msgTemplatesList = new ArrayList<>();
      ignoreNextOrderCancelDispMsg = false;
      ignoreNextOrderAnotherDriverMsg = false;
    }
}
