/*
 * Keeps one TCP session with the dispatch server and converts between its binary protocol and the
 * app's state holders. ReadThread connects, sends the version and auth frames, then readThreadProc
 * reads a one-byte message code and calls a recv* parser. The parser fills shared fields from
 * inBuffer and posts a numbered Message to recvDataHandler, which applies it on the Looper thread
 * that built the instance. Send methods build frames in the shared outBuffer; cached sends also
 * keep the frame in a MessageBox under a rising id until the server acknowledges that id.
 * SendPingHandler pings every three seconds and shuts the input after socketDisconnectTimeout of
 * silence, so the reader fails and reconnects.
 */
package ru.zenrenix.taxi064;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import ru.zenrenix.taxi064.consts.Consts;
import ru.zenrenix.taxi064.misc.MarketTariff;
import ru.zenrenix.taxi064.misc.MarketTariffParam;
import ru.zenrenix.taxi064.misc.OrderBox;
import ru.zenrenix.taxi064.ui.MainAct;
import ru.zenrenix.taxi064.utils.Base64;
import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.Utils;

import android.os.Handler;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import ru.zenrenix.taxi064.misc.TaxiMarketTariffs;
import ru.zenrenix.taxi064.utils.MessageBox;
import ru.zenrenix.taxi064.utils.OrderStorage;

/**
 * Used as a process-wide singleton through getInstance. Its fields are written by the reader
 * thread and read by recvDataHandler, so a parser must finish filling a field before it posts the
 * matching Message.
 */
public class Network {

    /**
     * Created anew for each connection attempt in ReadThread and set to null when the session
     * ends; disconnect() shuts its input to end the session.
     */
    private Socket tcp;
    /**
     * Port used with address when ReadThread builds the socket address; set only by
     * setConnectParams.
     */
    private int port;
    /**
     * Null whenever no session is open. The write helpers return false on a null stream, which is
     * how callers tell "not ready" apart from "sent or skipped".
     */
    private OutputStream outputStream;
    /**
     * Null outside a session. readOneByte and readBuffer turn a null stream into an IOException,
     * so the reader loop ends through its normal error path.
     */
    private InputStream inputStream;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile Network instance;
    
    /**
     * Static flag set by stop() and cleared by start(). While it is true, ReadThread opens no new
     * connection and resetTimer clears its count instead of counting toward a device reset.
     */
    private static boolean isStopConnected = false;

    /**
     * Filled by recvZones on the reader thread and handed to ZonesStorage when recvDataHandler
     * handles the new-zones code.
     */
    private static ArrayList<Zone> zones = new ArrayList<Zone>();
    /**
     * Filled by recvZonePaths and handed to ZonesStorage on the new-zone-paths code, in the same
     * way as zones.
     */
    private static ArrayList<ZonePath> zonePaths = new ArrayList<ZonePath>();


    /**
     * Scratch area for every outgoing frame. Each send method writes its frame from index 0, so
     * the frame must be written or pushed to the cache before another send reuses the array.
     * adjustOutBuffer grows it past 1024 bytes for long messages, and it never shrinks.
     */
    private byte[] outBuffer = new byte[1024];
    /**
     * Holds the payload of the message being parsed, starting at index 0. adjustInBuffer grows it
     * past 8 KiB when a declared size is larger and it never shrinks, so the bounds helpers
     * compare against its current length.
     */
    private byte[] inBuffer = new byte[1024*8];
    /**
     * Cache of sent frames keyed by message id. The id acknowledgement from the server removes a
     * frame, and sendCacheMessages writes the cached frames again after each properties message.
     */
    private MessageBox mMessageBox = new MessageBox();
    /**
     * Incremented before each cached frame is pushed, so the first id is 1. The acknowledgement
     * branch ignores id 0, which never names a cached frame.
     */
    private int countMsgId = 0;
    /**
     * Uptime in ms of the last byte read. A value of 0 means nothing has been read since the last
     * state change, and the ping handler skips the timeout check while it is 0.
     */
    private long lastIncomingDataTime = 0;

    /**
     * Holds SERVER_CONNECTED or SERVER_DISCONNECTED; assigned only in setConnectionServerState,
     * which also notifies Core.
     */
    private int networkState = SERVER_DISCONNECTED;

    /**
     * Code byte of the message readThreadProc is handling; it is logged when the code is unknown.
     */
    private int head;
    /**
     * Car id sent in a frame of its own before the auth frame; 0 makes sendAuth skip that frame.
     */
    private int carId;
    private Thread readThread;
    /**
     * Login sent as a 4-byte integer in the auth frame; set by setConnectParams.
     */
    private int login;


    /**
     * Password hash sent after login in the auth frame.
     */
    private int passHash;
    /**
     * Values passed to setConnectionServerState, which forwards them to
     * Core.networkStateUpdateHandler as the message code.
     */
    public static final int SERVER_CONNECTED	 = 0x00;
    public static final int SERVER_DISCONNECTED	 = 0x01;

    /**
     * Raw text of the last minutes template list; recvMinutesTemplates compares against it so that
     * an identical list is not posted again.
     */
    private String lastMinutesTemplatesStr;

    /**
     * The order this layer is negotiating. It is set by sendGetOrder, sendConfirmIncomingOrder,
     * recvIncomingOrder and recvResendChangedOrder, and the extra-info parsers update it when
     * meetOrderExtraInfoFor is not PARKING_ORDERS. recvDataHandler copies it into Orders on the
     * incoming-order and order-changed codes.
     */
    private OrderListItem currentOrder;
    /**
     * State byte of the last incoming order. It is held until order extra info list 4 arrives,
     * which forwards it, or -1 in its place, to the handler.
     */
    private byte curOrderState;
    /**
     * Pseudo-parking for orders outside any parking, given id -1 in start(); recvParksStates
     * stores the orders reported for park id -1 here.
     */
    public ParkingItem ordersWOParkParking;
    /**
     * Pseudo-parking for prior orders, given id -2 in start(); recvParksStates stores the orders
     * reported for park id -2 here.
     */
    public ParkingItem freePriorOrdersParking;


    // Handlers
    private Handler orderGetedHandler;
    /**
     * One-shot callbacks registered by the set* methods, and the code that fires one usually
     * clears it so a later answer cannot notify a closed screen. terminateOrderHandler,
     * balanceReqHandler, mQueueOrdersHandler, mMarketOrderHandler and priorOrderCancelDrvHandler
     * stay registered after firing.
     */
    private Handler orderRefuseHandler;
    private Handler crewStateHandler;
    private Handler regParkingHandler;
    private Handler parkingOrdersHandler;
    private Handler alarmDelivHandler;
    private Handler clientAbsentHandler;
    private Handler mMarketOrderHandler;
    private Handler shiftsPlanHandler;
    private Handler shiftsHistHandler;
    private Handler ordersHistoryHandler;
    private Handler terminateOrderHandler;
    private Handler balanceReqHandler;
    private Handler priorOrderCancelDrvHandler;
    private Handler mQueueOrdersHandler;
    private Handler parkingCrewsHandler;

    /**
     * Milliseconds of silence after which the ping handler calls disconnect(). The server may
     * replace this value with one it sends in seconds.
     */
    private int socketDisconnectTimeout = 15000;
    /**
     * Counts consecutive three-second ping ticks spent disconnected under the conditions in
     * resetTimer. The 11th such tick asks Core to reset the device, about 33 seconds after
     * counting starts.
     */
    private int disconectIncomingDataTime = 0;
    /**
     * Display timeout of the last incoming order, read as an unsigned byte (0 to 255) and passed
     * to the handler as "timeout".
     */
    private int curOrderShowDelay;
    
    /**
     * Parking id of the last parking-orders request, passed to Core.setParkingOrders together with
     * the list.
     */
    private int lastParkingReq;

    /**
     * Created on first use from the main context; it holds terminated orders that await
     * acknowledgement, together with their message ids.
     */
    private OrderStorage mOrderStorage;

    /**
     * When true, ReadThread waits up to ten extra seconds before reconnecting, and clearing it
     * ends that wait early.
     */
    private boolean longReconnectPause = false;
    
    /**
     * Parking id of the last crews request, passed to Core together with the crew list.
     */
    private int lastCrewsParkId;

    // Parse Handler responses
    private final int HANDLER_AUTH_ERROR;
    /**
     * Message codes posted to recvDataHandler. The handler's switch uses the same numbers as
     * literals, so changing a value here means changing the matching case there too. The numbers
     * 2, 41, 42, 53 and 54 are not used.
     */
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
    private final int HANDLER_RELEASE_PARK_ID_AND_TIME;
    private final int HANDLER_EXRTA_SERVER_TIME;
    
    /**
     * Created in the constructor and bound to that thread's Looper. Every parser posts through it,
     * so the shared state is applied on that one thread.
     */
    Handler recvDataHandler;
    
    /**
     * Refilled in place by recvCrewStates only after a whole list has parsed; the handler reads it
     * on the crew-states code.
     */
    private List<CrewState> crewStates;
    /**
     * Rebuilt by recvParksList and updated per parking by recvParksStates; it is handed to Core on
     * the parking-list and park-states codes.
     */
    private List<ParkingItem> parkingList;
    /**
     * Decides whether the order extra-info lists update parkingOrders or currentOrder, and what
     * list 4 posts when the set ends. It is set by recvParkingOrders, recvIncomingOrder and
     * recvResendChangedOrder.
     */
    private MeetOrderExtraInfoFor meetOrderExtraInfoFor;
    /**
     * Orders of the parking last requested; recvParkingOrders clears it and the extra-info lists
     * complete the entries.
     */
    private ArrayList<OrderListItem> parkingOrders;
    /**
     * Crews on the parking last requested, rebuilt by recvParkCars.
     */
    private ArrayList<CarListItem> parkingCrews;
    /**
     * Replaced by a new list on each recvTariffs call, so the handler receives a list that no
     * later parse touches.
     */
    private ArrayList<TariffStorage.Tariff> tariffsList;
    /**
     * Replaced by a new list on each recvTariffShifts call.
     */
    private ArrayList<TariffShifts.TariffShift> tariffShiftsList;
    /**
     * Route points of the current order. recvOrderRoute adds the points and the handler reads them
     * while each holds a lock on this list.
     */
    private ArrayList<GeoPoint> route;
    /**
     * Replaced by a new list on each recvTermAccounts call.
     */
    private ArrayList<TermAccount> termAccounts;

    /**
     * Page index and page count from the last shifts history message; the handler waits for the
     * last page before it publishes the list.
     */
    int shiftsHistPage, shiftsHistPageCount;
    /**
     * Shifts plan parsed by recvExtraShiftsPlan and completed by recvExtraShiftsPlanExtraInfo,
     * which triggers its publication.
     */
    private ArrayList<Shifts.Shift> shiftsPlanList;
    /**
     * News headers from the last full news list message.
     */
    private ArrayList<News.NewsHeaderItem> newsList;
    /**
     * Time field of the last shifts plan message, published together with the list.
     */
    private int shiftsPlanTime;
    /**
     * Shifts history collected over several pages; it is cleared when page 0 arrives.
     */
    private ArrayList<Shifts.Shift> shiftsHistList;
    /**
     * Orders history, filled by recvOrdersHistory and completed by recvOrdersHistory2, which posts
     * it.
     */
    private ArrayList<OrderListItem> ordersHistoryList;
    
    /**
     * Time field of the last orders history message, posted together with the list.
     */
    private int ordersHistoryTime;
    /**
     * Sum of the amounts of history orders with systemState 2; reset for each history message.
     */
    private float totalOrderHistorySum;
    
    /**
     * City polygons from the last all-cities message; only cities with more than two points are
     * kept.
     */
    private  ArrayList<CityRanges.City> citiesList;

    /**
     * Server settings for free-order notifications, plus the notification text composed by
     * recvParksStates.
     */
    NotifyFreeOrdersOptions notifyFreeOrdersOptions;
    
    /**
     * Reused object for the market city of the current order. recvOrderMarketCity overwrites its
     * fields and the handler assigns it to currentOrder.
     */
    CityRanges.City marketCity;

    /**
     * Market tariffs parsed by recvMarketTariffs and given cities by recvMarketTariffsExtraInfo;
     * the handler copies this list into TariffStorage.
     */
    ArrayList<TaxiMarketTariffs> newFullMarketTariffsList;
    
    /**
     * True after sendTerminateBorder and false after sendStartBorderOrder. Its value when the
     * border-order answer arrives decides whether the handler ends border mode or enters it.
     */
    private boolean lastBorderTermReq;
    /**
     * Set by recvOrderFinishedByDisp so that the next dispatcher-cancel message is acknowledged
     * but not shown; that message clears it again.
     */
    boolean ignoreNextOrderCancelDispMsg;
    /**
     * Limits the automatic shift start on an offline notice to once per instance.
     */
    private boolean firstAutoStartShift = true;
    /**
     * Server host. While it is empty, ReadThread only polls until setConnectParams provides one.
     */
    private String address;
    
    /**
     * Message template texts from the last full templates message, with empty names dropped.
     */
    private ArrayList<String> msgTemplatesList;

	/**
	 * Set by sendGetPreOrder and recvCantGetOrderCrewOnBreak so that the next
	 * order-given-to-another-driver message is consumed without notice; that message clears it.
	 */
	private boolean ignoreNextOrderAnotherDriverMsg;


	// what the requested order extra info is for
	private enum MeetOrderExtraInfoFor {
		/**
		 * PARKING_ORDERS is set by recvParkingOrders, INCOMING_ORDER by recvIncomingOrder and
		 * CHANGED_ORDER by recvResendChangedOrder; the extra-info parsers read it to pick their
		 * target.
		 */
		PARKING_ORDERS,
		INCOMING_ORDER,
		CHANGED_ORDER
	};
    


    /**
     * Handler() binds to the Looper of the calling thread, so the first getInstance call has to
     * run on a thread that has a Looper; without one the Handler constructor throws.
     */
    public Network()
    {
      // The HANDLER_* values are assigned here rather than where they are declared, and each must
      // match a literal case in the switch below.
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
          // Runs on the Looper thread. Each case reads what the reader thread stored in fields or
          // in the Bundle, then updates the app's state holders.
          switch (msg.what)
          {
          // Auth error: the code comes from the Bundle and stays 0 when no Bundle is attached.
          case 1:
            {
              int code = 0;
              if (msg.getData() != null)
              {
                code = msg.getData().getInt("code");
              }
              Core.sayAuthError(code);
              // Every code except 3 lifts the driver block, so only code 3 leaves in place a block
              // set by the block-time message.
              if (code != 3)
              {
                Core.setDriverBlock(false, 0);
              }
              break;
            }
          // Driver name and call code, as parsed by recvExtraDriverInfo.
          case 3:
            if (msg.getData() != null)
            {
              Core.setDriverInfo(msg.getData().getString("name"), msg.getData().getString("code"));
            }
            break;
          // The properties answer carries the tariff id that recvProperties read.
          case 4:
            TariffStorage.setMyTariffId(msg.getData().getInt("tariffId"));
            break;
          // recvParksList assigned the new parkingList before it posted this code.
          case 5:
            Core.setParkingList(Network.this.parkingList);
            break;
          case 6:
            if (msg.getData() != null)
            {
              Core.getInstance().setMyParking(msg.getData().getInt("parking"));
            }
            break;
          // Park position: the one-shot registration callback fires only after the position
          // arrives, not on the registration answer itself.
          case 7:
            Core.getInstance().setMyParkingPosition(msg.getData().getInt("position"));
            if (Network.this.regParkingHandler != null)
            {
              Network.this.regParkingHandler.sendEmptyMessage(0);
              Network.this.regParkingHandler = null;
            }
            break;
          // Posted either by recvParkingOrders for an empty list, or by order extra info list 4
          // once all extra data for the orders has been applied.
          case 8:
            Core.setParkingOrders(Network.this.parkingOrders, Network.this.lastParkingReq);
            if (Network.this.parkingOrdersHandler != null)
            {
              Network.this.parkingOrdersHandler.sendEmptyMessage(0);
              Network.this.parkingOrdersHandler = null;
            }
            break;
          // Current crew state; the crew-state callback fires and is cleared only when the Bundle
          // is present.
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
          // Full crew state list with its version; the parkings screen is refreshed only while on
          // shift.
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
          // Version-only answer (a count of 0): a version that differs from the stored one
          // requests the full list through sendCrewStatesReq.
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
          // Crew state used during a border order.
          case 12:
            if (msg.getData() != null)
            {
              CrewStates.setBorderCrewState(msg.getData().getInt("stateid"));
            }
            break;
          // The order went to another driver: the get-order callback receives 1, while
          // recvGetOrder sends it 0.
          case 13:
            if (Network.this.orderGetedHandler != null)
            {
              Network.this.orderGetedHandler.sendEmptyMessage(1);
              Network.this.orderGetedHandler = null;
            }
            Core.sayAnotherDriver();
            break;
          // Incoming order, posted by order extra info list 4. The order is copied into Orders
          // first, then the state byte picks the transition; -1, which list 4 sends when the order
          // is already held, matches no case and only redraws the order.
          case 14:
            if (msg.getData() != null)
            {
              Orders.setCurrentOrder(Network.this.currentOrder);
              // The state byte comes from the incoming-order head and passes unchanged through
              // list 4, except when list 4 replaces it with -1.
              byte state = msg.getData().getByte("state");
              switch (state)
              {
              // State 0 opens a new order with its display timeout and sound, unless a border
              // order is running.
              case 0:
                if (Orders.getCurrentOrderState() != Core.OrderState.Border)
                {
                  Orders.setCurrentOrderState(Core.OrderState.NewOrder);
                  Orders.instance.setTimeoutNewOrder(msg.getData().getInt("timeout"));
                  SoundManager.playEvent(SoundManager.SoundEvents.IncomingOrder);
                }
                break;
              // State 1 marks the order as confirmed by the server.
              case 1:
                Orders.setCurrentOrderState(Core.OrderState.Confirmed);
                break;
              // State 2 marks the order Accepted and records the accept time for its id, but only
              // when Orders already holds an order.
              case 2:
                if (Orders.getCurrentOrder() != null)
                {
                  Orders.setCurrentOrderState(Core.OrderState.Accepted);
                  Orders.setLastAcceptOrderTime(Orders.getCurrentOrder().id);
                }
                break;
              // State 3 means at place; the taximeter is reset only when it has not been started.
              case 3:
                Orders.setCurrentOrderState(Core.OrderState.AtPlace);
                if (TaximeterData.getState() == TaximeterData.TaximeterState.None)
                {
                  TaximeterData.reset();
                }
                break;
              // State 4 moves to Inside only when getCountSimples of OrderStorage is 0 and no
              // border order runs; the taximeter is initialized only when it has not been started.
              case 4:
                if (Network.this.mOrderStorage == null)
                {
                  Network.this.mOrderStorage = new OrderStorage(Core.getMainContext());
                }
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
              // Runs for every state byte, -1 included, so the order screen always shows the
              // refreshed fields.
              Core.showCurrentOrder();
              TaximeterData.restoreIfNeedSavedTaximeter();
            }
            break;
          // Dispatcher cancelled the order: the order is cleared before the cancellation is
          // announced.
          case 15:
            Orders.setCurrentOrder(null);
            Orders.setCurrentOrderState(Core.OrderState.None);
            Core.sayCancelOrderDisp();
            break;
          // Online and offline notices set the shift flag in Core.
          case 16:
            Core.setOnShift(true);
            break;
          // Offline notice: with automatic begin/end of shifts enabled, the first one per instance
          // asks the server to go online again.
          case 17:
            Core.setOnShift(false);
            // start the shift automatically only once
            if (Preferences.getAutoBeginEndShift() && Network.this.firstAutoStartShift)
            {
              Network.this.firstAutoStartShift = false;
              Network.this.sendOnShift(true);
            }
            break;
          // No order after auth: the order is cleared and the cancellation announced only when one
          // was held locally.
          case 19:
            if (Orders.getCurrentOrder() != null)
            {
              Orders.setCurrentOrder(null);
              Orders.setCurrentOrderState(Core.OrderState.None);
              Core.sayCancelOrderDisp();
            }
            break;
          // Driver's refusal confirmed: a registered refuse callback is notified and cleared in
          // place of closing the order screen.
          case 20:
            Orders.setCurrentOrderState(Core.OrderState.None);
            Orders.setCurrentOrder(null);
            if (Network.this.orderRefuseHandler != null)
            {
              Network.this.orderRefuseHandler.sendEmptyMessage(0);
              Network.this.orderRefuseHandler = null;
              break;
            }
            Core.closeOrderViewActivity();
            break;
          // Order terminated: a running border order is left in place. A registered terminate
          // callback is used in place of closing the order and taximeter screens, and it stays
          // registered.
          case 21:
            if (Orders.getCurrentOrderState() != Core.OrderState.Border)
            {
              Orders.setCurrentOrderState(Core.OrderState.None);
              Orders.setCurrentOrder(null);
            }
            if (Network.this.terminateOrderHandler != null)
            {
              Network.this.terminateOrderHandler.sendEmptyMessage(0);
              break;
            }
            Core.closeOrderViewActivity();
            Core.closeTaximeterActivity();
            break;
          // Acknowledgement for sendClientAbsent; its callback fires and is cleared.
          case 24:
            if (Network.this.clientAbsentHandler != null)
            {
              Network.this.clientAbsentHandler.sendEmptyMessage(0);
              Network.this.clientAbsentHandler = null;
            }
            break;
          // Accepted by the server: the order screen is brought to the front with view 2, but only
          // when Orders holds an order.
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
          // Border-order answer: when the "term" flag shows a termination requested by
          // sendTerminateBorder, border mode ends. Otherwise border mode begins and a saved
          // taximeter is restored if needed.
          case 26:
            if (msg.getData().getBoolean("term") && Network.this.lastBorderTermReq)
            {
              Orders.setCurrentOrderState(Core.OrderState.None);
              break;
            }
            Orders.setCurrentOrderState(Core.OrderState.Border);
            TaximeterData.restoreIfNeedSavedTaximeter();
            break;
          // Text message in the form "sender:text" from recvMessage; text without a colon is
          // dropped.
          case 27:
            if (msg.getData() != null)
            {
              // message format is "sender:text"
              String message = msg.getData().getString("message");
              // The first colon splits sender from text, so colons inside the text are kept.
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
                  // A message from sender "@" whose text equals the fixed 17-character string
                  // fails a pending parking-orders request with code 1 and clears that callback.
                  Network.this.parkingOrdersHandler.sendEmptyMessage(1);
                  Network.this.parkingOrdersHandler = null;
                }
              }
            }
            break;
          // Delivery confirmation for the driver's last sent message.
          case 28:
            DrvMessages.messageDelivered();
            break;
          // News header list, stored with its version.
          case 29:
            if (msg.getData() != null)
            {
              News.setNewsList(Network.this.newsList, msg.getData().getInt("version"));
            }
            break;
          // Fields of a single news item, as parsed by recvExtraNewsItem.
          case 30:
            if (msg.getData() != null)
            {
              News.setNewsItem(msg.getData().getInt("id"), msg.getData().getInt("version"),
                      msg.getData().getInt("createDate"), msg.getData().getInt("changeDate"),
                      msg.getData().getString("head"), msg.getData().getString("body"));
            }
            break;
          // Posted by recvExtraShiftsPlanExtraInfo, after the plan and its extra info are both in
          // shiftsPlanList.
          case 31:
            Shifts.setPlanList(Network.this.shiftsPlanTime, Network.this.shiftsPlanList);
            if (Network.this.shiftsPlanHandler != null)
            {
              Network.this.shiftsPlanHandler.sendEmptyMessage(0);
              Network.this.shiftsPlanHandler = null;
            }
            break;
          // Posted after the extra info of each history page. The list is published only on the
          // last page (page == count - 1) or when the count is 0; with a count of 3, pages 0 and 1
          // break here and page 2 publishes.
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
          // Buy and sell results are shown from the raw result byte.
          case 33:
            Shifts.showBuyResult(msg.getData().getInt("result"));
            break;
          case 34:
            Shifts.showSellResult(msg.getData().getInt("result"));
            break;
          // Server flags for shift use, prior-order refusal and orders history access.
          case 35:
            Core.getInstance().setUseShifts(msg.getData().getBoolean("use"));
            break;
          case 36:
            Orders.instance.setCanRefusePreOrder(msg.getData().getBoolean("allow"));
            break;
          case 37:
            Core.setUseOrdersHistory(msg.getData().getBoolean("allow"));
            break;
          // Posted by recvOrdersHistory2 after client type and payment type were merged into
          // ordersHistoryList.
          case 38:
            Orders.setOrdersHistory(Network.this.ordersHistoryList, msg.getData().getInt("time"),
                    msg.getData().getFloat("sum"));
            if (Network.this.ordersHistoryHandler != null)
            {
              Network.this.ordersHistoryHandler.sendEmptyMessage(0);
              Network.this.ordersHistoryHandler = null;
            }
            break;
          // City polygons and tariffs are stored with their versions for later version checks.
          case 39:
            CityRanges.setCityRanges(Network.this.citiesList, msg.getData().getInt("version"));
            break;
          case 40:
            TariffStorage.setTariffs(Network.this.tariffsList, msg.getData().getInt("version"));
            break;
          // Notices for an authorization conflict and for outdated software.
          case 43:
            Core.sayAuthCollision();
            break;
          case 44:
            Core.sayBadVersion();
            break;
          // Crews of the parking requested by sendParkInfoReq, passed with that parking id.
          case 45:
            Core.setParkingCrews(Network.this.parkingCrews, Network.this.lastCrewsParkId);
            if (Network.this.parkingCrewsHandler != null)
            {
              Network.this.parkingCrewsHandler.sendEmptyMessage(0);
              Network.this.parkingCrewsHandler = null;
            }
            break;
          // Minutes templates as parsed by recvMinutesTemplates.
          case 46:
            Orders.setMinutesTemplates(msg.getData().getIntArray("minutes"));
            break;
          case 47:
            if (msg.getData() != null)
            {
              DrvMessages.setTemplates(Network.this.msgTemplatesList, msg.getData().getInt("version"));
            }
            break;
          // Alarm delivered: the alarm callback fires and is cleared.
          case 48:
            if (Network.this.alarmDelivHandler != null)
            {
              Network.this.alarmDelivHandler.sendEmptyMessage(0);
              Network.this.alarmDelivHandler = null;
            }
            break;
          // Rush hour flag and the connection overflow notice.
          case 49:
            Core.sayRushHour(msg.getData().getBoolean("on"));
            break;
          case 50:
            Core.sayConnectionsOverflow();
            break;
          // Current order changed on the server: the refreshed currentOrder is copied into Orders
          // and redrawn.
          case 51:
            Orders.setCurrentOrder(Network.this.currentOrder);
            Core.showCurrentOrder();
            break;
          // Order finished by the dispatcher: the screen is closed before the order is cleared,
          // then the success flag is announced.
          case 52:
            Core.closeOrderViewActivity();
            Orders.setCurrentOrder(null);
            Orders.setCurrentOrderState(Core.OrderState.None);
            Core.sayCurOrderFinishedByDisp(msg.getData().getBoolean("success"));
            break;
          // Crew on break cannot take the order: the get-order callback receives 1, as in the
          // another-driver case.
          case 55:
            if (Network.this.orderGetedHandler != null)
            {
              Network.this.orderGetedHandler.sendEmptyMessage(1);
              Network.this.orderGetedHandler = null;
            }
            Core.sayCantGetOrderOnBreak();
            break;
          // Block period in seconds from recvBlockTime.
          case 56:
            Core.setDriverBlock(true, msg.getData().getInt("blockPeriodSeconds"));
            break;
          // Prior orders changed: the orders are requested again only when the orders list shows
          // park id -3.
          case 57:
            if (Core.getOrdersListParkId() == -3)
            {
              Network.this.sendParkingOrdersReq(Core.getOrdersListParkId());
            }
            break;
          // Extra protocol version from the server. Below 68 the user is warned and the session is
          // cut, which makes ReadThread reconnect.
          case 58:
            // the server protocol is too old
            if (msg.getData().getInt("version") < 68)
            {
              Core.showToast(Core.getMainContext().getString(R.string.netw_alert_proto_msg));
              Network.this.disconnect();
            }
            break;
          // Terminal accounts from recvTermAccounts.
          case 59:
            Core.setTermAccounts(Network.this.termAccounts);
            break;
          // Locks route, the same lock recvOrderRoute holds while adding points; the break inside
          // the block leaves the switch.
          case 60:
            synchronized (Network.this.route)
            {
              Orders.setRoute(Network.this.route);
              break;
            }
          // Current tariff shift id, and the shift list with its version.
          case 61:
            TariffStorage.setMyTariffShiftId(msg.getData().getInt("id"));
            break;
          case 62:
            TariffShifts.setShifts(Network.this.tariffShiftsList, msg.getData().getInt("version"));
            break;
          // Stores a copy of the list, so the next recvMarketTariffs clearing
          // newFullMarketTariffsList does not empty the list TariffStorage holds.
          case 63:
            TariffStorage.setFullMarketTariffsList(new ArrayList<>(Network.this.newFullMarketTariffsList));
            break;
          // Links the shared marketCity object to currentOrder; recvOrderMarketCity posts this
          // code only when currentOrder is set.
          case 64:
            Network.this.currentOrder.marketCity = Network.this.marketCity;
            break;
          // Park states: counts and orders were already written into parkingList by
          // recvParksStates.
          case 65:
            Core.setParkingList(Network.this.parkingList);
            break;
          // New free orders: the options and pseudo-parkings go to Core, then the text composed by
          // recvParksStates is shown.
          case 66:
            Core.setParkingInfo(Network.this.notifyFreeOrdersOptions, Network.this.ordersWOParkParking,
                    Network.this.freePriorOrdersParking);
            Core.showNewOrdersNotification();
            break;
          // Notification options changed: the same data goes to Core, but only the option change
          // is reported.
          case 67:
            Core.setParkingInfo(Network.this.notifyFreeOrdersOptions, Network.this.ordersWOParkParking,
                    Network.this.freePriorOrdersParking);
            Core.updateFreeOrdersNotifyOptionsChanged();
            break;
          // Notice that a prior order was taken.
          case 68:
            Core.showMessageOrderPreGet();
            break;
          // Zones and zone paths are each stored with their version and saved.
          case 69:
            if (msg.getData() != null)
            {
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
          // Release parking id and release time in ms from recvDriverReleaseParkAndTime.
          case 71:
            if (msg.getData() != null)
            {
              Core.setReleaseParkIdAndTime(msg.getData().getInt("parkId"), msg.getData().getLong("time"));
            }
            break;
          // Difference in ms between the server clock and the local clock.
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
      // Collections start empty so that the handler and the parsers can clear and fill them
      // without null checks.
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
      totalOrderHistorySum = 0.0F;
      ordersHistoryTime = 0;
      citiesList = new ArrayList<>();
      newFullMarketTariffsList = new ArrayList<>();
      address = "";
      msgTemplatesList = new ArrayList<>();
      ignoreNextOrderCancelDispMsg = false;
      ignoreNextOrderAnotherDriverMsg = false;
    }

   // получение единственного экземпляра данного класса (Network)
    public static Network getInstance() {
        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check inside the lock stops two threads from building two instances.
        Network localInstance = instance;
        if (localInstance == null) {
            synchronized (Network.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Network();
                }
            }
        }
        return localInstance;
    }

    // получение состояния соединения с сервером
    public int getConnectionServerState() {
        // Read by the reader thread, the ping handler and the write helpers.
        return networkState;
    }

    // установка состояния соединения с сервером
    public void setConnectionServerState(int serverState)
    {
        // Only a real change resets lastIncomingDataTime and notifies Core, so repeated calls from
        // ReadThread send no duplicate updates.
        if (networkState != serverState)
        {
            // Restarts the silence timer: the ping handler ignores the timeout until the first
            // byte of the new session has been read.
            lastIncomingDataTime = 0;
            networkState = serverState;
            // The state value itself is used as the message code.
            Core.networkStateUpdateHandler.sendEmptyMessage(serverState);
        }
    }

    /**
     * Каждые 3 сек отправляет пинг на сервер, разрывает соединение,
     * если входящие данные не приходили дольше socketDisconnectTimeout,
     * и вызывает resetTimer().
     */
    class SendPingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Called on every tick; sendPing writes only when an output stream exists.
            sendPing();  // отправляет данные типа ping (сообщение "1")

            // Example: with a timeout of 15000, a last byte at uptime 100000 and a check at
            // 115001, the gap of 15001 exceeds 15000, so the input is shut and the reader
            // reconnects.
            if (lastIncomingDataTime != 0 && SystemClock.uptimeMillis() - lastIncomingDataTime > socketDisconnectTimeout)
                disconnect();

            // Counts toward a device reset while the session is down; see resetTimer.
            resetTimer();

            // Posts itself again, so the loop runs every three seconds for as long as its Looper
            // lives.
            sendEmptyMessageDelayed(0, 3 * 1000);  // запускается через 3 сек после текущего момента
        }
    }

    /**
     * Увеличивает disconectIncomingDataTime, если одновременно:
     * 1) нет соединения с сервером
     * 2) текущий заказ не установлен
     * 3) соединение со службой такси было подтверждено
     * 4) включена перезагрузка устройства
     * 5) не выполнен выход из приложения
     * Если disconectIncomingDataTime > 10, перезагружает устройство.
     * Иначе обнуляет disconectIncomingDataTime.
     */
    private void resetTimer()
    {
        // All five conditions must hold on the same tick, and any tick on which one fails sets the
        // count back to 0.
        if (getConnectionServerState() == SERVER_DISCONNECTED && Orders.getCurrentOrder() == null && Core.getInstance().connectionConfirmed &&
                Preferences.getIsResetDevice() && !isStopConnected) {
            disconectIncomingDataTime++;

            // The 11th consecutive tick requests the reset; the count is not cleared there, so
            // later ticks request it again while the conditions hold.
            if (disconectIncomingDataTime > 10) {
                Core.resetDevice();
            }
        } else {
            disconectIncomingDataTime = 0;
        }
    }

    /**
     * Отправляет данные типа ping
     * @return false - если не удалось отправить пинг
     */
    private boolean sendPing() {
        // Uncached and without a message id. A failed write is ignored and still returns true;
        // false comes only when no stream exists.
        if (outputStream == null)
            return false;
        try {
            this.outputStream.write(Consts.MSGID_PING);
            incOutTraffic(1);
        } catch (IOException ignored) {
        }
        return true;
    }

    /**
     * Включает функцию работы с сокетом.
     * Запускается поток чтения ответа от сервера.
     * Запускается обработчик, который каждые 3 сек работает с состоянием соединения.
     */
    public void start() {
        // Clears the stop flag first, so an existing ReadThread resumes connecting.
        isStopConnected = false;

        // The reader thread and the ping loop start only when Core reports a second start, and
        // that flag is cleared here, so later calls only clear the stop flag.
        if (Core.getSecondStart()) {
            Core.setSecondStart(false);
            readThread = new ReadThread();
            readThread.start();
            SendPingHandler sendPingHandler = new SendPingHandler();
            // First ping five seconds after start, then one every three seconds.
            sendPingHandler.sendEmptyMessageDelayed(0, 5 * 1000);

            // The pseudo-parkings get the ids that recvParksStates matches (-1 and -2), fixed
            // display names and empty order arrays, so findNewOrdersCount has arrays to compare
            // against.
            if (ordersWOParkParking != null) {
                ordersWOParkParking.id = -1;
                ordersWOParkParking.name = "Без стоянок";
                ordersWOParkParking.orders = new ParkingOrder[0];
            }
            if (freePriorOrdersParking != null) {
                freePriorOrdersParking.id = -2;
                freePriorOrdersParking.name = "Предварительные";
                freePriorOrdersParking.orders = new ParkingOrder[0];
            }
        }
    }

    public void finish() {		//дает прерывание на поток чтения
        // Interrupts the reader thread; readThread is null until start() has created it.
        readThread.interrupt();
    }

    /**
     * Закрывает интерфейс, по которому считывается результат от сервера
     */
    public void disconnect() {
        try {	//прерывает readOneByte в потоке чтения
            // Shutting the input makes the blocked read report end of stream, so readOneByte
            // throws, readThreadProc returns, and ReadThread closes the socket and reconnects. Any
            // exception here, a null tcp included, is ignored.
            tcp.shutdownInput();    //closes the input stream
        } catch (Exception ignored) {
        }
    }

    // отправка одного байта
    // нет кеширования
    private boolean writeOneByte(int byte1)
    {
        // Uncached single byte, used mostly for acknowledgements; it returns true while
        // disconnected even though nothing is written.
        if (outputStream == null)
            return false;	//не готовы к записи

        if (getConnectionServerState() != SERVER_CONNECTED)
            return true; //нет соединения - ничего не отправляем
        // A failed write is ignored; the session error surfaces on the reader side.
        try {
            outputStream.write(byte1);
            incOutTraffic(1);
        } catch (IOException ignored) {
        }
        return true;
    }

    // кеширует
    private void writeOneByteCache(int byte1)
    {
        // The byte is cached before any write, so sendCacheMessages can send it again if no
        // acknowledgement for its id arrives.
        if (mMessageBox == null)
            mMessageBox = new MessageBox();

        countMsgId++;
        // Uses outBuffer[0]; the frame must be pushed before sendMsgId overwrites outBuffer.
        outBuffer[0] = (byte) byte1;
        mMessageBox.push(outBuffer, countMsgId, 1);

        // The byte and its id frame are written only while connected.
        if (getConnectionServerState() == SERVER_CONNECTED) {
            try {
                if (outputStream != null) {
                    outputStream.write(outBuffer, 0, 1);
                    sendMsgId();
                }
            } catch (IOException ignored) {
            }
            incOutTraffic(1);
        }
    }

    // Отправляет команду на сервер
    private boolean writeBuffer(byte[] buff, int size) {
        // Uncached write: nothing is kept for resending, and while disconnected it returns true
        // without writing.
        if (outputStream == null)
            return false;

        if (getConnectionServerState() == SERVER_CONNECTED) {
            try {
                outputStream.write(buff, 0, size);
                incOutTraffic(size);
            } catch (IOException ignored) {
            }
        }
        return true;
    }

    // кеширует
    private void writeBufferCache(byte[] buff, int size, boolean save, OrderBox order) {
        // Cached write used by most requests: the frame is pushed under a new id, recorded with
        // its order in OrderStorage when asked, then written with its id frame if connected.
        if (mMessageBox == null)
            mMessageBox = new MessageBox();

        countMsgId++;
        mMessageBox.push(buff, countMsgId, size);

        // A terminated order is saved with the message id, so removeCacheMessages can delete the
        // stored order when the server acknowledges that id.
        if (save && order != null) {
            if (mOrderStorage == null)
                mOrderStorage = new OrderStorage(Core.getMainContext());

            mOrderStorage.addNewMsgId(countMsgId);
            order.setOrderMsgId(countMsgId);
            // A border order without an id (-1) gets a generated id before it is saved.
            if (order.isBorder() && order.getOrderId() == -1) {
                mOrderStorage.genBorderId();
                order.setOrderId(mOrderStorage.getGenBorderId());
            }
            mOrderStorage.saveOrder(order);
        }

        // Both the write and the id frame are skipped while disconnected; the cached copy is sent
        // by sendCacheMessages later.
        if (getConnectionServerState() == SERVER_CONNECTED) {
            try {
                if (outputStream != null) {
                    outputStream.write(buff, 0, size);
                    sendMsgId();
                }
            } catch (NullPointerException | IOException ignored) {
            }
            incOutTraffic(size);
        }
    }

    // отправка id сообщения
    private void sendMsgId() throws IOException {
        // Sends an 11-byte frame: a 7-byte universal head with size 4, then countMsgId. It reuses
        // outBuffer, so it must run after the frame it tags has been written.
        int i = 0;
        if (outputStream == null || getConnectionServerState() != SERVER_CONNECTED)
            return;
        i = prepareUniMsgHead(outBuffer, 0, Consts.UNI_EXTRA_MESSAGE_ID, 4);
        Utils.IntToBytea(outBuffer, i, countMsgId);
        i += 4;
        try {
            outputStream.write(outBuffer, 0, i);
        } catch (IOException e) {
            ru.zenrenix.taxi064.utils.Logger.error(e.toString());
        }
    }

    // отправка hello на сервер
    public void sendHello() {
        // Single uncached hello byte.
        writeOneByte(0x78);
    }

    /**
     * @param longReconnectPause - нужна ли длинная пауза перед переподключением
     */
    public void setLongReconnectPause(boolean longReconnectPause) {
        // Read by ReadThread before each reconnect.
        this.longReconnectPause = longReconnectPause;
    }

    // выставляет переменную, которая говорит о выходе из приложения
    public void stop() {
        // Stops reconnecting after the current session; the socket itself is not closed here.
        isStopConnected = true;
    }

    /**
     * Функция читает из сокета 1 байт и возвращает его в виде эквивалентного целого значения
     *
     * @return int r
     * @throws IOException
     */
    private int readOneByte() throws IOException {
        // Blocks until a byte arrives; end of stream (-1) becomes an IOException, which ends the
        // reader loop.
        if (inputStream == null) {
            throw new IOException("readOneByte " + Core.getMainContext().getString(R.string.log_io_n));
        }
        int r = inputStream.read();
        if (r == -1) {
            throw new IOException("readOneByte " + Core.getMainContext().getString(R.string.log_io_r1));
        }
        // Records the arrival time for the ping handler's silence check.
        lastIncomingDataTime = SystemClock.uptimeMillis();
        incInTraffic(1);
        return r;
    }

    /**
     * Функция читает байты из сокета
     *
     * @throws IOException
     */
    private void readBuffer(byte[] buff, int size) throws IOException {
        // Reads exactly size bytes into buff from index 0, looping over partial reads. Example:
        // for size 10, a first read of 6 leaves reald at 4 and the next read fills bytes 6 to 9. A
        // size of 0 reads nothing and returns normally.
        int read, reald = 0;
        if (inputStream == null) {
            throw new IOException("readBuffer " + Core.getMainContext().getString(R.string.log_io_n));
        }
        read = this.inputStream.read(buff, 0, size);
        if (read == -1) {
            throw new IOException("readBuffer " + Core.getMainContext().getString(R.string.log_io_r1));
        }
        lastIncomingDataTime = SystemClock.uptimeMillis();
        // reald counts the bytes still missing.
        reald = size - read;

        while (reald > 0) {
            read = this.inputStream.read(buff, size - reald, reald);
            if (read == -1) {
                throw new IOException(Core.getMainContext().getString(R.string.log_io_r1));
            }
            // Each partial read refreshes the arrival time, so a large payload arriving slowly
            // does not trip the silence timeout.
            lastIncomingDataTime = SystemClock.uptimeMillis();
            reald = reald - read;
        }
        incInTraffic(size);
    }

    /**
     * Читает из сокета код сообщения (head) и вызывает его обработчик,
     * пока не произойдёт ошибка ввода-вывода.
     */
    void readThreadProc() {
        // Runs for one session. Each iteration reads a code byte and the handler for that code
        // reads exactly its payload, which keeps the stream aligned for the next code. The loop
        // ends only through an IOException, after which ReadThread closes the socket.
        try {
            while (true) {
                head = readOneByte();
                switch (head) {
                    case Consts.MSGID_PING:
                        // ping
                        break;

                    // The auth code carries no payload here; auth errors arrive as a universal
                    // message.
                    case Consts.MSGID_AUTH:
                        break;

                    // Either version code from the server means that the software is outdated.
                    case Consts.MSGID_SOFTWARE_VERSION:
                    case Consts.MSGID_PROTO_VERSION:
                        Message msg=Message.obtain(recvDataHandler);
                        msg.what = HANDLER_BAD_VERSION;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case Consts.MSGID_PARK_LIST: //список стоянок
                        recvParksList();
                        break;

                    case Consts.MSGID_PARK_CARS: //список машин на стоянке
                        recvParkCars();
                        break;

                    case Consts.MSGID_PARK_REG: //регистрация на стоянке
                        recvParkingRegister();
                        break;

                    case Consts.MSGID_PARK_ORDERS: //список заказов стоянки
                        recvParkingOrders();
                        break;

                    case Consts.MSGID_GET_ORDER: //получение заказа
                        recvGetOrder();
                        break;

                    case Consts.MSGID_ORDER_CANCEL_DRV: //отмена заказа водителем
                        recvOrderCancelDriver();
                        break;

                    case Consts.MSGID_ORDER_ACCEPTED: //заказ принят
                        recvOrderAccepted();
                        break;

                    case Consts.MSGID_ORDER_TERMINATE:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = HANDLER_ORDER_TERMINATE;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case Consts.MSGID_MESSAGE: //текстовое сообщение
                        recvMessage();
                        break;

                    case Consts.MSGID_ONLINE:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = HANDLER_ONLINE;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case Consts.MSGID_OFFLINE:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = HANDLER_OFFLINE;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case Consts.MSGID_MESSAGE_DELIV:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = HANDLER_MESSAGE_DELIV;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case Consts.MSGID_ORDER_CANCEL_DIS: //заказ отменил диспетчер
                        recvOrderCancelDisp();
                        break;

                    case Consts.MSGID_ORDER_INCOMING: //входящий заказ
                        recvIncomingOrder();
                        break;

                    case Consts.MSGID_ORDER_DRIVER_CONFIRMED: //заказ подтверждён
                        recvOrderConfirmed();
                        break;

                    case Consts.MSGID_PARK_POSITION: //позиция на стоянке
                        recvParkPosition();
                        break;


                    case Consts.MSGID_GET_PREORDER:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = HANDLER_MSG_PRE_GET;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case Consts.MSGID_GET_BALANCE: //баланс
                        recvBalance();
                        break;

                    case Consts.MSGID_ALARM:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = HANDLER_ALARM;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case Consts.MSGID_PROPERTIES: //свойства
                        recvProperties();
                        break;

                    case Consts.MSGID_ATPLACE:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = HANDLER_ATPLACE;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case Consts.MSGID_INSIDE:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = HANDLER_INSIDE;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case Consts.MSGID_AUTH_COLLISION:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = HANDLER_AUTH_COLLISION;
                        recvDataHandler.sendMessage(msg);
                        break;

                    // sendDataHandler is the shared helper that posts a code with an optional
                    // Bundle.
                    case Consts.MSGID_CLIENT_ABSENT:
                        sendDataHandler(HANDLER_CLIENT_ABSENT, null);
                        break;
                    case Consts.MSGID_CONNECTIONS_OVERFLOW:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = HANDLER_CONNECTIONS_OVERFLOW;
                        recvDataHandler.sendMessage(msg);
                        break;
                    case Consts.MSGID_ORDER_ANOTHER_DRIVER: //заказ передан другому водителю
                        recvOrderAnotherDriver();
                        break;
                    case Consts.MSGID_ORDER_TARIFF_REQ: //Тарифы
                        recvOrderTariffs();
                        break;
                    case Consts.MSGID_ORDER_CITYRANGE_REQ: //районы города
                        recvOldCityRanges();
                        break;

                    case Consts.MSGID_ORDER_ROUTE: //маршрут
                        recvOrderRoute();
                        break;
                    // The value of lastBorderTermReq at receive time tells the handler whether
                    // this answers a termination.
                    case Consts.MSGID_BORDER_ORDER:
                        Bundle data = new Bundle();
                        data.putBoolean("term", lastBorderTermReq);
                        sendDataHandler(HANDLER_BORDER_ORDER, data);
                        break;
                    case Consts.MSGID_RUSH_HOUR: //час пик
                        recvRushHour();
                        break;
                    case Consts.MSGID_UNI_MESSAGE: //Универсальное сообщение
                        recvUniMessage();
                        break;
                    case Consts.MSGID_NO_ORDER_AFTER_AUTH:
                        recvNoOrderAfterAuth(); //нет заказа после авторизации
                        break;

                    // For an unknown code the payload length cannot be known, so the session is
                    // cut; the next read fails and ReadThread reconnects.
                    default:
                        ru.zenrenix.taxi064.utils.Logger.error("readThreadProc unknown message: " + head);
                        disconnect();
                }
            }
        } catch (IOException e) {
            // Logs and returns; ReadThread then closes the socket and marks the session down.
            ru.zenrenix.taxi064.utils.Logger.error("readThreadProc " + e.toString());
            e.printStackTrace();

        }
    }

    /**
     * Отправляет на сервер версию программы.
     */
    private void sendVersion() {
        // 7-byte frame: the code, two fixed bytes, and the app version string turned into a 4-byte
        // number by Utils.stringVersionToHex.
        int i = 0;
        this.outBuffer[i++] = Consts.MSGID_SOFTWARE_VERSION;
        this.outBuffer[i++] = 0x3;

        this.outBuffer[i++] = 0x0;
        Utils.IntToBytea(this.outBuffer, i, Utils.stringVersionToHex(Core.getMainContext().getString(R.string.app_version)));
        i += 4;

        writeBuffer(outBuffer, i);
    }

    // функция отправляет версию протокола на сервер
    private void sendProtoVersion() {
        // 3-byte frame: the code and the 2-byte protocol version.
        int i = 0;
        this.outBuffer[i++] = Consts.MSGID_PROTO_VERSION;  //one byte: code
        Utils.ShortToBytea(this.outBuffer, i, Consts.PROTO_VERSION);
        i += 2;
        writeBuffer(outBuffer, i);
    }

    private void sendExtraProtoVersion() {
        // 11-byte universal frame carrying the extra protocol version.
        int i = prepareUniMsgHead(outBuffer, 0, Consts.UNI_EXTRA_PROTO_VERSION, 4);
        Utils.IntToBytea(outBuffer, i, Consts.EXTRA_PROTO_VERSION);
        i += 4;

        writeBuffer(outBuffer, i);
    }

    /**
     * Отправляет id машины (если задан), затем логин и хеш пароля.
     */
    private void sendAuth() {
        int i;
        // With a car id, an 11-byte set-car frame goes before the auth frame; with 0 only the auth
        // frame is sent.
        if (carId != 0) {
            i = prepareUniMsgHead(this.outBuffer, 0, Consts.UNI_EXTRA_SET_CREW_CAR, 4);
            Utils.IntToBytea(this.outBuffer, i, this.carId);
            i += 4;

            writeBuffer(this.outBuffer, i);
        }

        // 9-byte auth frame: the code, a 4-byte login and a 4-byte password hash. The handshake
        // frames are uncached, so none of them is sent again after a reconnect.
        i = 0;
        this.outBuffer[i++] = Consts.MSGID_AUTH;    //one byte: code

        Utils.IntToBytea(this.outBuffer, i, this.login);
        i += 4;

        Utils.IntToBytea(this.outBuffer, i, passHash);
        i += 4;

        writeBuffer(outBuffer, i);
    }

    /**
     * Увеличивает входящий буфер, чтобы в него поместилось нужное количество данных от сервера.
     * @param i требуемый размер буфера
     */
    private void adjustInBuffer(int i) {
        byte[] newInBuffer;
        // Grows to exactly i bytes and keeps the old content; a smaller request leaves the buffer
        // as it is. Example: with a length of 8192, a request for 10000 gives a 10000-byte buffer.
        if (inBuffer.length < i) { //увеличить размер входящего буфера
            newInBuffer = new byte[i];
            System.arraycopy(inBuffer, 0, newInBuffer, 0, inBuffer.length);
            inBuffer = newInBuffer;
        }
    }
	/**
	 * Universal message: a 6-byte head (2-byte command id, 4-byte body size) followed by the body,
	 * which is read whole into inBuffer from index 0 before dispatch, so the sub-parsers read from
	 * offset 0 without touching the stream.
	 */
	private void recvUniMessage() throws IOException {
		int pos = 0;
		readBuffer(inBuffer, 6);
		pos = 0;
		
		short nCommandID = Utils.ByteaToShort(inBuffer, pos);
		pos += 2;

		int nCommandSize  = Utils.ByteaToInt(inBuffer, pos);
		pos += 4;
		// A negative size ends the session, which starts a reconnect.
		if (nCommandSize < 0) {
			throw new IOException("Invalid command size: " + nCommandSize);
		}
		
		// The buffer is grown before reading, so a body larger than 8 KiB still fits.
		adjustInBuffer(nCommandSize);
		readBuffer(inBuffer, nCommandSize);

		pos = 0;
		
	    // Unknown command ids fall through without action; the body was already consumed, so the
	    // stream stays aligned.
	    switch(nCommandID){
	    case Consts.UNI_EXTRA_PROTO_VERSION:	// extra version
	    	Bundle data = new Bundle();
	    	data.putInt("version", Utils.ByteaToShort(inBuffer, pos));
	    	sendDataHandler(HANDLER_PROTO_VERSION, data);
	    	break;
	    case Consts.UNI_EXTRA_TARIFF_SHIFT_INFO: // tariff shifts version
	    	recvTariffShiftsVersion();
	    	break;
	    case Consts.UNI_EXTRA_ORDER_EXTRA_INFO_LIST:  // extra order info list 1
	    	recvOrderExtraInfoList1();
	    	break;
	    case Consts.UNI_EXTRA_DRIVER_INFO: // driver info
	    	recvExtraDriverInfo();
	    	break;
	    case Consts.UNI_EXTRA_PHONE_ACCESS: // client name access
	    	recvExtraPhoneAccess();
	    	break;
	    case Consts.UNI_EXTRA_RESEND_CHANGED_ORDER: // resend an order that has been changed on server
	    	recvResendChangedOrder();
	    	break;
	    case Consts.UNI_EXTRA_SHIFTS_PLAN: // extra shifts plan
	    	recvExtraShiftsPlan();
	    	break;
	    case Consts.UNI_EXTRA_BUY_SHIFT: // extra recv buy shift
	    	recvExtraBuyShift();
	    	break;
	    case Consts.UNI_EXTRA_SHIFTS_HISTORY: 
	    	recvExtraShiftHistory();// extra recv shift history
	    	break;
	    case Consts.UNI_EXTRA_SELL_SHIFT: 
	    	recvExtraSellShift();// extra recv sell shift
	    	break;
	    case Consts.UNI_EXTRA_AUTO_START_TAXIMETER: // auto start taximeter
	    	// Body byte 0: any nonzero value enables the taximeter auto start.
	    	TaximeterData.setAutoStartTaximeter(inBuffer[pos] != 0);        						
	    	break;
	    case Consts.UNI_EXTRA_ORDER_EXTRA_INFO_LIST_2:  // recv order extra info 2 messages
	    	recvOrderExtraInfoList2();
	    	break;
	    case Consts.UNI_EXTRA_TAXIMETER_OPTIONS: // taximeter options
	    	recvTaximeterOptions();
	    	break;
	    case Consts.UNI_EXTRA_USE_SMENS: // use changeShifts (drv_use_shifts)
	    	recvExtraUseShifts();
	    	break;
	    case Consts.UNI_EXTRA_ORDER_EXTRA_INFO_LIST_3: // recv order extra info 3 messages
	    	recvOrderExtraInfoList3();
	    	break;
	    case Consts.UNI_EXTRA_AUTH_ERROR_CODE:		
			Bundle authErrorData = new Bundle();
			// The code is passed on as the signed value of body byte 0.
			authErrorData.putInt("code", inBuffer[0]);
			sendDataHandler(HANDLER_AUTH_ERROR, authErrorData);
			break;
	    case Consts.UNI_EXTRA_SHIFTS_PLAN_EXTRA_INFO:  // get shift extra info 							
	    	recvExtraShiftsPlanExtraInfo();
	    	break;
	    case Consts.UNI_EXTRA_SHIFTS_HISTORY_EXTRA_INFO: // get shifts history extra info 
	    	recvExtraShiftsHistoryExtraInfo();
	    	break;
	    case Consts.UNI_EXTRA_CLIENT_NAME_ACCESS: // client name access
	    	// Bytes 0 to 5 map to access levels and any other value keeps the previous setting;
	    	// tariff and payment access below follow the same pattern.
	    	switch (inBuffer[pos]){
	    	case 0:
	    			Core.clientNameAccess = ClientNameAccessEnum.Always;
	    			break;
	    	case 1:
	    			Core.clientNameAccess = ClientNameAccessEnum.FreeOrdersParking;
	    			break;
	    	case 2:
	    			Core.clientNameAccess = ClientNameAccessEnum.AfterAtPlace;
	    			break;
	    	case 3:
	    			Core.clientNameAccess = ClientNameAccessEnum.AfterInCar;
	    			break;
	    	case 4:
	    			Core.clientNameAccess = ClientNameAccessEnum.Never;
	    			break;
	    	case 5:
	    			Core.clientNameAccess = ClientNameAccessEnum.AfterAccepted;
	    			break;
	    	}
	    	break;
	    case Consts.UNI_EXTRA_CREW_STATES:
	    	recvCrewStates();
	    	break;
	    case Consts.UNI_EXTRA_CUR_CREW_STATE:
	    	recvCurCrewState(); 
	    	break;
	    case Consts.UNI_EXTRA_ORDER_EXTRA_INFO_LIST_4:
	    	      recvOrderExtraInfoList4();
	    	      break;
	    case Consts.UNI_EXTRA_BORDER_CREW_STATE:
	    	      recvExtraBorderCrewState();
	    	      break;
	    case Consts.UNI_EXTRA_DRIVER_TERM_ACCOUNTS:  // MSG_TERMACCOUNTS_
	    	recvTermAccounts();
	    	break;
	    	
	    case Consts.UNI_EXTRA_ORDER_EXTRA_INFO_LIST_5:   // MSG_OrderExtraInfoList5
	    	recvOrderExtraInfoList5(); 
	    	break;
	    case Consts.UNI_EXTRA_ORDERS_HISTORY:
	    	recvOrdersHistory();
	    	break;
	    case Consts.UNI_EXTRA_ALLOW_CANCEL_PRIOR_ORDER: // MSG_AllowCancelPriorOrder 
	    	recvAllowCancelPriorOrder();
	    	break;
	    	
	    case Consts.UNI_EXTRA_PRIOR_ORDER_CANCEL_DRV:
	    	recvPriorOrderCancelDrv(); 
	    	break;

	    case Consts.UNI_EXTRA_CANT_GET_ORDER_CREW_ON_BREAK: // MSG_CantGetOrder_CrewOnBreak
	    	recvCantGetOrderCrewOnBreak();
	    	break;
	    case Consts.UNI_EXTRA_MESSAGE_TEMPLATES: // MSG_MessageTemplates
	    	recvMessageTemplates();
	    	break;
	    case Consts.UNI_EXTRA_ORDER_EXTRA_INFO_LIST_6: // recv order extra info 6 messages
			recvOrderExtraInfoList6();
	    	break;
	    case Consts.UNI_EXTRA_ALLOW_ORDERS_HISTORY: // allow orders history
	    	recvAllowOrdersHistory();
	    	break;
	    case Consts.UNI_EXTRA_GPS_WAY_CORRECTION_KOEF:
	    	TaximeterData.setKoefGPSWayCorrection(Utils.ByteaToFloat(inBuffer, pos));
	    	break;
	    case Consts.UNI_EXTRA_ALL_CITIES_INFO: // MSG_AllCities
	    	    recvAllCitiesInfo();
	    	    break;

	    case Consts.UNI_EXTRA_SOCKET_DISCONNECT_TIMEOUT: // MSG_SET_SUSPEND_TIME
	    	    // Seconds converted to ms: 20 gives 20000.
	    	    socketDisconnectTimeout = Utils.ByteaToInt(inBuffer, pos) * 1000;
	    	    break;

	    case Consts.UNI_EXTRA_GPRS_NEWS_LIST: // MSG_DISPATCHER_NEWS_LIST
	    	recvExtraNewsList();
	    	break;

	    case Consts.UNI_EXTRA_GPRS_NEWS_ITEM_REQ: // MSG_DISPATCHER_NEWS_ITEM
	    	recvExtraNewsItem();
	    	break;
	    case Consts.UNI_EXTRA_BLOCK_TIME: 
	    	recvBlockTime();
	    	break;
	    case Consts.UNI_EXTRA_ORDER_FINISHED_BY_DISP: // MSG_ORDER_FINISHED_BY_DISP			
	    	recvOrderFinishedByDisp();
	    	break;
	    case Consts.UNI_EXTRA_MINUTES_TEMPLATES:  // MinutesTemplates
	    	recvMinutesTemplates();
	    	break;
	    case Consts.UNI_EXTRA_MESSAGE_ID:  // MSG_UNICAST_SERVER_ACK: remove the acknowledged message from the cache
	    		// Acknowledgement of a cached frame: it is removed together with any order saved
	    		// under it; id 0 is ignored.
	    		int messageID = Utils.ByteaToInt(inBuffer, pos);
	    		if (messageID != 0){
	    			removeCacheMessages(messageID);
	    		}
	    	    break;
	    case Consts.UNI_EXTRA_CANCEL_ORDER_REFUSE: // MSG_CANT_REFUSE_ORDER
	    	// Inverted flag: a nonzero byte disables refusing an order after confirmation.
	    	Orders.setEnableRefuseAfterConfirm(!(inBuffer[pos] != 0));
	    	break;
	    	
	    case Consts.UNI_EXTRA_ORDER_EXTRA_INFO_LIST_7: // recv order extra info 7 messages
	    	recvOrderExtraInfoList7();
	    	break;
	    case Consts.UNI_EXTRA_MY_PRIOR_ORDERS_UPDATED: // MSG_GET_MESSAGES_OFF
			sendDataHandler(HANDLER_MY_PRIOR_ORDERS_UPDATED, null);
			break;
	    case Consts.UNI_EXTRA_ORDER_EXTRA_INFO_LIST_8: // recv order extra info 8 messages
	    	recvOrderExtraInfoList8();
	    	break;
	    // Literal 66 is the server-time command, parsed by recvExtraServerTime.
	    case 66: // MSG_GetNetNowDate
	    	recvExtraServerTime();
	    	break;
	    case Consts.UNI_EXTRA_TARIFF_EXEC_REQ: // MSG_TARIFFS
	    	recvTariffs();
	    	break;
	    case Consts.UNI_EXTRA_ORDER_EXTRA_INFO_LIST_9: // MSG_ORDEREXTRAINFOLIST9
	    	recvOrderExtraInfoList9();
	    	break;
	    case Consts.UNI_EXTRA_ORDERS_HISTORY_2: // MSG_NEWORDERSHISTORYREQ2
	    	recvOrdersHistory2();
	    	break;
	    case Consts.UNI_EXTRA_TARIFF_ACCESS: // MSG_TARIFFACCESS
	    	switch (inBuffer[pos]){
	    	case 0:
	    			Core.tariffAccess = TariffAccessEnum.Always;
	    			break;
	    	case 1:
	    			Core.tariffAccess = TariffAccessEnum.FreeOrdersParking;
	    			break;
	    	case 2:
	    			Core.tariffAccess = TariffAccessEnum.AfterAtPlace;
	    			break;
	    	case 3:
	    			Core.tariffAccess = TariffAccessEnum.AfterInCar;
	    			break;
	    	case 4:
	    			Core.tariffAccess = TariffAccessEnum.Never;
	    			break;
	    	case 5:
	    			Core.tariffAccess = TariffAccessEnum.AfterAccepted;
	    			break;
	    	}
	    	break;
	    case Consts.UNI_EXTRA_PAYMENT_TYPE_ACCESS: // MSG_PAYMENTTYPEACCESS
	    	switch (inBuffer[pos]){
	    	case 0:
	    			Core.paymentTypeAccess = PaymentTypeAccessEnum.Always;
	    			break;
	    	case 1:
	    			Core.paymentTypeAccess = PaymentTypeAccessEnum.FreeOrdersParking;
	    			break;
	    	case 2:
	    			Core.paymentTypeAccess = PaymentTypeAccessEnum.AfterAtPlace;
	    			break;
	    	case 3:
	    			Core.paymentTypeAccess = PaymentTypeAccessEnum.AfterInCar;
	    			break;
	    	case 4:
	    			Core.paymentTypeAccess = PaymentTypeAccessEnum.Never;
	    			break;
	    	case 5:
	    			Core.paymentTypeAccess = PaymentTypeAccessEnum.AfterAccepted;
	    			break;
	    	}
	    	break;	    
	    case Consts.UNI_EXTRA_CALC_SUM_PARAMS:
	    	// Two flag bytes, taximeter use and the hand-sum restriction, each true only for the
	    	// value 1.
	    	Core.setUseTaximeter(inBuffer[pos++] == 1);	    	
	    	Core.setHandSumLessRestrict(inBuffer[pos++] == 1);
	    	break;
	    case Consts.UNI_EXTRA_TARIFF_SHIFT_EXEC_REQ: // MSG_CHANGESHIFTS
	    	recvTariffShifts();
	    	break;
	    case Consts.UNI_EXTRA_SHOW_STOP_BUTTON_IN_TAXIMETER: // MSG_ADMIT_SUSPEND_CREW_
	    	Core.setVisibilityStopingBtn(inBuffer[pos++] == 1);	    	
	    	break;
	    case Consts.UNI_EXTRA_ORDER_EXTRA_INFO_LIST_10: // MSG_ORDEREXTRAINFOLIST10
	    	recvOrderExtraInfoList10();
	    	break;
	    case Consts.UNI_EXTRA_ORDERS_SORT_TYPE: // MSG_DRV_ORDERS_SORT
	    	switch (inBuffer[pos]){
	    	case 0:
	    			Orders.setOrdersSortType(Orders.OrdersSortType.BySourceTime);
	    			break;
	    	case 1:
	    			Orders.setOrdersSortType(Orders.OrdersSortType.ByDistance);
	    			break;
	    	}
	    	break;
	    case Consts.UNI_EXTRA_QUEUE_ORDERS_COUNT: // MSG_QUEUEORDERSCOUNT
	    	// Stored directly on Orders.instance from the reader thread, without going through the
	    	// handler.
	    	Orders.instance.queueOrdersCount = Utils.ByteaToInt(inBuffer, pos);
	    	break;
	    case Consts.UNI_EXTRA_SET_ORDER_IN_QUEUE:
	    	// The result is stored before the queue callback is notified; the callback stays
	    	// registered.
	    	Orders.instance.setOrderInQueueResult = Utils.ByteaToInt(inBuffer, pos);
	    	if (mQueueOrdersHandler != null){
	    		mQueueOrdersHandler.sendEmptyMessage(0);
	    	}
	    	break;
	    
	    case Consts.UNI_EXTRA_GET_MARKET_ORDER_REQ_SENT: // MSG_GetMarketOrderReqSent
	    	recvGetMarketOrderReqSent();
	    	break;
	    case Consts.UNI_EXTRA_ORDER_EXTRA_INFO_LIST_11: // MSG_ORDEREXTRAINFOLIST11
	    	recvOrderExtraInfoList11();
	    	break;
	    case Consts.UNI_EXTRA_MARKET_TARIFFS:
	    	recvMarketTariffs();
	    	break;
	    case Consts.UNI_EXTRA_ORDER_EXTRA_INFO_LIST_12: // MSG_ORDEREXTRAINFOLIST12
	    	recvOrderExtraInfoList12();
	    	break;
	    case Consts.UNI_EXTRA_ZONES:  // MSG_ZONES_
	    	recvZones();
	    	break;
	    case Consts.UNI_EXTRA_ZONE_PATHS:  // MSG_ZONE_PATHS_
	    	recvZonePaths();
	    	break;
	    case Consts.UNI_EXTRA_SHOW_PAUSE_BUTTON_IN_TAXIMETER: //  MSG_ENABLE_PAUSEBTN_
	    	Core.setVisibilityPausingBtn(inBuffer[pos++] == 1);	    	
	    	break;
	    	
	    case Consts.UNI_EXTRA_USE_DRIVER_RELEASE: //  MSG_USE_DRIVER_RELEASE
	    	Core.setUseDriverRelease(inBuffer[pos++] == 1);	    	
	    	break;
	    	
	    case Consts.UNI_EXTRA_DRIVER_RELEASE_PARK_AND_TIME: //   MSG_DRIVER_RELEASE_PARK_AND_TIME_
	    	recvDriverReleaseParkAndTime();	    	
	    	break;
	    	
	    case Consts.UNI_EXTRA_MARKET_TARIFFS_EXTRA_INFO: //   MSG_MARKETTARIFFSEXTRAINFO_
	    	recvMarketTariffsExtraInfo();	    	
	    	break;
	    case Consts.UNI_EXTRA_ORDER_MARKET_CITY: 
	    	// информация о городе текущего заказа с маркета
 		   recvOrderMarketCity();
 		   break;
 		case Consts.UNI_EXTRA_PARKS_STATES: // parks states
 				recvParksStates();
 			   break;
 		case Consts.UNI_EXTRA_FREE_ORDERS_NOTIFY_OPTIONS: // MSG_FREEORDERSNOTIFICATIONOPTIONS
			   recvFreeOrdersNotifyOptions();
 			   break;
	    }
	}
	
	/**
	 * Market order request sent: both the displayed state and currentOrder are dropped, then the
	 * market callback, which stays registered, is notified.
	 */
	private void recvGetMarketOrderReqSent() {
		Orders.setCurrentOrderState(Core.OrderState.None);
		currentOrder = null;
		if (mMarketOrderHandler != null) {
			mMarketOrderHandler.sendEmptyMessage(0);
		}
	}

	public void setMarketOrderHandler(Handler marketOrderHandler) {
		this.mMarketOrderHandler = marketOrderHandler;
	}

	/**
	 * Cached 7-byte request with an empty body; an exception here cuts the session.
	 */
	public void SendMarketTariffsReq(){
		try{
        	int pos = prepareUniMsgHead(outBuffer, 0, Consts.UNI_EXTRA_MARKET_TARIFFS, 0);
        	writeBufferCache(outBuffer, pos, false, null);
		} catch(Exception e){
			disconnect();
			Logger.error("SendMarketTariffsReq " + e.toString());
		}
	}
	
	/**
	 * Cached empty-body request for zones; sendZonePathsReq below follows the same pattern.
	 */
	public void sendZonesReq(){
		try{
        	int pos = prepareUniMsgHead(outBuffer, 0, Consts.UNI_EXTRA_ZONES, 0);
        	writeBufferCache(outBuffer, pos, false, null);
		} catch(Exception e){
			disconnect();
			Logger.error("sendZonesReq " + e.toString());
		}
	}

	public void sendZonePathsReq(){
		try{
        	int pos = prepareUniMsgHead(outBuffer, 0, Consts.UNI_EXTRA_ZONE_PATHS, 0);
        	writeBufferCache(outBuffer, pos, false, null);
		} catch(Exception e){
			disconnect();
			Logger.error("sendZonePathsReq " + e.toString());
		}
	}
	/**
	 * Body: two 2-byte lengths, then the name and call-code strings in that order. Lengths that
	 * fall outside the buffer are logged and the message is dropped.
	 */
	private void recvExtraDriverInfo() {
		int pos = 0;
		short driverNameLen = Utils.ByteaToShort(inBuffer, pos);
		pos += 2;
		short driverCodeLen = Utils.ByteaToShort(inBuffer, pos);
		pos += 2;
		
		if (!inRange(pos, driverNameLen) || !inRange(pos + driverNameLen, driverCodeLen)) {
			Logger.error("recvExtraDriverInfo: invalid string length");
			return;
		}
		String driverName = Utils.Bytea1251ToString(inBuffer, pos, driverNameLen);
		pos += driverNameLen;
		String driverCallerID = Utils.Bytea1251ToString(inBuffer, pos, driverCodeLen);
		
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_EXTRA_DRIVER_INFO;
		
		Bundle data = new Bundle();
		data.putString("name", driverName);
		data.putString("code", driverCallerID);
		
		m.setData(data);
		recvDataHandler.sendMessage(m);
	}
	
	/**
	 * True when len bytes starting at pos fit in inBuffer; the test is written as pos <= length -
	 * len so that large values cannot overflow. Example: with a length of 8192, pos 4 and len 8190
	 * fail because 4 > 2.
	 */
	private boolean inRange(int pos, int len) {
		return len >= 0 && pos >= 0 && pos <= inBuffer.length - len;
	}
	
	/**
	 * Cached request carrying the order id; failures are only printed.
	 */
	public void sendSetOrderInQueue(OrderListItem oi) {
		try
		{
			int pos = prepareUniMsgHead(outBuffer, 0, Consts.UNI_EXTRA_SET_ORDER_IN_QUEUE, 4);
			Utils.IntToBytea(outBuffer, pos, oi.id);
			pos += 4;
			
	        writeBufferCache(outBuffer, pos, false, null);		
		} 		
		catch (Exception e) {
			e.printStackTrace();			
		}
	}
	
	/**
	 * Uncached 7-byte frame with 0 in the four bytes that prepareUniMsgHead uses for the body
	 * size.
	 */
	private void sendCrewStatesReq() {
		int pos = 0;
		outBuffer[pos++] = Consts.MSGID_UNI_MESSAGE;
		Utils.ShortToBytea(outBuffer, pos, Consts.UNI_EXTRA_CREW_STATES);        
        pos += 2;        
        Utils.IntToBytea(outBuffer, pos, 0); // 0 version
        pos += 4;        
        writeBuffer(outBuffer, pos);
    }
	/**
	 * Body: version, count, then for each state an id (4), system state (1), name length (4), name
	 * and canSet (1). A count of 0 is a version-only answer. States are parsed into a temporary
	 * list, so a truncated message leaves crewStates unchanged.
	 */
	private void recvCrewStates() {
		int pos = 0;
		int version = Utils.ByteaToInt(inBuffer, pos);
		pos += 4;
		int crewStatesCount = Utils.ByteaToInt(inBuffer, pos);
		pos += 4;
		if (crewStatesCount != 0) {
			List<CrewState> receivedStates = new ArrayList<CrewState>();
			for (int i = 0; i < crewStatesCount; ++i) 
			{					
				// The 9 bytes cover the id, the system state and the name length.
				if (!inRange(pos, 9)) {
					Logger.error("recvCrewStates: message is truncated");
					return;
				}
				CrewState cs = new CrewState();
				cs.id = Utils.ByteaToInt(inBuffer, pos);
				pos += 4;
				cs.systemState = inBuffer[pos];
				++pos;
				
	    		// считываем имя
				int csName_l = Utils.ByteaToInt(inBuffer, pos);
				pos += 4;		    		
				// The name and the canSet byte after it must both fit.
				if (!inRange(pos, csName_l) || !inRange(pos + csName_l, 1)) {
					Logger.error("recvCrewStates: invalid name length");
					return;
				}
				cs.name = Utils.Bytea1251ToString(inBuffer, pos, csName_l);
				pos += csName_l;		    		
				
				cs.canSet = (inBuffer[pos] != 0);
				++pos;				
				
				receivedStates.add(cs);
			}
			// Refilled in place because the handler passes this same list object to CrewStates.
			crewStates.clear();
			crewStates.addAll(receivedStates);
			
			Message m = Message.obtain(recvDataHandler);
			m.what = HANDLER_CREW_STATES;
			Bundle data = new Bundle();
			data.putInt("version", version);
			m.setData(data);                    
			recvDataHandler.sendMessage(m);
			
		} else {
			// Version-only answer: the handler compares the version and may request the full list.
			Message m = Message.obtain(recvDataHandler);
			m.what = HANDLER_CHECK_CREW_STATES;
			Bundle data = new Bundle();
			data.putInt("version", version);
			m.setData(data);                    
			recvDataHandler.sendMessage(m);
		}
	}
	/**
	 * Body: the 4-byte id of the crew's current state.
	 */
	private void recvCurCrewState() 
	{
		int pos = 0;
		
		int stateId = Utils.ByteaToInt(inBuffer, pos);
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_CUR_CREW_STATE;
		Bundle data = new Bundle();
		data.putInt("stateid", stateId);                    
		m.setData(data);                    
		recvDataHandler.sendMessage(m);
	}
	/**
	 * Body: the 4-byte id of the border crew state.
	 */
	private void recvExtraBorderCrewState() {
		int pos = 0;		
		int stateId = Utils.ByteaToInt(inBuffer, pos);
    	Message m = Message.obtain(recvDataHandler);
    	m.what = HANDLER_BORDER_CREW_STATE;
    	Bundle data = new Bundle();    	
    	data.putInt("stateid", stateId);
    	m.setData(data);                    
    	recvDataHandler.sendMessage(m);		    	
	}
	/**
	 * Cached 9-byte frame: the code, latitude, then longitude, which is the reverse of the
	 * parameter order.
	 */
	public void SendGPS(float lon, float lat) {
		int pos = 0;
		outBuffer[pos++] = Consts.MSGID_GPS_COORDS;		
		Utils.FloatToBytea(outBuffer, pos, lat);
		pos += 4;
		Utils.FloatToBytea(outBuffer, pos, lon);
		pos += 4;
		writeBufferCache(outBuffer, pos, false, null);
	}
	/**
	 * Body: order id, city id, name length and name, point count, then lat/lon float pairs. It is
	 * applied only when currentOrder is set and its id matches.
	 */
	private void recvOrderMarketCity() 
	{
		   int pos = 0;
		   int orderId = 0;
		   orderId = Utils.ByteaToInt(inBuffer, pos);
		   pos += 4;
		   
		   if ((currentOrder != null)
				   && ((currentOrder == null) || (orderId == currentOrder.id))) {
			   
			   		marketCity.id = Utils.ByteaToInt(inBuffer, pos);
			   		pos += 4;
			   
			   		int strLen = Utils.ByteaToInt(inBuffer, pos);
			   		pos += 4;
			   		if (!inRange(pos, strLen) || !inRange(pos + strLen, 4)) {
			   			Logger.error("recvOrderMarketCity: invalid name length");
			   			return;
			   		}
			   		marketCity.name = Utils.Bytea1251ToString(inBuffer, pos, strLen);
			   		pos += strLen;
			   
			   		int polySize = Utils.ByteaToInt(inBuffer, pos);
			   		pos += 4;
			   		// Each point takes 8 bytes, so the count is limited to the bytes left divided
			   		// by 8; 800 bytes left allow up to 100 points.
			   		if (polySize < 0 || polySize > (inBuffer.length - pos) / 8) {
			   			Logger.error("recvOrderMarketCity: invalid polygon size");
			   			return;
			   		}
			   		// The new points replace the previous polygon in the shared marketCity object.
			   		marketCity.points.clear();
			   		for (int i = 0; i < polySize; ++i) {
						Utils.MapPoint mp = new Utils.MapPoint();
						mp.lat = Utils.ByteaToFloat(inBuffer, pos);
						pos += 4;
						mp.lon = Utils.ByteaToFloat(inBuffer, pos);
						pos += 4;
						marketCity.points.add(mp);
					}
			   		
			   		Message m = Message.obtain(recvDataHandler);
			   		m.what = HANDLER_MARKET_CITY;
			   		recvDataHandler.sendMessage(m);
			
		   } else {
			   Logger.error("ERROR: wrong order (orderId = " + String.valueOf(orderId) + ")");
		   }
		   
	   }
	/**
	 * Fixed 13-byte body: three flag bytes, two 4-byte periods, then two more flags; each flag is
	 * true only for the value 1.
	 */
	private void recvFreeOrdersNotifyOptions() {
		   int pos = 0;
		   
		   boolean newUseFreeOrdersNotification = (inBuffer[pos++] == 1);
		   boolean newFreeCurOrdersNotify = (inBuffer[pos++] == 1);
		   boolean newFreePriorOrdersNotify = (inBuffer[pos++] == 1);
		   int newFreeCurOrdersNotifyPeriod = Utils.ByteaToInt(inBuffer, pos);
		   pos += 4;
		   int newFreePriorOrdersNotifyPeriod = Utils.ByteaToInt(inBuffer, pos);
		   pos += 4;
		   boolean newNotifyFreeCurOrdersIfOnOrder = (inBuffer[pos++] == 1);
		   boolean newNotifyFreePriorOrdersIfOnOrder = (inBuffer[pos++] == 1);
		   
		   // The options are copied, and the change posted, only when some value differs, so a
		   // repeated message causes no notification.
		   if ((notifyFreeOrdersOptions.useFreeOrdersNotification != newUseFreeOrdersNotification) ||
			   (notifyFreeOrdersOptions.freeCurOrdersNotify != newFreeCurOrdersNotify) ||
			   (notifyFreeOrdersOptions.freePriorOrdersNotify != newFreePriorOrdersNotify) ||
			   (notifyFreeOrdersOptions.freeCurOrdersNotifyPeriod != newFreeCurOrdersNotifyPeriod) ||
			   (notifyFreeOrdersOptions.freePriorOrdersNotifyPeriod != newFreePriorOrdersNotifyPeriod) ||
			   (notifyFreeOrdersOptions.notifyFreeCurOrdersIfOnOrder != newNotifyFreeCurOrdersIfOnOrder) ||
			   (notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder != newNotifyFreePriorOrdersIfOnOrder)) {
			   
			   
			   notifyFreeOrdersOptions.useFreeOrdersNotification = newUseFreeOrdersNotification;
			   notifyFreeOrdersOptions.freeCurOrdersNotify = newFreeCurOrdersNotify;
			   notifyFreeOrdersOptions.freePriorOrdersNotify = newFreePriorOrdersNotify;
			   notifyFreeOrdersOptions.freeCurOrdersNotifyPeriod = newFreeCurOrdersNotifyPeriod;
			   notifyFreeOrdersOptions.freePriorOrdersNotifyPeriod = newFreePriorOrdersNotifyPeriod;
			   notifyFreeOrdersOptions.notifyFreeCurOrdersIfOnOrder = newNotifyFreeCurOrdersIfOnOrder;
			   notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder = newNotifyFreePriorOrdersIfOnOrder;
			   
			   Message m = Message.obtain(recvDataHandler);
			   m.what = HANDLER_FREE_ORDERS_NOTIFY;
			   recvDataHandler.sendMessage(m);
		   }
	   }

	/**
	 * Properties arrive as a fixed sequence read straight from the stream: driver states (4), GPS
	 * period (1), tariff version (4), city range version (4), three access bytes, tariff id (4),
	 * then a dispatcher phone with a 1-byte length. After reading, it acknowledges, sends the
	 * cached frames and resends saved orders, in that order.
	 */
	private void recvProperties() throws IOException {
		readBuffer(inBuffer, 4);
		int drvStates = Utils.ByteaToInt(inBuffer, 0);
		switch (drvStates) {
		case 0:
			Core.getInstance().driverStates = DriverStates.None;
			break;
		case 1:
			Core.getInstance().driverStates = DriverStates.AtPlace;
			break;
		case 2:
			Core.getInstance().driverStates = DriverStates.InCar;
			break;
		case 3:
			Core.getInstance().driverStates = DriverStates.All;
			break;
		}
		// The GPS update period byte is stored as a signed byte.
		Core.getInstance().updateGPSTimeSec = (byte) readOneByte();
		readBuffer(inBuffer, 4);
		int tariffVersion = Utils.ByteaToInt(inBuffer, 0);
		// A tariff version that differs from TariffStorage's requests the full tariffs, uncached.
		if (tariffVersion != TariffStorage.getVersion()) {
			int c = prepareUniMsgHead(outBuffer, 0,
					Consts.UNI_EXTRA_TARIFF_EXEC_REQ, 0);
			writeBuffer(outBuffer, c);
		}
		readBuffer(inBuffer, 4);
		int cityRangeVersion = Utils.ByteaToInt(inBuffer, 0);

		// The city range version is checked again at the end of this method, where the request is
		// sent once more, cached.
		if (cityRangeVersion != CityRanges.getVersion()) {
			writeOneByte(Consts.MSGID_ORDER_CITYRANGE_REQ);
		}

		// In each of the three switches, a byte value outside the cases keeps the previous
		// setting.
		switch (readOneByte()) {
		case 0:
			Core.getInstance().amountModify = AmountModify.Always;
			break;
		case 1:
			Core.getInstance().amountModify = AmountModify.IfZero;
			break;
		case 2:
			Core.getInstance().amountModify = AmountModify.Never;
			break;
		}

		switch (readOneByte()) {
		case 0:
			Core.getInstance().destAddrAccess = DestAddrAccessEnum.Always;
			break;
		case 1:
			Core.getInstance().destAddrAccess = DestAddrAccessEnum.FreeOrdersParking;
			break;
		case 2:
			Core.getInstance().destAddrAccess = DestAddrAccessEnum.AfterAtPlace;
			break;
		case 3:
			Core.getInstance().destAddrAccess = DestAddrAccessEnum.AfterInCar;
			break;
		case 4:
			Core.getInstance().destAddrAccess = DestAddrAccessEnum.Never;
			break;
		case 5:
			Core.getInstance().destAddrAccess = DestAddrAccessEnum.AfterAccepted;
			break;
		}

		switch (readOneByte()) {
		case 0:
			Core.amountAccess = AmountAccessEnum.Always;
			break;
		case 1:
			Core.amountAccess = AmountAccessEnum.FreeOrdersParking;
			break;
		case 2:
			Core.amountAccess = AmountAccessEnum.AfterAtPlace;
			break;
		case 3:
			Core.amountAccess = AmountAccessEnum.AfterInCar;
			break;
		case 4:
			Core.amountAccess = AmountAccessEnum.Never;
			break;
		case 5:
			Core.amountAccess = AmountAccessEnum.AfterAccepted;
			break;
		}

		readBuffer(inBuffer, 4);
		int tariffId = Utils.ByteaToInt(inBuffer, 0);


		// The phone length is one unsigned byte, at most 255, which always fits the input buffer.
		int phonesize = readOneByte();
		readBuffer(inBuffer, phonesize);
		Core.setDispPhone(Utils.Bytea1251ToString(inBuffer, 0, phonesize));

		// Acknowledges the properties before any queued traffic.
		writeOneByte(Consts.MSGID_PROPERTIES);

    // Writes every frame still in the cache to the new session.
    if (mMessageBox != null) {
      sendCacheMessages();
    }

    // Saved terminated orders are resent once per MainAct request, and only while connected.
    if (MainAct.needToSendOrders &&
        getConnectionServerState() == SERVER_CONNECTED) {
      sendSavedOrders();
      MainAct.needToSendOrders = false;
    }

    // A successful properties message clears the last auth error code kept in Core.
    Core.resetLastAuthErrorCode();
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_PROPERTIES;
		Bundle b = new Bundle();
		b.putInt("tariffId", tariffId);
		m.setData(b);
		recvDataHandler.sendMessage(m);

		// Records that a session reached properties; resetTimer counts toward a device reset only
		// after this.
		if (!Core.getInstance().connectionConfirmed) {
			Core.getInstance().connectionConfirmed = true;
		}
		if (cityRangeVersion != CityRanges.getVersion()) {
			writeOneByteCache(Consts.MSGID_ORDER_CITYRANGE_REQ);
		}
	}

	/**
	 * Body: a 4-byte float balance, sent to the balance callback when one is registered; the
	 * callback stays registered.
	 */
	private void recvBalance() throws IOException {
		readBuffer(inBuffer, 4);
		float balance = Utils.ByteaToFloat(inBuffer, 0);
		if (balanceReqHandler != null) {
			Message m = Message.obtain(balanceReqHandler);
			Bundle b = new Bundle();
			b.putFloat("balance", balance);
			m.setData(b);
			balanceReqHandler.sendMessage(m);
		}
	}

	/**
	 * One byte; rush hour is on only for the value 1.
	 */
	private void recvRushHour() throws IOException {
		readBuffer(inBuffer, 1);
		boolean onrush = (inBuffer[0] == 1);
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_RUSH_HOUR;
		Bundle b = new Bundle();
		b.putBoolean("on", onrush);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}

	/**
	 * Cached one-byte request.
	 */
	public void sendBalanceReq() {
		writeOneByteCache(Consts.MSGID_GET_BALANCE);
	}

	/**
	 * The traffic counters have empty bodies.
	 */
	private void incInTraffic(int value) {
	}

	private void incOutTraffic(int value) {
	}

	/**
	 * Body: the 4-byte id of the parking the driver is registered on.
	 */
	private void recvParkingRegister() throws IOException {
		readBuffer(inBuffer, 4);
		int parking = Utils.ByteaToInt(inBuffer, 0);
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_PARKING_REGISTER;
		Bundle b = new Bundle();
		b.putInt("parking", parking);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}

	/**
	 * Body: a 2-byte position, acknowledged before it is posted.
	 */
	private void recvParkPosition() throws IOException {
		readBuffer(inBuffer, 2);
		int position = Utils.ByteaToShort(inBuffer, 0);
		writeOneByte(Consts.MSGID_PARK_POSITION);
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_PARK_POSITION;
		Bundle b = new Bundle();
		b.putInt("position", position);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}

	/**
	 * Body: 2-byte count, 2-byte size of the name block, count 4-byte ids, then the names
	 * separated by the string delimiter, in id order.
	 */
	private void recvParksList() throws IOException {
		readBuffer(inBuffer, 2);
		int count = Utils.ByteaToShort(inBuffer, 0);
		readBuffer(inBuffer, 2);
		int parkNamesSize = Utils.ByteaToShort(inBuffer, 0);
		// A negative size ends the session.
		if (count < 0 || parkNamesSize < 0) {
			throw new IOException("Invalid parks list size");
		}
		// count comes from a short, so the id block is at most 32767 × 4 = 131068 bytes and cannot
		// overflow.
		int parkIdsSize = count * 4;
		adjustInBuffer(parkIdsSize);
		readBuffer(inBuffer, parkIdsSize);
		List<ParkingItem> newParkingList = new ArrayList<ParkingItem>();
		for (int i = 0; i < count; i++) {
			ParkingItem item = new ParkingItem();
			item.id = Utils.ByteaToInt(inBuffer, i * 4);
			item.carsCount = 0;
			item.orders = new ParkingOrder[0];
			// Cars count and orders of a parking with the same id are carried over, so a new list
			// keeps the latest park states.
			for (int j = 0; j < parkingList.size(); j++) {
				if (parkingList.get(j).id == item.id) {
					item.carsCount = parkingList.get(j).carsCount;
					item.orders = parkingList.get(j).orders;
				}
			}
			newParkingList.add(item);
		}
		adjustInBuffer(parkNamesSize);
		readBuffer(inBuffer, parkNamesSize);
		String parkingNames = Utils.Bytea1251ToString(inBuffer, 0,
				parkNamesSize);
		// names are separated by '\004'
		for (int i = 0, l = 0; i < newParkingList.size(); i++) {
			// Scans to the next delimiter, and l then steps past it; a block "A", delimiter, "B"
			// gives the names "A" and "B".
			int prevl = l;
			for (; l < parkingNames.length()
					&& parkingNames.charAt(l) != Consts.STRING_DELIMITER; l++)
				;
			String str = parkingNames.substring(prevl, l);
			ParkingItem item = newParkingList.get(i);
			item.name = str;
			newParkingList.set(i, item);
			l++;
		}
		// The list is replaced whole; the handler hands this new list to Core.
		parkingList = newParkingList;
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_PARKING_LIST;
		recvDataHandler.sendMessage(m);
	}

	/**
	 * Counts the ids in newOrders that are absent from oldOrders. For an id in both with canGet
	 * set on both, the old receiveTime is kept, so the order keeps its first-seen time. Example:
	 * old ids {5, 7} and new ids {7, 9} return 1.
	 */
	private int findNewOrdersCount(ParkingOrder[] oldOrders, ParkingOrder[] newOrders) {
		int newOrdersCount = 0;
		for (int i = 0; i < newOrders.length; i++) {
			boolean newOrder = true;
			for (int j = 0; j < oldOrders.length; j++) {
				if (newOrders[i].id == oldOrders[j].id) {
					if (oldOrders[j].canGet && newOrders[i].canGet) {
						long oldReceiveTime = oldOrders[j].receiveTime;
						newOrders[i].receiveTime = oldReceiveTime;
					}
					newOrder = false;
					break;
				}
			}
			if (newOrder) {
				newOrdersCount++;
			}
		}		
		return newOrdersCount;
	}
	
	/**
	 * Body: count, then per parking an id (4), cars count (4) and orders count (4), and per order
	 * an id (4) and canGet (1). Orders of ids -2 and -1 go to the pseudo-parkings, others to the
	 * matching parkingList entry; unknown ids are parsed and skipped.
	 */
	private void recvParksStates() throws IOException {
		int newOrdersCount = 0;
		String priorOrdersNotification = "",
					 ordersWOParkNotification = "",
					 parkOrdersNotification = "";
		// Cleared first, so a pass without new orders leaves no old text.
		notifyFreeOrdersOptions.newOrdersNotification = "";
		boolean needNotify = false;
		int offset = 0;
		int count = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		for (int i = 0; i < count; i++) {
			// 12 bytes are needed for the three numbers of a parking.
			if (offset > inBuffer.length - 12) {
				throw new IOException("Invalid parks states data");
			}
			int parkId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int carsCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int ordersCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			// Each order needs 5 bytes, so the count is limited to the bytes left divided by 5.
			if (ordersCount < 0 || ordersCount > (inBuffer.length - offset) / 5) {
				throw new IOException("Invalid parks states data");
			}
			newOrdersCount = 0;
			ParkingOrder[] orders = new ParkingOrder[ordersCount];
			for (int j = 0; j < ordersCount; j++) {
				ParkingOrder order = new ParkingOrder();
				order.id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				// An order that can be taken gets the current time as its receive time;
				// findNewOrdersCount may replace it with the earlier one.
				order.canGet = (inBuffer[offset++] == 1);
				if (order.canGet)
					order.receiveTime = System.currentTimeMillis();
				else
					order.receiveTime = 0;
				orders[j] = order;
			}
			// Prior orders notify only when the general and the prior switch are both on, and
			// either notifying during an order is allowed or no order is held and no border order
			// runs.
			if (parkId == -2) {	// prior orders
				newOrdersCount = findNewOrdersCount(
						freePriorOrdersParking.orders, orders);
				if (newOrdersCount > 0 &&
						notifyFreeOrdersOptions.useFreeOrdersNotification &&
						notifyFreeOrdersOptions.freePriorOrdersNotify &&
						(notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder ||
							(Orders.getCurrentOrderState() != Core.OrderState.Border && 
								Orders.getCurrentOrder() == null))) {
					needNotify = true;
					priorOrdersNotification = "Предварительные: " + newOrdersCount + "\r\n"; 
				}
				freePriorOrdersParking.orders = orders;
			} else
			if (parkId == -1) {
				newOrdersCount = findNewOrdersCount(
						ordersWOParkParking.orders, orders);
				if (newOrdersCount > 0 &&
								notifyFreeOrdersOptions.useFreeOrdersNotification &&
								notifyFreeOrdersOptions.freeCurOrdersNotify &&
									(notifyFreeOrdersOptions.notifyFreeCurOrdersIfOnOrder ||
											(Orders.getCurrentOrderState() != Core.OrderState.Border && 
												Orders.getCurrentOrder() == null))) {
					needNotify = true;
					ordersWOParkNotification = "Без стоянок: " + newOrdersCount + "\r\n"; 					
				}				
				ordersWOParkParking.orders = orders;
			} else {
				// For real parkings only the general switch and the current-orders on-order rule
				// apply; lines for several parkings are joined.
				for (int j = 0; j < parkingList.size(); j++) {
					if (parkingList.get(j).id == parkId) {
						newOrdersCount = findNewOrdersCount(
								parkingList.get(j).orders, orders);
						if (newOrdersCount > 0 &&
								notifyFreeOrdersOptions.useFreeOrdersNotification &&
								(notifyFreeOrdersOptions.notifyFreeCurOrdersIfOnOrder ||
										(Orders.getCurrentOrderState() != Core.OrderState.Border && 
											Orders.getCurrentOrder() == null))) {
							needNotify = true;
							parkOrdersNotification += parkingList.get(j).name + ": " + newOrdersCount + "\r\n";
						}
						ParkingItem p = parkingList.get(j);
						p.carsCount = carsCount;
						p.orders = orders;
						parkingList.set(j, p);
						break;
					}
				}
			}
		}
		// The text is the new_order string followed by the prior, no-parking and parking lines, in
		// that order.
		if (needNotify) {
			notifyFreeOrdersOptions.newOrdersNotification =								 
								Core.getMainContext().getString(R.string.new_order);
			notifyFreeOrdersOptions.newOrdersNotification += priorOrdersNotification;
			notifyFreeOrdersOptions.newOrdersNotification += ordersWOParkNotification;
			notifyFreeOrdersOptions.newOrdersNotification += parkOrdersNotification;

			Message m = Message.obtain(recvDataHandler);
			m.what = HANDLER_SHOW_NEW_ORDER;
			recvDataHandler.sendMessage(m);
		}

		// Posted whether or not anything new arrived, so the parking list redraws.
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_PARK_STATES;
		recvDataHandler.sendMessage(m);
	}

	/**
	 * The position becomes -1 until the park-position message arrives; the request is cached.
	 */
	public void sendParkingRegister(int parkingID) {
		int offset = 0;
		byte[] outBuffer = this.outBuffer;
		outBuffer[offset++] = Consts.MSGID_PARK_REG;
		Utils.IntToBytea(outBuffer, offset, parkingID);
		offset += 4;
		Core.getInstance().myParkingPosition = -1;
		writeBufferCache(outBuffer, offset, false, null);
	}

	/**
	 * Remembers the parking id, so the crew list is posted with it.
	 */
	public void sendParkInfoReq(int parkingID) {
		int offset = 0;
		byte[] outBuffer = this.outBuffer;
		outBuffer[offset++] = Consts.MSGID_PARK_CARS;
		Utils.IntToBytea(outBuffer, offset, parkingID);
		offset += 4;
		lastCrewsParkId = parkingID;
		writeBufferCache(outBuffer, offset, false, null);
	}

	/**
	 * Uncached; returns false only when no stream exists yet.
	 */
	public boolean sendParkingOrdersReq(int parkingID) {
		int offset = 0;
		byte[] outBuffer = this.outBuffer;
		outBuffer[offset++] = Consts.MSGID_PARK_ORDERS;
		Utils.IntToBytea(outBuffer, offset, parkingID);
		offset += 4;
		lastParkingReq = parkingID;
		return writeBuffer(outBuffer, offset);
	}

	/**
	 * Body head: 2-byte count and 4-byte text size, then the ids and the text. With a count of 0
	 * the list is posted at once; otherwise order extra info list 4 posts it after the extra-info
	 * lists have filled in the orders.
	 */
	private void recvParkingOrders() throws IOException {
		meetOrderExtraInfoFor = MeetOrderExtraInfoFor.PARKING_ORDERS;
		parkingOrders.clear();
		readBuffer(inBuffer, 6);
		int count = Utils.ByteaToShort(inBuffer, 0);
		int strsize = Utils.ByteaToInt(inBuffer, 2);
		// Keeps count × 4 + strsize within the int range.
		if (count < 0 || strsize < 0 || strsize > Integer.MAX_VALUE - count * 4) {
			throw new IOException("Invalid parking orders size");
		}
		int fullInfoSize = count * 4 + strsize;
		adjustInBuffer(fullInfoSize);
		readBuffer(inBuffer, fullInfoSize);
		int offset = 0;
		for (int i = 0; i < count; i++) {
			OrderListItem oi = new OrderListItem();
			oi.id = Utils.ByteaToInt(inBuffer, i * 4);
			parkingOrders.add(oi);
			offset += 4;
		}
		// One text per order, separated by the string delimiter and in the same order as the ids.
		String parkOrders = Utils.Bytea1251ToString(inBuffer, offset, strsize);
		for (int i = 0, l = 0; i < count; i++) {
			String oneOrder = "";
			for (; l < parkOrders.length() && parkOrders.charAt(l) != Consts.STRING_DELIMITER; l++) {
				oneOrder = oneOrder + parkOrders.charAt(l);
			}
			// Steps past the delimiter; the last text may end without one.
			l++;
			OrderListItem oi = parkingOrders.get(i);
			parseOrder(oneOrder, oi);
			parkingOrders.set(i, oi);
		}
		if (count == 0) {
			Message m = Message.obtain(recvDataHandler);
			m.what = HANDLER_PARKING_ORDERS;
			recvDataHandler.sendMessage(m);
		}
	}

	/**
	 * Reads a text in which control characters below 32 start fields, and each other character is
	 * appended to the current field. A CR becomes a newline and the character after it is skipped,
	 * so CR LF yields one newline; other control characters are dropped. The type field keeps only
	 * its last character, and without one the order counts as out of country.
	 */
	private void parseOrder(String oneOrder, OrderListItem oi) {
		int l = 0;
		int state = 0;
		String source = "";
		String clientName = "";
		String dest = "";
		String pretime = "";
		String chqName = "";
		String tariff = "";
		String comment = "";
		String amount = "";
		char type = Consts.ORDER_TYPE_OUTCOUNTRY;
		String clientPhone = "";
		// control characters switch the field being read
		while (l < oneOrder.length()) {
			char ch = oneOrder.charAt(l);
			if (ch < 32) {
				switch (ch) {
				case Consts.ORDER_DELIM_SOURCE:
					state = 1;
					l++;
					continue;
				case Consts.ORDER_DELIM_NAME:
					state = 2;
					l++;
					continue;
				case Consts.ORDER_DELIM_DEST:
					state = 3;
					l++;
					continue;
				case Consts.ORDER_DELIM_PRETIME:
					state = 4;
					l++;
					continue;
				case Consts.ORDER_DELIM_COUNAME:
					state = 5;
					l++;
					continue;
				case Consts.ORDER_DELIM_COUTARIFF:
					state = 6;
					l++;
					continue;
				case Consts.ORDER_DELIM_COMMENT:
					state = 7;
					l++;
					continue;
				case Consts.ORDER_DELIM_AMOUNT:
					state = 8;
					l++;
					continue;
				case Consts.ORDER_DELIM_TYPE:
					state = 9;
					l++;
					continue;
				case Consts.ORDER_DELIM_CLIENT_PHONE:
					state = 10;
					l++;
					continue;
				case 13:
					ch = '\n';
					l++;
					break;
				default:
					l++;
					continue;
				}
			}
			switch (state) {
			case 1:
				source = source + ch;
				break;
			case 2:
				clientName = clientName + ch;
				break;
			case 3:
				dest = dest + ch;
				break;
			case 4:
				pretime = pretime + ch;
				break;
			case 5:
				chqName = chqName + ch;
				break;
			case 6:
				tariff = tariff + ch;
				break;
			case 7:
				comment = comment + ch;
				break;
			case 8:
				amount = amount + ch;
				break;
			case 9:
				type = ch;
				break;
			case 10:
				clientPhone = clientPhone + ch;
				break;
			}
			l++;
		}
		// Both sourceAddress and name receive the source text.
		oi.sourceAddress = source;
		oi.name = source;
		oi.destAddress = dest;
		oi.preTime = pretime;
		oi.preTimeMsec = 0;
		// The pre-time is parsed with the pattern dd.MM.yy HH:mm in the default time zone; a
		// missing or unparseable value leaves preTimeMsec at 0.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
		try {
			Date date = dateFormat.parse(pretime);
			oi.preTimeMsec = date.getTime();
		} catch (Exception e) {
		}
		oi.counterName = chqName;
		oi.counterTariff = tariff;
		// The stops marker is 13 characters long. When present, the comments keep the text up to
		// one character before it, and the stops take the text after it without its last two
		// characters.
		int ind = comment.indexOf("\n\nОстановки: ");
		if (ind != -1) {
			oi.comments = "";
			if (ind > 0) {
				oi.comments = comment.substring(0, ind - 1);
			}
			oi.stops = "";
			if ((ind + 13) < (comment.length() - 1)) {
				oi.stops = comment.substring(ind + 13, comment.length() - 2);
			}
		} else {
			oi.comments = comment;
			oi.stops = "";
		}
		oi.client = clientName;
		oi.clientPhone = clientPhone;
		// Decimal commas become points, so "12,5" parses as 12.5; an empty or invalid amount gives
		// 0.
		amount = amount.replace(",", ".");
		try {
			if (!amount.equals("")) {
				oi.amount = Float.parseFloat(amount);
			} else {
				oi.amount = 0;
			}
		} catch (Exception e) {
			oi.amount = 0;
		}

		// Country and hourly are exclusive: one type character sets at most one of them.
		oi.isCountry = false;
		oi.isHourly = false;
		if (type == Consts.ORDER_TYPE_OUTCOUNTRY) {
			oi.isCountry = true;
			oi.isHourly = false;
		} else {
			if (type == Consts.ORDER_TYPE_HOURBY) {
				oi.isHourly = true;
				oi.isCountry = false;
			} else {
				oi.isCountry = false;
				oi.isHourly = false;
			}
		}
	}

	/**
	 * Body: a 2-byte size, then crew entries separated by the delimiter. An entry ending in the
	 * online mark has the mark stripped and is flagged true, and the id is the entry's index.
	 */
	private void recvParkCars() throws IOException {
		parkingCrews.clear();
		readBuffer(inBuffer, 2);
		int strsize = Utils.ByteaToShort(inBuffer, 0);
		if (strsize < 0) {
			throw new IOException("Invalid park cars size");
		}
		adjustInBuffer(strsize);
		readBuffer(inBuffer, strsize);
		String parkCarsStr = Utils.Bytea1251ToString(inBuffer, 0, strsize);
		for (int id = 0, l = 0; l < parkCarsStr.length(); id++) {
			int prevl = l;
			for (; l < parkCarsStr.length() && parkCarsStr.charAt(l) != Consts.STRING_DELIMITER; l++)
				;
			// For an entry "A", online mark, delimiter, "B", the result is (0, "A", true) and (1,
			// "B", false).
			CarListItem ci;
			// a trailing '\001' marks the crew
			if (l > prevl && parkCarsStr.charAt(l - 1) == Consts.STRING_DRIVER_ONLINE) {
				ci = new CarListItem(id, parkCarsStr.substring(prevl, l - 1),
						true);
			} else {
				ci = new CarListItem(id, parkCarsStr.substring(prevl, l), false);
			}
			parkingCrews.add(ci);
			l++;
		}

		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_PARKING_CREWS;
		recvDataHandler.sendMessage(m);
	}

	/**
	 * Cached 11-byte frame; the head is written by hand with a body size of 4.
	 */
	public void sendSetCrewState(int stateId) {
		int offset = 0;
		outBuffer[offset++] = Consts.MSGID_UNI_MESSAGE;
		Utils.ShortToBytea(outBuffer, offset, Consts.UNI_EXTRA_CUR_CREW_STATE);
		offset += 2;
		Utils.IntToBytea(outBuffer, offset, 4);
		offset += 4;
		Utils.IntToBytea(outBuffer, offset, stateId);
		offset += 4;
		writeBufferCache(outBuffer, offset, false, null);
	}

	/**
	 * Cached frame: the code, the order id and a minutes byte. The item becomes currentOrder, so
	 * incoming and extra-info messages for that id update it.
	 */
	public void sendGetOrder( OrderListItem oli, byte MinTime )
	{
		int pos = 0;

		outBuffer[pos] = Consts.MSGID_GET_ORDER;
		pos++;

		Utils.IntToBytea(outBuffer, pos, oli.id);
		pos += 4;
		outBuffer[pos] = MinTime;
		pos++;
		writeBufferCache(outBuffer, pos, false, null);

		currentOrder = oli;
		Orders.setLastConfirmOrder(oli.id, MinTime);
	}

	/**
	 * Cached request; the next another-driver message is then consumed without notice.
	 */
	public void sendGetPreOrder( int id )
	{
		int pos = 0;
		outBuffer[pos] = Consts.MSGID_GET_PREORDER;
		pos++;
		Utils.IntToBytea(outBuffer, pos, id);
		pos += 4;
		writeBufferCache(outBuffer, pos, false, null);

		ignoreNextOrderAnotherDriverMsg = true;
	}

	/**
	 * Cached frame with the delay byte before the order id, the reverse of sendGetOrder.
	 */
	public void sendConfirmIncomingOrder(OrderListItem oli, byte delay) {
		int pos = 0;
		outBuffer[pos] = Consts.MSGID_ORDER_DRIVER_CONFIRMED;
		++pos;
		outBuffer[pos] = delay;
		++pos;
		Utils.IntToBytea(outBuffer, pos, oli.id);
		pos += 4;
		writeBufferCache(outBuffer, pos, false, null);

		currentOrder = oli;
		Orders.setLastConfirmOrder(oli.id, delay);
	}

	/**
	 * Head: order id (4), text size (4), state (1) and show delay (1), then the order text. While
	 * a border order runs, the order is refused with a driver-busy frame.
	 */
	private void recvIncomingOrder() throws IOException {
		meetOrderExtraInfoFor = MeetOrderExtraInfoFor.INCOMING_ORDER;
		readBuffer (inBuffer, 10);
		int pos = 0;
		int OrderID = Utils.ByteaToInt(inBuffer, pos);pos+=4;
		int strsize = Utils.ByteaToInt(inBuffer, pos);pos += 4;
		curOrderState = inBuffer[pos];pos ++;
		// Masked to 0 to 255, so a delay byte above 127 is not negative.
		curOrderShowDelay = inBuffer[pos] & 0xFF;pos ++;

		if (strsize < 0) {
			throw new IOException("Invalid order size: " + strsize);
		}
		adjustInBuffer(strsize);

		readBuffer (inBuffer, strsize);
		String order = Utils.Bytea1251ToString(inBuffer, 0, strsize);
		if (Orders.getCurrentOrderState() == Core.OrderState.Border)
		{ // refuse order
			pos = 0;
			outBuffer[pos] = Consts.MSGID_UNI_MESSAGE; pos++;
			Utils.ShortToBytea(outBuffer,pos, Consts.UNI_EXTRA_DRIVER_BUSY); pos+=2;
			Utils.IntToBytea(outBuffer,pos, 0);pos+=4;
			writeBufferCache(outBuffer, pos, false, null);
		}
		else
		{
			if( mOrderStorage == null ) {
				mOrderStorage = new OrderStorage(Core.getMainContext());
			}
			// An order held in currentOrder is refreshed, an order found only in storage is
			// ignored, and any other becomes the new currentOrder and is acknowledged. Its state
			// is posted later by order extra info list 4.
			if( ( currentOrder != null && currentOrder.id == OrderID) || mOrderStorage.orderExists(OrderID) ) {
				// an order kept in storage but not held now is finished already: nothing to refresh
				if (currentOrder == null || currentOrder.id != OrderID)
					return;
				// Old field values are kept to detect whether the refresh changed anything shown.
				String oldSourceAddress, oldDestAddress, oldPreTime,oldCounterName,oldCounterTariff,oldComments,oldClient;
				oldSourceAddress = currentOrder.sourceAddress;
				oldDestAddress = currentOrder.destAddress;
				oldPreTime = currentOrder.preTime;
				oldCounterName = currentOrder.counterName;
				oldCounterTariff = currentOrder.counterTariff;
				oldComments = currentOrder.comments;
				oldClient = currentOrder.client;
				String oldClientPhone = currentOrder.clientPhone;
				// just refresh order and send message
				parseOrder(order, currentOrder);
				// Any changed field posts the order-changed code.
				if(	(oldSourceAddress != currentOrder.sourceAddress) ||
					(oldDestAddress != currentOrder.destAddress) ||
					(oldPreTime != currentOrder.preTime) ||
					(oldCounterName != currentOrder.counterName) ||
					(oldCounterTariff != currentOrder.counterTariff) ||
					(oldComments != currentOrder.comments) ||
					(oldClient != currentOrder.client) ||
					(oldClientPhone != currentOrder.clientPhone))
				{
					sendDataHandler(HANDLER_CUR_ORDER_WAS_CHANGED, null);
				}
			}
			else {
				// A new order object, so the previous currentOrder held elsewhere is not altered.
				currentOrder = new OrderListItem();
				currentOrder.id = OrderID;
				parseOrder(order, currentOrder);
				// Uncached acknowledgement of the incoming order.
				writeOneByte(Consts.MSGID_ORDER_INCOMING);
			}
		}
	}

	/**
	 * Body: order id, point count, then 8 bytes per point. The points are always read to keep the
	 * stream aligned, but kept only for the order that Orders holds.
	 */
	private void recvOrderRoute() throws IOException {
		route.clear();

		readBuffer(inBuffer, 8);
		int pos = 0;
		int OrderID = Utils.ByteaToInt(inBuffer, pos);pos += 4;
		int pointsCount = Utils.ByteaToInt(inBuffer, pos);

		// Keeps count × 8 within the int range.
		if (pointsCount < 0 || pointsCount > Integer.MAX_VALUE / (4*2)) {
			throw new IOException("Invalid route points count: " + pointsCount);
		}
		adjustInBuffer(pointsCount*4*2);

		readBuffer(inBuffer, pointsCount*4*2);

		// An empty route posts nothing, leaving the cleared list in place.
		if (Orders.getCurrentOrder() != null && Orders.getCurrentOrder().id == OrderID && pointsCount != 0) {
			synchronized (route) {
				pos = 0;
				for (int i = 0; i < pointsCount; i++) {
					GeoPoint p = new GeoPoint();
					p.lat = Utils.ByteaToFloat(inBuffer, pos);
					pos += 4;
					p.lon = Utils.ByteaToFloat(inBuffer, pos);
					pos += 4;
					route.add(p);
				}
			}
			sendDataHandler(HANDLER_ROUTE, null);
		}
	}

	public void sendAtPlace() {
		writeOneByteCache(Consts.MSGID_ATPLACE);
	}

	/**
	 * The 4-byte payload is consumed unused, and the cancel is acknowledged even when the notice
	 * is suppressed.
	 */
	private void recvOrderCancelDisp() throws IOException {
		readBuffer(inBuffer, 4);
		writeOneByte(Consts.MSGID_ORDER_CANCEL_DIS);
		if (!ignoreNextOrderCancelDispMsg) {
			Message m = Message.obtain(recvDataHandler);
			m.what = HANDLER_CANCEL_ORDER_DISP;
			recvDataHandler.sendMessage(m);
		} else {
			ignoreNextOrderCancelDispMsg = false;
		}
	}

	/**
	 * Cached frame with the order id.
	 */
	public void sendCancelOrder(int id) {
		int pos = 0;
		outBuffer[pos] = Consts.MSGID_ORDER_CANCEL_DRV;pos++;
		Utils.IntToBytea(outBuffer, pos, id); pos += 4;
		writeBufferCache(outBuffer, pos,false,null);
	}

	/**
	 * Posted as a code with no payload.
	 */
	public void recvNoOrderAfterAuth()
	{
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_NO_ORDER_AFTER_AUTH;
		recvDataHandler.sendMessage(m);
	}

	/**
	 * Posted as a code with no payload.
	 */
	private void recvOrderCancelDriver()
	{
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_ORDER_CANCEL_DRV;
		recvDataHandler.sendMessage(m);
	}

	// notifies the handler set by setOrderGetedHandler once, then clears it
	private void recvGetOrder() {
		if (orderGetedHandler != null) {
			orderGetedHandler.sendEmptyMessage(0);
			orderGetedHandler = null;
		}
	}

	/**
	 * Cleared by recvGetOrder and by the another-driver and on-break codes, whichever comes first.
	 */
	public void setOrderGetedHandler(Handler h) {
		orderGetedHandler = h;
	}

	private void recvOrderConfirmed()
	{
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_ORDER_DRIVER_CONFIRMED;
		recvDataHandler.sendMessage(m);
	}
	/**
	 * Requires Orders to hold an order; the callback is stored after the cached byte is queued.
	 */
	public void sendClientAbsent(Handler h) {
		writeOneByteCache(Consts.MSGID_CLIENT_ABSENT);
		Orders.getCurrentOrder().clientAbsent = true;
		clientAbsentHandler = h;
	}

	public void sendInside() {
		writeOneByteCache(Consts.MSGID_INSIDE);
	}

	/**
	 * Consumes the 4-byte payload, posts the acceptance, then acknowledges.
	 */
	private void recvOrderAccepted() throws IOException {
		readBuffer(inBuffer, 4);
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_ORDER_ACCEPTED;
		recvDataHandler.sendMessage(m);
		writeOneByte(Consts.MSGID_ORDER_ACCEPTED);
	}

	/**
	 * Cached 8-byte frame; the state byte is 1 only for Started.
	 */
	public void sendTaximeterState(TaximeterData.TaximeterState s) {
		int pos = 0;
		pos += prepareUniMsgHead(outBuffer, pos,
				Consts.UNI_EXTRA_TAXIMETER_STATE, 1);

		if (s == TaximeterData.TaximeterState.Started) {
			outBuffer[pos] = 1;
			pos++;
		} else {
			outBuffer[pos] = 0;
			pos++;
		}
		writeBufferCache(outBuffer, pos, false, null);
	}

	/**
	 * Builds three frames in one buffer and caches them as one message: the result (code, amount,
	 * success, id; 10 bytes), the bill extra text (7-byte head, id, length, text) and the trip
	 * bill (7-byte head, 48-byte body). For a bill text of n characters the total is 80 + n bytes.
	 */
	public void sendTerminateOrder(OrderBox ob) {
		int pos = 0;

		// order result
		outBuffer[pos] = Consts.MSGID_ORDER_TERMINATE; pos++;
		Utils.FloatToBytea(outBuffer, pos, ob.getOrderAmount()); pos += 4;
		outBuffer[pos] = (byte) ( ob.getOrderSuccess() ? 1 : 0); pos++;
		Utils.IntToBytea(outBuffer, pos, ob.getOrderId()); pos += 4;

		// bill extra text
		pos = pos + prepareUniMsgHead(outBuffer, pos, Consts.UNI_EXTRA_TAXIMETER_BILL_INFO, 8 + ob.getOrderBillExtra().length());
		Utils.IntToBytea(outBuffer, pos, ob.getOrderId()); pos += 4;
		Utils.IntToBytea(outBuffer, pos, ob.getOrderBillExtra().length()); pos += 4;
		// The buffer grows before the text is copied, and the bytes already written are kept.
		// Windows-1251 uses one byte per character, so length() equals the byte count.
		adjustOutBuffer(pos + ob.getOrderBillExtra().length() + 100);
		Utils.StringTo1251Bytea(outBuffer, pos, ob.getOrderBillExtra());
		pos += ob.getOrderBillExtra().length();

		// trip info
		pos = pos + prepareUniMsgHead(outBuffer, pos, Consts.UNI_EXTRA_ORDER_BILL, 48);
		Utils.IntToBytea(outBuffer, pos, ob.getOrderId()); pos += 4;
		Utils.FloatToBytea(outBuffer, pos, (float)ob.getOrderTripDistance()); pos += 4;

		// 48-byte body: id (4), distance (4), 20 zero bytes, trip time (4), 16 zero bytes.
		for (int i = 0; i < 20; ++i) {
			outBuffer[pos] = 0;
			pos++;
		}

		Utils.IntToBytea(outBuffer, pos, (int)ob.getOrderTripTime()); pos += 4;

		for (int i = 0; i < 16; ++i) {
			outBuffer[pos] = 0;
			pos++;
		}

		// With save true, the order stays in OrderStorage until the server acknowledges this
		// message id.
		writeBufferCache(outBuffer, pos, true, ob);
	}

	/**
	 * Cached 10-byte frame: the code, 0 for start, the tariff id and a zero amount.
	 */
	public void sendStartBorderOrder( int tariff ) {
		lastBorderTermReq = false;
		int pos = 0;
		outBuffer[pos] = Consts.MSGID_BORDER_ORDER;
		pos++;
		outBuffer[pos] = 0;
		pos++;
		Utils.IntToBytea(outBuffer, pos, tariff);
		pos += 4;
		Utils.FloatToBytea(outBuffer, pos, 0);
		pos += 4;
		writeBufferCache(outBuffer, pos,false,null);
	}

	/**
	 * Caches one message of four frames: the border result (8 bytes), a border frame with 1 for
	 * termination plus tariff and amount (10 bytes), then the bill text and trip bill with order
	 * id -1.
	 */
	public void sendTerminateBorder(OrderBox ob) {
		lastBorderTermReq = true;

		int pos = 0;
		pos += prepareUniMsgHead(outBuffer, pos, Consts.UNI_EXTRA_SET_BORDER_RESULT, 1);
		outBuffer[pos] = (byte)(ob.getOrderSuccess() ? 1 : 0); pos += 1;
		outBuffer[pos] = Consts.MSGID_BORDER_ORDER; pos += 1;
		outBuffer[pos] = 1; pos += 1;
		Utils.IntToBytea(outBuffer, pos, ob.getBorderTariff()); pos += 4;
		Utils.FloatToBytea(outBuffer, pos, ob.getOrderAmount()); pos += 4;

		pos = pos + prepareUniMsgHead(outBuffer, pos, Consts.UNI_EXTRA_TAXIMETER_BILL_INFO, 8 + ob.getOrderBillExtra().length());
		Utils.IntToBytea(outBuffer, pos, -1); pos += 4;
		Utils.IntToBytea(outBuffer, pos, ob.getOrderBillExtra().length()); pos += 4;
		adjustOutBuffer(pos + ob.getOrderBillExtra().length() + 100);
		Utils.StringTo1251Bytea(outBuffer, pos, ob.getOrderBillExtra());
		pos += ob.getOrderBillExtra().length();

		// trip info
		pos = pos + prepareUniMsgHead(outBuffer, pos, Consts.UNI_EXTRA_ORDER_BILL, 48);
		Utils.IntToBytea(outBuffer, pos, -1); pos += 4;
		Utils.FloatToBytea(outBuffer, pos, (float)ob.getOrderTripDistance()); pos += 4;

		for (int i = 0; i < 20; ++i) {
			outBuffer[pos] = 0;
			pos++;
		}

		Utils.IntToBytea(outBuffer, pos, (int)ob.getOrderTripTime()); pos += 4;

		for (int i = 0; i < 16; ++i) {
			outBuffer[pos] = 0;
			pos++;
		}
		writeBufferCache(outBuffer, pos, true, ob);
	}
	
	// writes the 7-byte head of a universal message and returns its size
	private int prepareUniMsgHead(byte [] msgHead, int pos, short msgType, int msgSize) 
	{
		// Writes the code, type and size, and returns the head length 7 rather than a position, so
		// callers add it to their own offset. The size goes into outBuffer, which every caller
		// passes as msgHead.
		msgHead[pos] = Consts.MSGID_UNI_MESSAGE; pos++;
		Utils.ShortToBytea(msgHead, pos, msgType); pos += 2;
		Utils.IntToBytea(outBuffer, pos, msgSize); pos += 4;
		return 7;
	}

	/**
	 * Byte 0 maps 0 to 6 onto phone access levels; other values keep the previous one.
	 */
	private void recvExtraPhoneAccess()
	{
		switch(inBuffer[0]) {
			case 0:
				Core.phoneAccess = PhoneAccessEnum.Always;
				break;
			case 1:
				Core.phoneAccess = PhoneAccessEnum.FreeOrdersParking;
				break;
			case 2:
				Core.phoneAccess = PhoneAccessEnum.AfterAtPlace;
				break;
			case 3:
				Core.phoneAccess = PhoneAccessEnum.AfterInCar;
				break;
			case 4:
				Core.phoneAccess = PhoneAccessEnum.Never;
				break;
			case 5:
				Core.phoneAccess = PhoneAccessEnum.AfterAccepted;
				break;
			case 6:
				Core.phoneAccess = PhoneAccessEnum.AfterClientAbsent;
				break;
		}
	}

	/**
	 * Body: a 2-byte length and the text. The text is posted, then delivery is acknowledged,
	 * uncached.
	 */
	private void recvMessage() throws IOException {
		readBuffer (inBuffer, 2);
		int strSize = Utils.ByteaToShort(inBuffer, 0);

		adjustInBuffer(strSize);

		readBuffer (inBuffer, strSize);


		String line = Utils.Bytea1251ToString(inBuffer, 0, strSize);

		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_MESSAGE;
		Bundle b = new Bundle();
		b.putString("message", line);
		m.setData(b);
		recvDataHandler.sendMessage(m);

		writeOneByte(Consts.MSGID_MESSAGE_DELIV); //send answer about received message
	}

	/**
	 * Cached frame carrying "to:msg" with a 2-byte length; it needs 3 + length bytes.
	 */
	public void sendMessage(String to, String msg) {
		String msgText = to + ":" + msg;
		int len = msgText.length() + 1 + 2;
		adjustOutBuffer(len);
		int pos = 0;
		outBuffer[pos] = Consts.MSGID_MESSAGE; pos++;
		Utils.ShortToBytea(outBuffer, pos, (short)msgText.length());pos+=2;
		Utils.StringTo1251Bytea(outBuffer, pos, msgText);pos+=msgText.length();

		writeBufferCache(outBuffer, pos, false, null);
	}

	/**
	 * Grows to exactly newsize, keeping the content, only when the buffer is smaller.
	 */
	private void adjustOutBuffer(int newsize)
	{
		if( outBuffer.length < newsize ) {
			byte[] newBuf = new byte[newsize];
			System.arraycopy(outBuffer, 0, newBuf, 0, outBuffer.length);
			outBuffer = newBuf;
		}
	}
	
	/**
	 * Body: version and a flag byte. With flag 1 the list follows; otherwise only the version was
	 * sent, and a different version triggers a list request.
	 */
	private void recvExtraNewsList() throws IOException {

		int pos = 0;
		int strVer = Utils.ByteaToInt(inBuffer, pos); pos+=4; //version info
		int ableVer = 1;
		boolean newslistAble = (inBuffer[pos] == ableVer); pos++; //bool newslist able
		if (newslistAble) {
			int len = Utils.ByteaToInt(inBuffer, pos); pos+=4; // list item count
			newsList.clear();
			News.NewsHeaderItem elem;
			for (int i=0;i<len;i++) {
				elem = new News.NewsHeaderItem();
				elem.id = Utils.ByteaToInt(inBuffer, pos); pos+=4;
				elem.version = Utils.ByteaToInt(inBuffer, pos); pos+=4;
				int slen = Utils.ByteaToInt(inBuffer, pos); pos+=4;
				elem.header = Utils.Bytea1251ToString(inBuffer, pos, slen); pos+=slen;
				newsList.add(elem);
			}
			
			Message m = Message.obtain(recvDataHandler);
			m.what = HANDLER_NEWS_LIST;
			Bundle b = new Bundle();
			b.putInt("version", strVer);
			m.setData(b);
			recvDataHandler.sendMessage(m);
		}
		else {
			if (strVer != News.getVersion()) sendNewsListReq();
		}
	}
	
	/**
	 * Uncached empty-body request.
	 */
	private void sendNewsListReq() {
		int pos = 0;
		pos += prepareUniMsgHead(outBuffer, pos, Consts.UNI_EXTRA_GPRS_NEWS_LIST, 0);
		writeBuffer(outBuffer, pos);
	}
	
	/**
	 * Cached request for one news item.
	 */
	public void sendNewsItemReq(int newsid) {
		int pos = 0;
		pos += prepareUniMsgHead(outBuffer, pos, Consts.UNI_EXTRA_GPRS_NEWS_ITEM_REQ, 4);
		Utils.IntToBytea(outBuffer, pos, newsid); pos += 4;
		writeBufferCache(outBuffer, pos, false, null);
	}
	
	/**
	 * Body: id, version, two dates as 4-byte values, then the header and body, each with a 4-byte
	 * length.
	 */
	public void recvExtraNewsItem() {
		int pos = 0;
		int id = Utils.ByteaToInt(inBuffer, pos); pos+=4;
		int ver = Utils.ByteaToInt(inBuffer, pos); pos+=4;
		int createRusDate = Utils.ByteaToInt(inBuffer, pos); pos+=4;
		int changeRusDate = Utils.ByteaToInt(inBuffer, pos); pos+=4;
		int hlen = Utils.ByteaToInt(inBuffer, pos); pos+=4;
		String header = Utils.Bytea1251ToString(inBuffer, pos, hlen); pos += hlen;
		int blen = Utils.ByteaToInt(inBuffer, pos); pos+=4;
		String body = Utils.Bytea1251ToString(inBuffer, pos, blen);
		pos += blen;
		
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_NEWS_ITEM;
		Bundle b = new Bundle();
		b.putInt("id", id);
		b.putInt("version", ver);
		b.putInt("createDate", createRusDate);
		b.putInt("changeDate", changeRusDate);
		b.putString("head", header);
		b.putString("body", body);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	/**
	 * Cached request carrying a 4-byte date value.
	 */
	public void sendShiftPlanReq(int forDate) {
		int pos = 0;
		pos += prepareUniMsgHead(outBuffer, pos, Consts.UNI_EXTRA_SHIFTS_PLAN, 4);
		Utils.IntToBytea(outBuffer, pos, forDate); pos += 4;
		writeBufferCache(outBuffer, pos, false, null);
	}
	
	/**
	 * Cached request carrying the shift id.
	 */
	public void sendBuyShift(int id) {
		int pos = 0;
		pos += prepareUniMsgHead(outBuffer, pos, Consts.UNI_EXTRA_BUY_SHIFT, 4);
		Utils.IntToBytea(outBuffer, pos, id); pos += 4;
		writeBufferCache(outBuffer, pos, false, null);
	}

	/**
	 * Body: time (4) and an unsigned count (1), then per shift an id, a 1-byte name length and the
	 * name, start, finish, cost and type. Nothing is posted here; the handler publishes after
	 * recvExtraShiftsPlanExtraInfo.
	 */
	private void recvExtraShiftsPlan() {
		int pos = 0;
		shiftsPlanTime = Utils.ByteaToInt(inBuffer, pos); pos += 4;
		int len = inBuffer[pos] & 0xFF;pos += 1;
		shiftsPlanList.clear();
		Shifts.Shift shift;
		for (int i = 0; i < len; ++i) {
			shift = new Shifts.Shift();
			shift.shiftID = Utils.ByteaToInt(inBuffer, pos); pos += 4;
			int slen = inBuffer[pos] & 0xFF;pos += 1;
			shift.name = Utils.Bytea1251ToString(inBuffer, pos, slen); pos+= slen;
			shift.startTime = Utils.ByteaToInt(inBuffer, pos); pos += 4;
			shift.finishTime = Utils.ByteaToInt(inBuffer, pos); pos += 4;
			shift.cost = Utils.ByteaToFloat(inBuffer, pos); pos += 4;
			shift.type = inBuffer[pos]; pos += 1;
			// -1 marks plan shifts as having no state.
			shift.state = -1;
			shiftsPlanList.add(shift);
		}
	}
	
	/**
	 * Each setter stores a callback that the matching answer fires; see the note on the handler
	 * fields.
	 */
	public void setParkingOrdersHandler(Handler h){
		parkingOrdersHandler = h;
	}
	
	public void setParkingCrewsHandler(Handler h){
		parkingCrewsHandler = h;
	}

	public void setShiftsPlanHandler(Handler h){
		shiftsPlanHandler = h;
	}
	
	public void setShiftsHistHandler(Handler h){
		shiftsHistHandler = h;
	}

	public void setCrewStateHandler(Handler h){
		crewStateHandler = h;
	}
	
	public void setAlarmDelivHandler(Handler h){
		alarmDelivHandler = h;
	}
	
	public void setQueueOrdersHandler(Handler h){
		mQueueOrdersHandler = h;
	}
	
	public void setBalanceReqHandler(Handler h){
		balanceReqHandler = h;
	}
	
	public void setOrderRefuseHandler(Handler h){
		orderRefuseHandler = h;
	}
	
	public void setTerminateOrderHandler(Handler h){
 		terminateOrderHandler = h;
	}
	
	public void setPriorOrderCancelDrvHandler(Handler h){
		priorOrderCancelDrvHandler = h;
	}
	
	public void setRegParkingHandler(Handler h){
 		regParkingHandler = h;
	}
	
	public void setOrdersHistoryHandler(Handler h){
 		ordersHistoryHandler = h;
	}
	
	/**
	 * Body: a count byte, then 9 bytes per shift: id, type byte and 4-byte length. The offset
	 * advances 5 past the id even for an unknown id, so later entries stay aligned.
	 */
	private void recvExtraShiftsPlanExtraInfo(){
		// 1) получить кол-во смен
		// 2) циклом cменПоИД
		// 2.1) получить смену по ид
		// 2.2) найти смену в плане через цикл
		// 	2.2.1) если найдена, то получить доп инфу и заменить на эту из плана
		
		int ofs = 0;
		int size, id;
		
		// Read as signed, so a count above 127 becomes negative and the loop does not run.
		size = inBuffer[ofs];
		ofs++;
		
		for( int i = 0;i<size;i++ ){
			id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
		
			for(int j = 0;j<shiftsPlanList.size();j++){
				if( shiftsPlanList.get(j).shiftID == id ){
					Shifts.Shift shift = shiftsPlanList.get(j); 
					shift.smenType = inBuffer[ofs];
					shift.smenLength = Utils.ByteaToInt(inBuffer, ofs + 1);
					shiftsPlanList.set( j, shift ); // заменить
					break;
				}
			}
			ofs += 5; // тип и длина смены, найдена она или нет
		}// for() recvExtraInfo
		
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_SHIFTS_PLAN_EXTRA_INFO;
		recvDataHandler.sendMessage(m);
	}
	
	/**
	 * The result byte is posted as an int.
	 */
	private void recvExtraBuyShift(){
		int ofs = 0;
		int result;
		
		// 1) получить доп. инфу
		result = inBuffer[ofs];
		
		// 2) отправить сообзение интерфейсу об этом и доп. инфой
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_BUY_SHIFT;
		Bundle b = new Bundle();
		b.putInt("result", result);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	/**
	 * Cached request; the page number travels as one byte.
	 */
	public void sendShiftHistReq(int page){
		int ofs = prepareUniMsgHead( outBuffer, 0, Consts.UNI_EXTRA_SHIFTS_HISTORY, 1 );
		
		outBuffer[ofs] = (byte) page;
		ofs += 1;
		
		writeBufferCache(outBuffer,ofs,false,null);
	}
	
	/**
	 * Cached request carrying the shift id.
	 */
	public void sendSellShift(int id){
		int ofs = prepareUniMsgHead( outBuffer, 0, Consts.UNI_EXTRA_SELL_SHIFT, 4 );
		
		Utils.IntToBytea(outBuffer, ofs, id);
		ofs += 4;
		
		writeBufferCache(outBuffer,ofs,false,null);
	}
	
	/**
	 * Same layout and alignment rule as the plan extra info, applied to the history list.
	 */
	private void recvExtraShiftsHistoryExtraInfo(){
		// то же, что и для плана смен, но для истории смен
		int ofs = 0;
		int size, id;
		
		size = inBuffer[ofs];
		ofs++;
		
		for( int i = 0;i<size;i++ ){
			id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
		
			for(int j = 0;j<shiftsHistList.size();j++){
				if( shiftsHistList.get(j).shiftID == id ){
					Shifts.Shift shift = shiftsHistList.get(j); 
					shift.smenType = inBuffer[ofs];
					shift.smenLength = Utils.ByteaToInt(inBuffer, ofs + 1);
					shiftsHistList.set( j, shift ); // заменить
					break;
				}
			}
			ofs += 5; // тип и длина смены, найдена она или нет
		}
		
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_SHIFTS_HIST_EXTRA_INFO;
		recvDataHandler.sendMessage(m);
	}
	
	/**
	 * Body: page, page count and item count bytes, then the shifts. Page 0 clears the list, and a
	 * shift with a known id replaces the old entry. Each page requests the next until page count -
	 * 1, so page 0 of 3 asks for page 1.
	 */
	private void recvExtraShiftHistory(){
		int ofs = 0;
		
		shiftsHistPage = inBuffer[ofs];
		ofs++;
		shiftsHistPageCount = inBuffer[ofs];
		ofs++;
		
		int count = inBuffer[ofs];
		ofs++;
		
		// первая страница - начинаем список заново
		if( shiftsHistPage == 0 )
			shiftsHistList.clear();
		
		for( int i = 0;i<count;i++ ){
			Shifts.Shift shift = new Shifts.Shift();
			shift.shiftID = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			int len = inBuffer[ofs] & 0xFF;
			ofs++;
			shift.name = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
			
			shift.startTime = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			shift.finishTime = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			shift.cost = Utils.ByteaToFloat(inBuffer, ofs);
			ofs += 4;
			shift.state = inBuffer[ofs];
			ofs += 1;
			
			// заменить существующую смену или добавить новую
			boolean found = false;
			for(int j = 0;j<shiftsHistList.size();j++){
				if( shiftsHistList.get(j).shiftID == shift.shiftID ){
					shiftsHistList.set( j, shift );
					found = true;
					break;
				}
			}
			if( !found )
				shiftsHistList.add(shift);
		}
		
		// запросить следующую страницу
		if( shiftsHistPage < shiftsHistPageCount - 1 )
			sendShiftHistReq(shiftsHistPage + 1);
	}
	
	/**
	 * The result byte is posted as an int.
	 */
	private void recvExtraSellShift(){
		// 1) получить доп. инфу
		int ofs = 0;
		int r = inBuffer[ofs];
		
		// 2) отправить сообзение интерфейсу об этом и доп. инфой
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_SELL_SHIFT;
		Bundle b = new Bundle();
		b.putInt("result", r);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	/**
	 * One flag byte, true only for the value 1.
	 */
	private void recvExtraUseShifts(){
		boolean use = (inBuffer[0] == 1);
		
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_USE_SHIFTS;
		Bundle b = new Bundle();
		b.putBoolean("use", use);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	private void recvAllowCancelPriorOrder() {
		boolean allow = (inBuffer[0] == 1);
		
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_ALLOW_CANCEL_PRIOR_ORDER;
		Bundle b = new Bundle();
		b.putBoolean("allow", allow);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	/**
	 * Cached request to cancel a prior order.
	 */
	public void sendPriorOrderCancelDrv(int id) {
		int ofs = prepareUniMsgHead( outBuffer, 0, Consts.UNI_EXTRA_PRIOR_ORDER_CANCEL_DRV, 4 );
		
		Utils.IntToBytea(outBuffer, ofs, id);
		ofs += 4;
		
		writeBufferCache( outBuffer, ofs, false, null );
	}
	
	/**
	 * The callback stays registered.
	 */
	private void recvPriorOrderCancelDrv() {
		if (priorOrderCancelDrvHandler != null)
			priorOrderCancelDrvHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Consumes the 4-byte payload; one suppressed message clears the flag.
	 */
	private void recvOrderAnotherDriver() throws IOException {
		readBuffer(inBuffer, 4);
		
		if (!ignoreNextOrderAnotherDriverMsg) {
			Message m = Message.obtain(recvDataHandler);
			m.what = HANDLER_ORDER_ANOTHER_DRIVER;
			recvDataHandler.sendMessage(m);
		} else
			ignoreNextOrderAnotherDriverMsg = false;
	}
	
	private void recvAllowOrdersHistory() {
		boolean allow = (inBuffer[0] == 1);
		
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_ALLOW_ORDERS_HISTORY;
		Bundle b = new Bundle();
		b.putBoolean("allow", allow);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	/**
	 * Cached request carrying a 4-byte day value.
	 */
	public void sendOrdersHistoryReq(int day) {
		int ofs = prepareUniMsgHead(outBuffer, 0, Consts.UNI_EXTRA_ORDERS_HISTORY, 4);
		
		Utils.IntToBytea(outBuffer, ofs, day);
		ofs += 4;
		
		writeBufferCache(outBuffer,ofs,false,null);
	}
	
	/**
	 * Body: time (4) and an unsigned count byte, then per order the fields in the order listed
	 * below, with 1-byte string lengths. Only orders with systemState 2 add to the sum. Nothing is
	 * posted here; recvOrdersHistory2 posts after merging its fields.
	 */
	public void recvOrdersHistory() {
		ordersHistoryList.clear();
		int ofs = 0;
		
		ordersHistoryTime = Utils.ByteaToInt(inBuffer, ofs);
		ofs += 4;
		
		int count = inBuffer[ofs] & 0xFF;
		ofs++;
		
		totalOrderHistorySum = 0;
		
		// ИД,статус,адресПодачи,адресНазначения,времяПриема,времяВыполнения,клиент,имяСубьекта,телефонКлиента,тариф,ИДтарифа,тарифклиента,(пропускаемый байт),услуга,сумма,гранич,призовой,приоритет,чп,комментарий
		for(int ind = 0; ind < count; ind++) {
			OrderListItem oli = new OrderListItem();
			oli.id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			oli.systemState = inBuffer[ofs];
			ofs += 1;
			
			int len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.sourceAddress = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.destAddress = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			oli.sourceTime = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			oli.finishTime = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
		
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.client = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.counterName = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.clientPhone = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.counterTariff = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			oli.tariffID = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;

			oli.clientTariff = inBuffer[ofs] == 1?true:false;
			ofs++;
			
			// One byte between the client tariff flag and the service name is skipped.
			ofs++; // этот байт пропускается
			
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.serviceName = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			oli.amount = Utils.ByteaToFloat(inBuffer,ofs);
			ofs += 4;
			
			oli.isBorderOrder = inBuffer[ofs] == 1?true:false;
			ofs++;
			
			oli.isPrizeOrder = inBuffer[ofs] == 1?true:false;
			ofs++;
			
			oli.isPrior = inBuffer[ofs] == 1?true:false;
			ofs++;
			
			oli.isPersonalOrder = inBuffer[ofs] == 1?true:false;
			ofs++;
			
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			
			String comment = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
			
			// отделяем от коммента еще остановки
			int stopsInd = comment.indexOf("\n\nОстановки: "); // \n\nОстановки: 
			if( stopsInd != -1 ) {
				oli.comments = "";
				if( stopsInd > 0 ) {
					oli.comments = comment.substring(0, stopsInd - 1);
				}
				
				oli.stops = "";
				if( (stopsInd + 13) < (comment.length() - 1) ) {
					oli.stops = comment.substring(stopsInd + 13, comment.length() - 2);
				}
			} else {
				oli.comments = comment;
				oli.stops = "";
			}
			
			oli.preTime = "";
			
			ordersHistoryList.add(oli);
			if (oli.systemState == 2) // в сумму идут только заказы со статусом 2
				totalOrderHistorySum += oli.amount;
		}
	}
	
	/**
	 * Body: a signed count byte, then 6 bytes per order: id, client type and cash flag; ids not in
	 * the list are skipped.
	 */
	public void recvOrdersHistory2() {
		int ofs = 0;
		int count = inBuffer[ofs];
		ofs++;
		
		for (int i = 0; i < count; i++) {
			int id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			byte clientType = inBuffer[ofs];
			ofs++;
			
			boolean cashPayment = (inBuffer[ofs] == 1);
			ofs++;
			
			// Ищем этот заказ в списке и записываем тип клиента и тип оплаты
			for (int j = 0; j < ordersHistoryList.size(); j++)
				if (ordersHistoryList.get(j).id == id) {
					ordersHistoryList.get(j).clientType = clientType;
					ordersHistoryList.get(j).cashPayment = cashPayment;
					break;
				}
		}
		
		// Posts the list parsed by recvOrdersHistory with its time and sum.
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_ORDERS_HISTORY;
		Bundle b = new Bundle();
		b.putInt("time", ordersHistoryTime);
		b.putFloat("sum", totalOrderHistorySum);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
    /**
     * Consumes the city range payload (version, count, 8 bytes per point) and discards it, which
     * keeps the stream aligned.
     */
    private void recvOldCityRanges() throws IOException{
		readBuffer(inBuffer,8);
		
		int ofs = 0;
		ofs += 4; // ид версии
		
		int pointsCount = Utils.ByteaToInt(inBuffer, ofs); // кол точек
		if (pointsCount < 0 || pointsCount > Integer.MAX_VALUE / (4 * 2))
			throw new IOException("Invalid points count: " + pointsCount);
		int len = pointsCount * 4 * 2; // 4 байта на координаты * 2 (для точек)
		adjustInBuffer(len);
		readBuffer(inBuffer,len);
    }
    
    // Обработка информации обо всех городах
    private void recvAllCitiesInfo() {
		// Body: version and count, then per city an id, name length and name, point count and
		// lat/lon pairs.
		citiesList.clear();
		int ofs = 0;
		
		// Ид версии
		int cityVersion = Utils.ByteaToInt(inBuffer, ofs);
		ofs += 4;
		
		// Количество городов
		int citiesCount = Utils.ByteaToInt(inBuffer, ofs);
		ofs += 4;
		
		// Cities with two points or fewer are parsed but dropped, since they cannot enclose an
		// area.
		for (int i = 0; i < citiesCount; i++) {
			CityRanges.City city = new CityRanges.City();
			
			// ID
			city.id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			// Длина названия
			int nameLenght = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			// Само название
			city.name = Utils.Bytea1251ToString(inBuffer, ofs, nameLenght);
			ofs += nameLenght;
			
			// Количество точек этого города
			int pointsCount = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			for (int j = 0; j < pointsCount; j++) {
				Utils.MapPoint p = new Utils.MapPoint();
				// Широта
				p.lat = Utils.ByteaToFloat(inBuffer, ofs);
				ofs += 4;
				// Долгота
				p.lon = Utils.ByteaToFloat(inBuffer, ofs);
				ofs += 4;
				
				city.points.add(p);
			}
			
			// Добавляем город в список если в нем больше двух точек
			if (pointsCount > 2)
				citiesList.add(city);
		}
		
		Message msg = Message.obtain(recvDataHandler);
		msg.what = HANDLER_CITY_RANGES;
		Bundle b = new Bundle();
		b.putInt("version", cityVersion);
		msg.setData(b);
		recvDataHandler.sendMessage(msg);
    }
	
	/**
	 * Consumes and discards the tariff payload: an 8-byte head, 47 bytes per tariff, then one
	 * length-prefixed block per tariff. Example: a count of 2 reads 94 bytes, then two blocks.
	 */
	private void recvOrderTariffs() throws IOException{
		int len, count;
		
		// получить ид версии, кол тарифов
		readBuffer(inBuffer,8);
		count = Utils.ByteaToInt(inBuffer,4);
		if (count < 0 || count > Integer.MAX_VALUE / 47)
			throw new IOException("Invalid tariffs count: " + count);
		// прочитать массив инфы по всем тарифам
		len = count* 47;
		adjustInBuffer(len);
		readBuffer(inBuffer,len);
		
		// для каждого тарифа получить размер данных и сами данные
		for( int i = 0;i<count;i++){
			readBuffer(inBuffer,4);
			len = Utils.ByteaToInt(inBuffer, 0);
			if (len < 0)
				throw new IOException("Invalid tariff data length: " + len);
			
			adjustInBuffer(len);
			readBuffer(inBuffer,len);				
		}
	}
	
	/**
	 * Entries of 10 bytes: id, personal flag, tariff id and one skipped byte. They update
	 * parkingOrders, or otherwise currentOrder when its id matches.
	 */
	private void recvOrderExtraInfoList1() {
		// Частный приватный заказ (1 байт, boolean)
		// Ид тарифа (4 байта, int)
		
		int ofs = 0;
		int count = Utils.ByteaToShort(inBuffer, ofs);
		ofs += 2;
		
		for(int i = 0; i < count; i++) {
			int id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			boolean isPersonalOrder = inBuffer[ofs] == 1 ? true : false;
			ofs += 1;
			
			int tariffID = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			ofs += 1; // этот байт пропускается
			
			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for( int j = 0;j<parkingOrders.size();j++){
					OrderListItem oi = parkingOrders.get(j);
					if( oi.id != id ) continue;
					
					oi.isPersonalOrder = isPersonalOrder;
					oi.tariffID = tariffID;
					break;
				}
			} else { 
				if ((currentOrder != null) && (currentOrder.id == id)){
					currentOrder.isPersonalOrder = isPersonalOrder;
					currentOrder.tariffID = tariffID;
				}
			}
		}
	}
	
	/**
	 * Entries of 6 bytes: id, client tariff flag and prize flag.
	 */
	private void recvOrderExtraInfoList2() {
		// Тариф клиента (1 байт, boolean)
		// Призовой заказ (1 байт, boolean)
		
		int ofs = 0;
		int count = Utils.ByteaToShort(inBuffer, ofs);
		ofs += 2;
		
		for(int i = 0; i < count; i++) {
			int id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			boolean clientTariff = inBuffer[ofs] == 1 ? true : false;
			ofs += 1;
			
			boolean isPrizeOrder = inBuffer[ofs] == 1 ? true : false;
			ofs += 1;
			
			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for( int j = 0;j<parkingOrders.size();j++){
					OrderListItem oi = parkingOrders.get(j);
					if( oi.id != id ) continue;
					
					oi.clientTariff = clientTariff;
					oi.isPrizeOrder = isPrizeOrder;
					break;
				}
			} else if ((currentOrder != null) && (currentOrder.id == id)){
				currentOrder.clientTariff = clientTariff;
				currentOrder.isPrizeOrder = isPrizeOrder;
			}
		}
	}
	
	/**
	 * Entries of 8 bytes: id and the zone crossing sum as a float.
	 */
	private void recvOrderExtraInfoList3() {
		// Сумма пересечения зон (4 байта, float)
		
		int ofs = 0;
		int count = Utils.ByteaToShort(inBuffer, ofs);
		ofs += 2;
		
		for(int i = 0; i < count; i++) {
			int id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			float taximeterZonesSum = Utils.ByteaToFloat(inBuffer, ofs);
			ofs += 4;
			
			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for (int j = 0; j < parkingOrders.size(); j++) {
					OrderListItem oi = parkingOrders.get(j);
					if (oi.id != id)
						continue;
					oi.taximeterZonesSum = taximeterZonesSum;
					break;
				}
			} else if ((currentOrder != null) && (currentOrder.id == id)) {
				currentOrder.taximeterZonesSum = taximeterZonesSum;
			}
		}
	}

    /**
     * The same test as inRange, with the offset first.
     */
    private boolean inBounds(int offset, int len) {
        return offset >= 0 && len >= 0 && len <= this.inBuffer.length - offset;
    }

    /**
     * Entries of 13 bytes: id, prior flag, absolute and relative discount. List 4 closes the
     * extra-info set: after applying it, it posts the parking list, the incoming order or the
     * order change, as meetOrderExtraInfoFor says.
     */
    private void recvOrderExtraInfoList4() {
        int offset = 0;
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            int offset2;
            // A truncated entry stops the loop, and the closing post below still happens.
            if (!inBounds(offset, 13)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            boolean isPrior = this.inBuffer[offset2] == 1;
            offset = offset2 + 1;
            float totalAbsDisc = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            float totalRelDisc = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.isPrior = isPrior;
                        oi.totalAbsDisc = totalAbsDisc;
                        oi.totalRelDisc = totalRelDisc;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID)) {
                this.currentOrder.isPrior = isPrior;
                this.currentOrder.totalAbsDisc = totalAbsDisc;
                this.currentOrder.totalRelDisc = totalRelDisc;
            }
        }
        switch (this.meetOrderExtraInfoFor) {
            case PARKING_ORDERS:
                sendDataHandler(HANDLER_PARKING_ORDERS, null);
                return;
            case INCOMING_ORDER:
                Bundle b = new Bundle();
                if (this.mOrderStorage == null) {
                    this.mOrderStorage = new OrderStorage(Core.getMainContext());
                }
                // The real state is forwarded only when Orders does not already hold this order in
                // a state other than None, no border order runs, and the order Orders holds is not
                // waiting in storage; otherwise -1 only redraws.
                if ((this.currentOrder == null || Orders.getCurrentOrder() == null || this.currentOrder.id != Orders.getCurrentOrder().id || Orders.getCurrentOrderState() == Core.OrderState.None) && Orders.getCurrentOrderState() != Core.OrderState.Border && (Orders.getCurrentOrder() == null || !this.mOrderStorage.orderExists(Orders.getCurrentOrder().id))) {
                    b.putByte("state", this.curOrderState);
                } else {
                    b.putByte("state", (byte) -1);
                }
                // The timeout comes from the incoming-order head.
                b.putInt("timeout", this.curOrderShowDelay);
                sendDataHandler(HANDLER_ORDER_INCOMING, b);
                return;
            case CHANGED_ORDER:
                sendDataHandler(HANDLER_CUR_ORDER_WAS_CHANGED, null);
                return;
            default:
                return;
        }
    }

    /**
     * Entries: id, name length and name, then the service sum and percent as floats.
     */
    private void recvOrderExtraInfoList5() {
        int offset = 0;
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            int offset2;
            if (!inBounds(offset, 8)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            int serviceNameLen = Utils.ByteaToInt(this.inBuffer, offset2);
            offset = offset2 + 4;
            // The name and the 8 bytes of sum and percent must fit.
            if (!inBounds(offset, serviceNameLen) || !inBounds(offset + serviceNameLen, 8)) {
                break;
            }
            String serviceNameStr = Utils.Bytea1251ToString(this.inBuffer, offset, serviceNameLen);
            offset += serviceNameLen;
            float serviceSum = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            float servicePercent = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.serviceName = serviceNameStr;
                        oi.serviceSum = serviceSum;
                        oi.servicePercent = servicePercent;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID)) {
                this.currentOrder.serviceName = serviceNameStr;
                this.currentOrder.serviceSum = serviceSum;
                this.currentOrder.servicePercent = servicePercent;
            }
        }
    }

    /**
     * Entries of 5 bytes: id and the back way flag.
     */
    private void recvOrderExtraInfoList6() {
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        int offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            if (!inBounds(offset, 5)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            boolean backWay = this.inBuffer[offset] == 1;
            offset++;
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.backWay = backWay;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID)) {
                this.currentOrder.backWay = backWay;
            }
        }
    }

    /**
     * Entries: id, then the source and destination descriptions, each with a 4-byte length.
     */
    private void recvOrderExtraInfoList7() {
        int offset = 0;
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            int offset2;
            if (!inBounds(offset, 8)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            int sourcePointDescriptionLen = Utils.ByteaToInt(this.inBuffer, offset2);
            offset = offset2 + 4;
            if (!inBounds(offset, sourcePointDescriptionLen) || !inBounds(offset + sourcePointDescriptionLen, 4)) {
                break;
            }
            String sourcePointDescription = Utils.Bytea1251ToString(this.inBuffer, offset, sourcePointDescriptionLen);
            offset += sourcePointDescriptionLen;
            int destPointDescriptionLen = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            if (!inBounds(offset, destPointDescriptionLen)) {
                break;
            }
            String destPointDescription = Utils.Bytea1251ToString(this.inBuffer, offset, destPointDescriptionLen);
            offset += destPointDescriptionLen;
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.sourcePointDescription = sourcePointDescription;
                        oi.destPointDescription = destPointDescription;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID)) {
                this.currentOrder.sourcePointDescription = sourcePointDescription;
                this.currentOrder.destPointDescription = destPointDescription;
            }
        }
    }

    /**
     * Entries of 8 bytes: id and the out-of-city distance as a float.
     */
    private void recvOrderExtraInfoList8() {
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        int offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            if (!inBounds(offset, 8)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            float sourceOutOfCity = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.sourceOutOfCity = sourceOutOfCity;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID)) {
                this.currentOrder.sourceOutOfCity = sourceOutOfCity;
            }
        }
    }

    /**
     * Entries of 6 bytes: id, client type and cash flag.
     */
    private void recvOrderExtraInfoList9() {
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        int offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            if (!inBounds(offset, 6)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            byte clientType = this.inBuffer[offset];
            offset++;
            boolean cashPayment = this.inBuffer[offset] == 1;
            offset++;
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.clientType = clientType;
                        oi.cashPayment = cashPayment;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID)) {
                this.currentOrder.clientType = clientType;
                this.currentOrder.cashPayment = cashPayment;
            }
        }
    }

    /**
     * Entries of 10 bytes: id, country flag, hourly flag and distance from the crew. Only the
     * parking list is updated, and currentOrder gets the two flags when its id matches.
     */
    private void recvOrderExtraInfoList10() {
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        int offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            if (!inBounds(offset, 10)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            boolean isCountry = this.inBuffer[offset] == 1;
            offset++;
            boolean isHourly = this.inBuffer[offset] == 1;
            offset++;
            float distFromCrew = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                if (this.currentOrder != null && this.currentOrder.id == orderID && (this.currentOrder.isCountry != isCountry || this.currentOrder.isHourly != isHourly)) {
                    this.currentOrder.isCountry = isCountry;
                    this.currentOrder.isHourly = isHourly;
                }
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.isCountry = isCountry;
                        oi.isHourly = isHourly;
                        oi.mDistFromCrew = distFromCrew;
                        break;
                    }
                }
            }
        }
        // Sort by distance only when at least one order has a known distance
        if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS && Orders.sOrdersSortType == Orders.OrdersSortType.ByDistance && Core.getOrdersListParkId() >= -1) {
            // Sorted only under distance sorting, with the list showing park id -1 or higher, and
            // when some order has a distance above -1, so a list without any distance keeps the
            // server's order.
            Iterator<OrderListItem> iterator = this.parkingOrders.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().mDistFromCrew > -1.0f) {
                    Collections.sort(this.parkingOrders, new OrderListItem());
                    return;
                }
            }
        }
    }

    /**
     * Entries: id, virtual flag, market id, market name, market type, taxi id and taxi name.
     * Parking orders are updated for PARKING_ORDERS and CHANGED_ORDER, and currentOrder only for
     * INCOMING_ORDER with the same id.
     */
    private void recvOrderExtraInfoList11() {
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        int offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            int offset2;
            if (!inBounds(offset, 13)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            boolean virtualMarketOrder = this.inBuffer[offset] == 1;
            offset2 = offset + 1;
            int creatorTaxiMarketId = Utils.ByteaToInt(this.inBuffer, offset2);
            offset2 += 4;
            int creatorTaxiMarketNameLen = Utils.ByteaToInt(this.inBuffer, offset2);
            offset = offset2 + 4;
            if (!inBounds(offset, creatorTaxiMarketNameLen) || !inBounds(offset + creatorTaxiMarketNameLen, 12)) {
                break;
            }
            String creatorTaxiMarketName = Utils.Bytea1251ToString(this.inBuffer, offset, creatorTaxiMarketNameLen);
            offset += creatorTaxiMarketNameLen;
            int creatorTaxiMarketType = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            int creatorTaxiId = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            int creatorTaxiNameLen = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            if (!inBounds(offset2, creatorTaxiNameLen)) {
                break;
            }
            String creatorTaxiName = Utils.Bytea1251ToString(this.inBuffer, offset2, creatorTaxiNameLen);
            offset = offset2 + creatorTaxiNameLen;
            if (this.meetOrderExtraInfoFor != MeetOrderExtraInfoFor.INCOMING_ORDER) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.virtualMarketOrder = virtualMarketOrder;
                        oi.creatorTaxiMarketId = creatorTaxiMarketId;
                        oi.creatorTaxiMarketName = creatorTaxiMarketName;
                        oi.creatorTaxiMarketType = creatorTaxiMarketType;
                        oi.creatorTaxiId = creatorTaxiId;
                        oi.creatorTaxiName = creatorTaxiName;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID || (this.currentOrder.virtualMarketOrder == virtualMarketOrder && this.currentOrder.creatorTaxiMarketId == creatorTaxiMarketId && this.currentOrder.creatorTaxiMarketName == creatorTaxiMarketName && this.currentOrder.creatorTaxiMarketType == creatorTaxiMarketType && this.currentOrder.creatorTaxiId == creatorTaxiId && this.currentOrder.creatorTaxiName == creatorTaxiName))) {
                this.currentOrder.virtualMarketOrder = virtualMarketOrder;
                this.currentOrder.creatorTaxiMarketId = creatorTaxiMarketId;
                this.currentOrder.creatorTaxiMarketName = creatorTaxiMarketName;
                this.currentOrder.creatorTaxiMarketType = creatorTaxiMarketType;
                this.currentOrder.creatorTaxiId = creatorTaxiId;
                this.currentOrder.creatorTaxiName = creatorTaxiName;
            }
        }
    }

    /**
     * Entries: id, market order id string, fixed sum, tariff id and tariff params string; targets
     * are chosen as in list 11.
     */
    private void recvOrderExtraInfoList12() {
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        int offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            int offset2;
            if (!inBounds(offset, 8)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            int marketOrderIdLen = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            if (!inBounds(offset2, marketOrderIdLen) || !inBounds(offset2 + marketOrderIdLen, 12)) {
                break;
            }
            String marketOrderId = Utils.Bytea1251ToString(this.inBuffer, offset2, marketOrderIdLen);
            offset = offset2 + marketOrderIdLen;
            float marketFixedSum = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            int marketTariffId = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            int marketTariffParamsLen = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            if (!inBounds(offset2, marketTariffParamsLen)) {
                break;
            }
            String marketTariffParams = Utils.Bytea1251ToString(this.inBuffer, offset2, marketTariffParamsLen);
            offset = offset2 + marketTariffParamsLen;
            if (this.meetOrderExtraInfoFor != MeetOrderExtraInfoFor.INCOMING_ORDER) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.marketOrderId = marketOrderId;
                        oi.marketFixedSum = marketFixedSum;
                        oi.marketTariffId = marketTariffId;
                        oi.marketTariffParams = marketTariffParams;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID || (this.currentOrder.marketOrderId == marketOrderId && this.currentOrder.marketFixedSum == marketFixedSum && this.currentOrder.marketTariffId == marketTariffId && this.currentOrder.marketTariffParams == marketTariffParams))) {
                this.currentOrder.marketOrderId = marketOrderId;
                this.currentOrder.marketFixedSum = marketFixedSum;
                this.currentOrder.marketTariffId = marketTariffId;
                this.currentOrder.marketTariffParams = marketTariffParams;
            }
        }
    }

    /**
     * Body: a flag byte (1 means full tariffs follow) and the market count, then per market its
     * id, version and, with full data, tariffs with name, Base64 exec code and parameters. A
     * truncated entry returns early with the list partly filled and nothing posted. Version-only
     * data is compared with TariffStorage and may request full tariffs.
     */
    private void recvMarketTariffs() {
        int offset = 0 + 1;
        boolean notOnlyVersions = this.inBuffer[0] == 1;
        int taxiMarketsCount = Utils.ByteaToInt(this.inBuffer, offset);
        offset += 4;
        this.newFullMarketTariffsList.clear();
        for (int i = 0; i < taxiMarketsCount; i++) {
            int offset2;
            if (!inBounds(offset, 8)) {
                return;
            }
            TaxiMarketTariffs tmt = new TaxiMarketTariffs();
            tmt.taxiMarketId = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            tmt.marketTariffsVersion = Utils.ByteaToInt(this.inBuffer, offset2);
            offset = offset2 + 4;
            if (notOnlyVersions) {
                if (!inBounds(offset, 4)) {
                    return;
                }
                int marketTariffsCount = Utils.ByteaToInt(this.inBuffer, offset);
                offset2 = offset + 4;
                tmt.marketTariffs.clear();
                for (int j = 0; j < marketTariffsCount; j++) {
                    int strLen;
                    int len;
                    if (!inBounds(offset2, 8)) {
                        return;
                    }
                    MarketTariff mt = new MarketTariff();
                    mt.id = Utils.ByteaToInt(this.inBuffer, offset2);
                    offset2 += 4;
                    strLen = Utils.ByteaToInt(this.inBuffer, offset2);
                    offset = offset2 + 4;
                    if (!inBounds(offset, strLen) || !inBounds(offset + strLen, 4)) {
                        return;
                    }
                    mt.name = Utils.Bytea1251ToString(this.inBuffer, offset, strLen);
                    offset += strLen;
                    strLen = Utils.ByteaToInt(this.inBuffer, offset);
                    offset2 = offset + 4;
                    if (!inBounds(offset2, strLen) || !inBounds(offset2 + strLen, 4)) {
                        return;
                    }
                    String execBase64 = Utils.Bytea1251ToString(this.inBuffer, offset2, strLen);
                    offset = offset2 + strLen;
                    // A placeholder array that the decoded bytes replace; a decode failure leaves
                    // exec null and parsing goes on.
                    len = execBase64.length() / 2;
                    mt.exec = new byte[len];
                    try {
                        mt.exec = Base64.decode(execBase64);
                        offset2 = offset;
                    } catch (IOException e) {
                        Logger.error("recvMarketTariffs " + e.toString());
                        mt.exec = null;
                        offset2 = offset;
                    }
                    // The parameter count follows the exec text.
                    len = Utils.ByteaToInt(this.inBuffer, offset2);
                    offset = offset2 + 4;
                    mt.tariffParams.clear();
                    int k = 0;
                    offset2 = offset;
                    while (k < len) {
                        if (!inBounds(offset2, 4)) {
                            return;
                        }
                        MarketTariffParam mtp = new MarketTariffParam();
                        strLen = Utils.ByteaToInt(this.inBuffer, offset2);
                        offset = offset2 + 4;
                        if (!inBounds(offset, strLen) || !inBounds(offset + strLen, 4)) {
                            return;
                        }
                        mtp.code = Utils.Bytea1251ToString(this.inBuffer, offset, strLen);
                        offset += strLen;
                        strLen = Utils.ByteaToInt(this.inBuffer, offset);
                        offset2 = offset + 4;
                        if (!inBounds(offset2, strLen) || !inBounds(offset2 + strLen, 5)) {
                            return;
                        }
                        mtp.descr = Utils.Bytea1251ToString(this.inBuffer, offset2, strLen);
                        offset = offset2 + strLen;
                        // The type byte indexes the parameter type enum; a value outside it stops
                        // parsing.
                        int typeIndex = this.inBuffer[offset];
                        TariffStorage.MarketTariffParamType[] paramTypes = TariffStorage.MarketTariffParamType.values();
                        if (typeIndex < 0 || typeIndex >= paramTypes.length) {
                            return;
                        }
                        mtp.type = paramTypes[typeIndex];
                        offset++;
                        strLen = Utils.ByteaToInt(this.inBuffer, offset);
                        offset2 = offset + 4;
                        if (!inBounds(offset2, strLen)) {
                            return;
                        }
                        mtp.defaultValue = Utils.Bytea1251ToString(this.inBuffer, offset2, strLen);
                        offset = offset2 + strLen;
                        mt.tariffParams.add(mtp);
                        k++;
                        offset2 = offset;
                    }
                    tmt.marketTariffs.add(mt);
                }
                // After a market's tariffs, offset2 holds the position after its last parameter.
                offset = offset2;
            }
            this.newFullMarketTariffsList.add(tmt);
        }
        // Only versions were received: request full tariffs if any market is new or outdated
        if (!notOnlyVersions) {
            // A request is needed when a market is unknown to TariffStorage or its version
            // differs, and the scan stops at the first such market. Example: stored {1: v3} and
            // received {1: v3, 2: v1} request, because market 2 is new.
            boolean needGetNewMarketTariffs = false;
            int newMarketIndex = 0;
            while (newMarketIndex < this.newFullMarketTariffsList.size()) {
                boolean taximarket_tariffs_exist = false;
                if (TariffStorage.getMarketTariffs() != null) {
                    int oldMarketIndex = 0;
                    while (oldMarketIndex < TariffStorage.getMarketTariffs().size()) {
                        if (this.newFullMarketTariffsList.get(newMarketIndex).taxiMarketId == TariffStorage.getMarketTariffs().get(oldMarketIndex).taxiMarketId) {
                            taximarket_tariffs_exist = true;
                            needGetNewMarketTariffs = this.newFullMarketTariffsList.get(newMarketIndex).marketTariffsVersion != TariffStorage.getMarketTariffs().get(oldMarketIndex).marketTariffsVersion;
                            break;
                        }
                        oldMarketIndex++;
                    }
                }
                if (!taximarket_tariffs_exist) {
                    needGetNewMarketTariffs = true;
                }
                if (!needGetNewMarketTariffs) {
                    newMarketIndex++;
                } else {
                    break;
                }
            }
            if (needGetNewMarketTariffs) {
                SendMarketTariffsReq();
                return;
            }
            return;
        }
    }

    /**
     * Body: version and flag byte, then with flag 1 the zones: id, name, in/out/stop costs and
     * lat/lon points. The static list is cleared before parsing, and truncation returns without
     * posting. With only a version, a different stored version triggers a request.
     */
    private void recvZones() {
        boolean notOnlyVersion = true;
        int offset = 0;
        int version = Utils.ByteaToInt(this.inBuffer, 0);
        offset = 0 + 4;
        if (this.inBuffer[offset] != 1) {
            notOnlyVersion = false;
        }
        offset++;
        if (notOnlyVersion) {
            int offset2;
            int count = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            zones.clear();
            for (int i = 0; i < count; i++) {
                int coordsCount;
                int j;
                if (!inBounds(offset, 8)) {
                    return;
                }
                Zone z = new Zone();
                z.id = Utils.ByteaToInt(this.inBuffer, offset);
                offset += 4;
                int nameLen = Utils.ByteaToInt(this.inBuffer, offset);
                offset += 4;
                if (!inBounds(offset, nameLen) || !inBounds(offset + nameLen, 16)) {
                    return;
                }
                z.name = Utils.Bytea1251ToString(this.inBuffer, offset, nameLen);
                offset += nameLen;
                z.inCost = Utils.ByteaToFloat(this.inBuffer, offset);
                offset += 4;
                z.outCost = Utils.ByteaToFloat(this.inBuffer, offset);
                offset += 4;
                z.stopCost = Utils.ByteaToFloat(this.inBuffer, offset);
                offset += 4;
                coordsCount = Utils.ByteaToInt(this.inBuffer, offset);
                offset2 = offset + 4;
                z.coords.clear();
                for (j = 0; j < coordsCount; j++) {
                    if (!inBounds(offset2, 8)) {
                        return;
                    }
                    Utils.MapPoint mp = new Utils.MapPoint();
                    mp.lat = Utils.ByteaToFloat(this.inBuffer, offset2);
                    offset2 += 4;
                    mp.lon = Utils.ByteaToFloat(this.inBuffer, offset2);
                    offset2 += 4;
                    z.coords.add(mp);
                }
                offset = offset2;
                zones.add(z);
            }
            Message m = Message.obtain(this.recvDataHandler);
            m.what = HANDLER_NEW_ZONES;
            Bundle b = new Bundle();
            b.putInt("version", version);
            m.setData(b);
            this.recvDataHandler.sendMessage(m);
            return;
        }
        // A version-only message that matches the stored version does nothing.
        if (version != ZonesStorage.getZonesVersion()) {
            sendZonesReq();
        }
    }

	/**
	 * Connection loop for the life of the process: connect, handshake, read until the session
	 * fails, mark it down, repeat.
	 */
	private class ReadThread extends Thread implements Runnable {
		@Override
		public void run() {
			while (true) {
				// Idles in 300 ms steps while no address is set or stop() was called.
				if (!"".equals(address) && !isStopConnected) {
					SocketAddress socketAddress = new InetSocketAddress(address,
							port);
					try {
						// Every attempt waits 500 ms first, so a failing server is retried at most
						// about twice a second plus the connect time.
						sleep(500);
						// Long pause: up to 20 more waits of 500 ms (ten seconds), ended early
						// once the flag is cleared.
						if (longReconnectPause) {
							for (int i = 0; (longReconnectPause) && (i < 20);
									i++) {
								sleep(500);
							}
						}
						tcp = new Socket();
						// The connect gives up after 10 seconds, and the exception sends the loop
						// on to the next attempt.
						tcp.connect(socketAddress, 10000);
						// The state changes before the streams are assigned; in that window the
						// write helpers see a null stream and report not ready.
						setConnectionServerState(SERVER_CONNECTED);
						inputStream = tcp.getInputStream();
						outputStream = tcp.getOutputStream();
						// Handshake order: version, protocol, extra protocol, then auth, all
						// uncached.
						sendVersion();
						sendProtoVersion();
						sendExtraProtoVersion();
						sendAuth();
						// Blocks until the session fails.
						readThreadProc();
						tcp.close();
					} catch (Exception e) {
						Logger.error("ReadThread " + e.toString());
					}
					// Reached after a normal or a failed session; clearing the streams makes sends
					// report not ready until the next connect.
					setConnectionServerState(SERVER_DISCONNECTED);
					tcp = null;
					inputStream = null;
					outputStream = null;
				} else {
					try {
						sleep(300);
					} catch (InterruptedException e) {}
				}
			}
		}
	}
	
	/**
	 * Body: version and flag byte, then with flag 1 a count and 16 bytes per path: id, from zone,
	 * to zone and cost.
	 */
	private void recvZonePaths() {
		int offset = 0, version, length;
		boolean notOnlyVersion;
		Message m;
		Bundle b;

		version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		notOnlyVersion = inBuffer[offset] == 1;
		offset += 1;
		if (notOnlyVersion) {
			length = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			zonePaths.clear();
			for (int i = 0; i < length; i++) {
				ZonePath zp = new ZonePath();
				zp.id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				zp.fromZone = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				zp.toZone = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				zp.cost = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;
				zonePaths.add(zp);				
			}
			
			m = Message.obtain(recvDataHandler); 
			m.what = HANDLER_NEW_ZONE_PATHS;
			b = new Bundle();
			b.putInt("version", version);
			m.setData(b);
			recvDataHandler.sendMessage(m);
		} else if (version != ZonesStorage.getZonePathsVersion()) {
			sendZonePathsReq();
		}		
	}

	/**
	 * Body: market count, then per market its id and tariff count, per tariff its id and city
	 * count, per city its id, name and points. Cities attach to tariffs already in
	 * newFullMarketTariffsList, so this must follow recvMarketTariffs; cities of unknown tariffs
	 * are parsed and dropped to keep the offset aligned.
	 */
	private void recvMarketTariffsExtraInfo() {
		int offset = 0, taxiMarketId, taxiMarketsCount, marketTariffid, marketTariffsCount, strLen, rangesCount, citiesCount;

		taxiMarketsCount = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		for (int i = 0; i < taxiMarketsCount; i++) {
			taxiMarketId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			marketTariffsCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			for (int j = 0; j < marketTariffsCount; j++) {
				marketTariffid = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				MarketTariff mt = null;
				
				for (int k = 0; k < newFullMarketTariffsList.size(); k++) {
					if (newFullMarketTariffsList.get(k).taxiMarketId == taxiMarketId) {
						for (int m = 0; m < newFullMarketTariffsList.get(k).marketTariffs.size(); m++) {
							if (newFullMarketTariffsList.get(k).marketTariffs.get(m).id == marketTariffid) {
								mt = newFullMarketTariffsList.get(k).marketTariffs.get(m);
								break;
							}
						}
						break;
					}
				}
								
				citiesCount = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				
				// Cities are replaced, not merged, for each tariff found.
				if (mt != null) {
					mt.cities.clear();
				}
				
				for (int k = 0; k < citiesCount; k++) {
					CityRanges.City city = new CityRanges.City();
					city.id = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					strLen = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					city.name = Utils.Bytea1251ToString(inBuffer, offset, strLen);
					offset += strLen;
					rangesCount = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					
					city.points.clear();
					for (int m = 0; m < rangesCount; m++) {
						Utils.MapPoint mp = new Utils.MapPoint();
						mp.lat = Utils.ByteaToFloat(inBuffer, offset);
						offset += 4;
						mp.lon = Utils.ByteaToFloat(inBuffer, offset);
						offset += 4;
						city.points.add(mp);
					}
					
					if (mt != null) {
						mt.cities.add(city);
					}
				}
			}
		}
		
		// Posted whether or not any tariff matched.
		Message m = Message.obtain(recvDataHandler); 
		m.what = HANDLER_MARKET_TARIFFS_EXTRA_INFO;
		recvDataHandler.sendMessage(m);
	}
	
	/**
	 * Body byte 1 decides the bill display: shown only for the value 1.
	 */
	private void recvTaximeterOptions() {
		int offset = 0; 
		
		offset += 1; // skip the first byte

		TaximeterData.setShowBill(inBuffer[offset] == 1);
	}

	/**
	 * Sets the server and credentials that ReadThread and sendAuth read; a non-empty address
	 * starts connection attempts on the next loop pass.
	 */
	public void setConnectParams(String address, int port, int login,
			int passHash, int carId) {
		this.address = address;
		this.port = port;
		this.login = login;
		this.passHash = passHash;
		this.carId = carId;
	}

	/**
	 * Body: length and text of comma-separated minutes. Digits are collected and other characters
	 * ignored; each comma or the last character closes a value, zeros are dropped and at most 8
	 * values are kept. Example: "5, 10,0,15" gives [5, 10, 15].
	 */
	private void recvMinutesTemplates() {
		int offset = 0, i, len;
		String str, value;
		Message m;
		Bundle b;
		int[] min, minutes;

		len = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		str = Utils.Bytea1251ToString(inBuffer, offset, len);
		// The same text as last time is not posted again.
		if (str.equals(lastMinutesTemplatesStr))
			return;
		offset += len;

		if (len > 0) {
			int j = 0, v;
			min = new int[8];
			value = "";
			for (i = 0; i < len; i++) {
				if ((str.charAt(i) >= '0') && (str.charAt(i) <= '9')) {
					value += str.charAt(i);
				}
				if ((str.charAt(i) == ',') || (i == len - 1)) {
					if (value != "") {
						try {
							v = Integer.parseInt(value);
						} catch (NumberFormatException e) {
							v = 0;
						}
						if ((v != 0) && (j < min.length)) {
							min[j++] = v;
						}
					}
					value = "";
				}
			}
			minutes = new int[j];
			for (i = 0; i < j; i++) {
				minutes[i] = min[i];
			}
		} else {
			minutes = new int[0];
		}

		m = Message.obtain(recvDataHandler);
		m.what = HANDLER_MINUTES_TEMPLATES;
		b = new Bundle();
		b.putIntArray("minutes", minutes);
		m.setData(b);
		recvDataHandler.sendMessage(m);
		// Remembered after posting, for the next comparison.
		lastMinutesTemplatesStr = str;
	}

	/**
	 * Body: version and flag byte, then with flag 1 a count and length-prefixed names, empty names
	 * dropped. With only a version, a different stored version requests the list.
	 */
	private void recvMessageTemplates() {
		int offset = 0, version;
		boolean notOnlyVersion;
		Message m;
		Bundle b;

		int i, count, len;
		String name;

		version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		notOnlyVersion = inBuffer[offset] == 1;
		offset += 1;
		if (notOnlyVersion) {
			msgTemplatesList.clear();

			count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			for (i = 0; i < count; i++) {
				len = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				name = Utils.Bytea1251ToString(inBuffer, offset, len);
				offset += len;
				if (!name.equals(""))
					msgTemplatesList.add(name);
			}

			m = Message.obtain(recvDataHandler);
			m.what = HANDLER_MSG_TEMPLATES;
			b = new Bundle();
			b.putInt("version", version);
			m.setData(b);
			recvDataHandler.sendMessage(m);

		} else { // version only
			if (version != DrvMessages.getVersionTemplates()) {
				sendMsgTemplateReq();
			}
		}
	}

	/**
	 * Uncached one-byte online or offline frame.
	 */
	public void sendOnShift(boolean b) {
		int offset = 0;
		if (b)
			outBuffer[offset++] = Consts.MSGID_ONLINE;
		else
			outBuffer[offset++] = Consts.MSGID_OFFLINE;

		writeBuffer(outBuffer, offset);
	}

	/**
	 * Cached alarm byte; the alarm callback fires on delivery.
	 */
	public void sendAlarm() {
		writeOneByteCache(Consts.MSGID_ALARM);
	}

	/**
	 * Uncached empty-body request for the templates.
	 */
	private void sendMsgTemplateReq() {
		int offset = 0;

		offset += prepareUniMsgHead(outBuffer, offset,
				Consts.UNI_EXTRA_MESSAGE_TEMPLATES, 0);
		writeBuffer(outBuffer, offset);

	}

	/**
	 * Body: order id, text size and text. Only when Orders holds this order is currentOrder
	 * rebuilt and the change acknowledged; the extra-info lists that follow target CHANGED_ORDER,
	 * and list 4 posts the change.
	 */
	private void recvResendChangedOrder() {
		int offset = 0, orderId, strsize;
		String order;

		meetOrderExtraInfoFor = MeetOrderExtraInfoFor.CHANGED_ORDER;
		orderId = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		strsize = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		order = Utils.Bytea1251ToString(inBuffer, offset, strsize);
		if ((Orders.getCurrentOrder() != null)
				&& (Orders.getCurrentOrder().id == orderId)) {
			currentOrder = new OrderListItem();
			currentOrder.id = orderId;
			parseOrder(order, currentOrder);
			offset = prepareUniMsgHead(outBuffer, 0,
					Consts.UNI_EXTRA_RESEND_CHANGED_ORDER, 0);
			writeBufferCache(outBuffer, offset, false, null);
		}
	}

	/**
	 * Suppresses the next dispatcher-cancel notice, posts the success flag (byte 0 nonzero), then
	 * acknowledges with a cached frame.
	 */
	private void recvOrderFinishedByDisp() {
		ignoreNextOrderCancelDispMsg = true;
		boolean success = inBuffer[0] != 0;
		Bundle b = new Bundle();
		b.putBoolean("success", success);
		sendDataHandler(HANDLER_ORDER_FINISHED_BY_DISP, b);

		int offset = prepareUniMsgHead(outBuffer, 0,
				Consts.UNI_EXTRA_ORDER_FINISHED_BY_DISP, 0);
		writeBufferCache(outBuffer, offset, false, null);
	}

	/**
	 * Suppresses the next another-driver notice, posts the break notice, then acknowledges with a
	 * cached frame.
	 */
	private void recvCantGetOrderCrewOnBreak() {
		ignoreNextOrderAnotherDriverMsg = true;

		sendDataHandler(HANDLER_CANT_GET_ORDER_CREW_ON_BREAK, null);

		int offset = prepareUniMsgHead(outBuffer, 0,
				Consts.UNI_EXTRA_CANT_GET_ORDER_CREW_ON_BREAK, 0);
		writeBufferCache(outBuffer, offset, false, null);
	}

	/**
	 * Posts a code with an optional Bundle to recvDataHandler.
	 */
	private void sendDataHandler(int what, Bundle b) {
		Message m = Message.obtain(recvDataHandler);
		m.what = what;
		if (b != null)
			m.setData(b);
		recvDataHandler.sendMessage(m);
	}

	/**
	 * Body: the block period in seconds.
	 */
	private void recvBlockTime() {
		int offset = 0;
		int blockPeriodSeconds = Utils.ByteaToInt(inBuffer, offset);
		Bundle b = new Bundle();
		b.putInt("blockPeriodSeconds", blockPeriodSeconds);
		sendDataHandler(HANDLER_BLOCK_TIME, b);
	}

	/**
	 * Body: count and version, then per tariff an id, a length-prefixed name and the exec bytes; a
	 * new list is built on every call.
	 */
	private void recvTariffs() {
		int offset = 0, count, version, nameLen, execLen;
		TariffStorage.Tariff t;

		tariffsList = new ArrayList<TariffStorage.Tariff>();
		count = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		for (int i = 0; i < count; i++) {
			t = new TariffStorage.Tariff();
			t.id = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			nameLen = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			t.name = Utils.Bytea1251ToString(inBuffer, offset, nameLen);
			offset += nameLen;
			execLen = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			t.exec = new byte[execLen];
			for (int j = 0; j < execLen; j++) {
				t.exec[j] = inBuffer[offset + j];
			}
			offset += execLen;
			tariffsList.add(t);
		}

		Bundle b = new Bundle();
		b.putInt("version", version);
		sendDataHandler(HANDLER_TARIFFS, b);
	}

	/**
	 * Body: count, then per account the pay system and the account, each with a 4-byte length.
	 */
	private void recvTermAccounts() {
		int offset = 0, count, len;
		TermAccount ta;

		termAccounts = new ArrayList<TermAccount>();
		count = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		for (int i = 0; i < count; i++) {
			ta = new TermAccount();
			len = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			ta.paySystem = Utils.Bytea1251ToString(inBuffer, offset, len);
			offset += len;
			len = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			ta.account = Utils.Bytea1251ToString(inBuffer, offset, len);
			offset += len;
			termAccounts.add(ta);
		}
		sendDataHandler(HANDLER_TERM_ACCOUNTS, null);
	}

	/**
	 * Body: the tariff shifts version and the current shift id. A different version requests the
	 * full shift list before the id is posted.
	 */
	private void recvTariffShiftsVersion() {
		int offset = 0, l = 0, version, id;

		version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		if (version != TariffShifts.getVersion()) {
			l = prepareUniMsgHead(
					outBuffer,
					l,
					Consts.UNI_EXTRA_TARIFF_SHIFT_EXEC_REQ,
					0);
			writeBufferCache(outBuffer, l, false, null);
		}
		id = Utils.ByteaToInt(inBuffer, offset);
		Bundle b = new Bundle();
		b.putInt("id", id);
		sendDataHandler(HANDLER_MY_TARIFF_SHIFT, b);
	}

	/**
	 * Same layout as recvTariffs: count, version, then id, name and exec bytes per shift.
	 */
	private void recvTariffShifts() {
		int offset = 0, count, version, nameLen, execLen;
		TariffShifts.TariffShift ts;

		tariffShiftsList = new ArrayList<TariffShifts.TariffShift>();
		count = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		for (int i = 0; i < count; i++) {
			ts = new TariffShifts.TariffShift();
			ts.id = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			nameLen = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			ts.name = Utils.Bytea1251ToString(inBuffer, offset, nameLen);
			offset += nameLen;
			execLen = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			ts.exec = new byte[execLen];
			for (int j = 0; j < execLen; j++) {
				ts.exec[j] = inBuffer[offset + j];
			}
			offset += execLen;
			tariffShiftsList.add(ts);
		}
		Bundle b = new Bundle();
		b.putInt("version", version);
		sendDataHandler(HANDLER_TARIFF_SHIFTS, b);
	}

	/**
	 * True when Android reports any active network, whether or not it reaches the server.
	 */
	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) Core.getMainContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else {
			return true;
		}
	}

	// Отправка накопившихся сообщений из кэша
	private void sendCacheMessages() {
		// Writes each cached frame followed by an id frame carrying that frame's id. Called from
		// recvProperties on the reader thread while the session's stream exists.
		if (!mMessageBox.isEmpty()) {
			int offset = 0;

			byte[] msgBuf;
			MessageBox.CacheMessage cmsg;
			for (int i = 0; i < mMessageBox.getSize(); i++) {
				cmsg = mMessageBox.pull(i);
				msgBuf = cmsg.body;
				try {
					outputStream.write(msgBuf, 0, msgBuf.length);
					offset = prepareUniMsgHead(outBuffer, 0,
							Consts.UNI_EXTRA_MESSAGE_ID, 4);
					Utils.IntToBytea(outBuffer, offset, cmsg.id);
					offset += 4;
					outputStream.write(outBuffer, 0, offset);
				} catch (IOException e) {
					e.printStackTrace();
				}
				incOutTraffic(msgBuf.length);
			}
		}
	}

	// Удаление сообщений пришедщих с сервера из очереди и (при наличии), из
	// хранилища данных
	private void removeCacheMessages(int pMsgId) {
		// When the id belongs to a saved order, every stored order with that id is deleted
		// together with its id record; the frame is then removed from the cache.
		if (mMessageBox != null) {
			if (!mMessageBox.isEmpty()) {
				if (mOrderStorage != null) {
					if (mOrderStorage.msgIdExists(pMsgId)) {
						ArrayList<OrderBox> obArray = mOrderStorage
								.loadOrders();
						if (obArray != null) {
							OrderBox ob;
							for (int i = 0; i < obArray.size(); i++) {
								ob = obArray.get(i);
								if (ob.getOrderMsgId() == pMsgId) {
									mOrderStorage.removeOrder(ob.getOrderId(),
											ob.isBorder());
									mOrderStorage.removeMsgId(pMsgId);
								}
							}
						}
					}

				}

				mMessageBox.removeMsg(pMsgId);
			}
		}
	}
	
	/**
	 * Sorts the saved orders and resends them. Non-border orders go out as terminations, but only
	 * when getCountSimples is above 0; then each border order goes out as a start followed by a
	 * termination.
	 */
	private void sendSavedOrders() {
		OrderStorage orderStorage = new OrderStorage(Core.getMainContext());
		int storageSize = orderStorage.getOrdersCount();
		if (storageSize > 0) {
			ArrayList<OrderBox> orders = orderStorage.loadOrders();
			if (orders != null) {
				Collections.sort(orders);
				storageSize = orders.size();	// a stored file that cannot be read is left out of orders
				int sampleSize = orderStorage.getCountSimples();
				if (sampleSize > 0) {
					// Each resend goes through writeBufferCache with save true, so it gets a new
					// message id and is saved again under it.
					for (int i = 0; i < storageSize; i++) {
						// Если заказ не транзитный, делаем упрощённую реализацию
						if (orders.get(i).isBorder() == false) {
							sendTerminateOrder(orders.get(i));
						}
					}
					for (int i = 0; i < storageSize; i++) {
						// Если заказ транзитный - запускаем на серваке и сразу
						// закрываем
						if (orders.get(i).isBorder()) {
							sendStartBorderOrder(orders.get(i).getBorderTariff());
							sendTerminateBorder(orders.get(i));
						}
					}
				} else {
					// Если не имеем завершённых заказов, то сразу отправляем
					// все транзитники
					for (int i = 0; i < storageSize; i++) {
						// Если заказ транзитный - запускаем на серваке и сразу
						// закрываем
						if (orders.get(i).isBorder()) {
							sendStartBorderOrder(orders.get(i).getBorderTariff());
							sendTerminateBorder(orders.get(i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Body: parking id and release time; the time is turned into ms through Utils.unixTime2Date.
	 */
	public void recvDriverReleaseParkAndTime() {
		int offset = 0;
		try {
			int driverReleaseParkId = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			int releaseTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;

			Bundle b = new Bundle();
			b.putInt("parkId", driverReleaseParkId);
			b.putLong("time", Utils.unixTime2Date(releaseTime).getTime());
			sendDataHandler(HANDLER_RELEASE_PARK_ID_AND_TIME, b);
		} catch (Exception e) {
			Logger.error("recvDriverReleaseParkAndTime" + e.toString());
		}
	}

	/**
	 * Writes straight to outputStream, uncached and without the connection-state check; any
	 * failure, a missing stream included, is logged and cuts the session.
	 */
	public void sendDriverReleaseParkAndTime() {
		try {
			int offset = 0;
			int parkId = Core.getDriverReleaseParkId();
			Date releaseTime = new Date(Core.getDriverReleaseTime());

			offset += prepareUniMsgHead(outBuffer, 0, Consts.UNI_EXTRA_DRIVER_RELEASE_PARK_AND_TIME, 8);

			Utils.IntToBytea(outBuffer, offset, parkId); offset += 4;
			Utils.IntToBytea(outBuffer, offset, Utils.date2UnixTime(releaseTime)); offset += 4;

			outputStream.write(outBuffer, 0, offset);
		} catch (Exception e) {
			Logger.error("sendDriverReleaseParkAndTime" + e.toString());
			disconnect();
		}
	}

	/**
	 * Body: the server time as a 4-byte value. The delta is server time minus local time in ms,
	 * positive when the server clock is ahead.
	 */
	public void recvExtraServerTime() {
		int offset = 0;
		try {
			int serverTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			long serverTimeDelta = Utils.unixTime2Date(serverTime).getTime() - System.currentTimeMillis();

			Bundle b = new Bundle();
			b.putLong("serverTimeDelta", serverTimeDelta);
			sendDataHandler(HANDLER_EXRTA_SERVER_TIME, b);
		} catch (Exception e) {
			Logger.error("recvExtraServerTime" + e.toString());
		}
	}}
