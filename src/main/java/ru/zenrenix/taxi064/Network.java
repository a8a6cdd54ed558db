package ru.zenrenix.taxi064;

import android.os.Handler;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import ru.zenrenix.taxi064.misc.TaxiMarketTariffs;
import ru.zenrenix.taxi064.utils.MessageBox;
import ru.zenrenix.taxi064.utils.OrderStorage;

public class Network {

    private Socket tcp;
    private int port;
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * Volatile, so a reference written on one thread is seen by reads on any other thread without
     * taking a lock for the read.
     */
    private static volatile Network instance;
    
    /**
     * Static like the zone lists, so one flag covers all instances; it starts false.
     */
    private static boolean isStopConnected = false;

    /**
     * Static, so these lists are shared by every Network object and outlive any single instance.
     */
    private static ArrayList<Zone> zones = new ArrayList<Zone>();
    private static ArrayList<ZonePath> zonePaths = new ArrayList<ZonePath>();


    /**
     * Outgoing buffer of 1024 bytes.
     */
    private byte[] outBuffer = new byte[1024];
    /**
     * Incoming buffer of 1024*8 = 8192 bytes, eight times the outgoing one.
     */
    private byte[] inBuffer = new byte[1024*8];
    private MessageBox mMessageBox = new MessageBox();
    private int countMsgId = 0;
    private long lastIncomingDataTime = 0;

    /**
     * Starts at 1, which equals SERVER_DISCONNECTED, so the object counts as disconnected until
     * the state is changed.
     */
    private int networkState = 1;

    private int head;
    private int carId;
    private Thread readThread;
    private int login;


    private int passHash;
    /**
     * The two values networkState holds: 0x00 when connected and 0x01 when disconnected.
     */
    public static final int SERVER_CONNECTED	 = 0x00;
    public static final int SERVER_DISCONNECTED	 = 0x01;

    private String lastMinutesTemplatesStr;

    private OrderListItem currentOrder;
    private byte curOrderState;
    public ParkingItem ordersWOParkParking;
    public ParkingItem freePriorOrdersParking;


    // Handlers
    private Handler orderGetedHandler;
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

    private int socketDisconnectTimeout = 15000;
    private int disconectIncomingDataTime = 0;
    private int curOrderShowDelay;
    
    private int lastParkingReq;

    private OrderStorage mOrderStorage;

    private boolean longReconnectPause = false;
    
    private int lastCrewsParkId;

    // Parse Handler responses
    private final int HANDLER_AUTH_ERROR;
    /**
     * Like HANDLER_AUTH_ERROR above it, this and every HANDLER_ field below is final with no
     * initializer, so each constructor must assign every one of them exactly once or the class
     * will not compile.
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
    
    Handler recvDataHandler;
    
    private List<CrewState> crewStates;
    private List<ParkingItem> parkingList;
    private MeetOrderExtraInfoFor meetOrderExtraInfoFor;
    private ArrayList<OrderListItem> parkingOrders;
    private ArrayList<CarListItem> parkingCrews;
    private ArrayList<TariffStorage.Tariff> tariffsList;
    private ArrayList<TariffShifts.TariffShift> tariffShiftsList;
    private ArrayList<GeoPoint> route;
    private ArrayList<TermAccount> termAccounts;

    /**
     * Both are package-private and start at 0 until set.
     */
    int shiftsHistPage, shiftsHistPageCount;
    private ArrayList<Shifts.Shift> shiftsPlanList;
    private ArrayList<News.NewsHeaderItem> newsList;
    private int shiftsPlanTime;
    private ArrayList<Shifts.Shift> shiftsHistList;
    private ArrayList<OrderListItem> ordersHistoryList;
    
    private int ordersHistoryTime;
    private float totalOrderHistorySum;
    
    private  ArrayList<CityRanges.City> citiesList;

    NotifyFreeOrdersOptions notifyFreeOrdersOptions;
    
    CityRanges.City marketCity;

    ArrayList<TaxiMarketTariffs> newFullMarketTariffsList;
    
    private boolean lastBorderTermReq;
    boolean ignoreNextOrderCancelDispMsg;
    /**
     * Starts true, unlike the other boolean flags here, which start false.
     */
    private boolean firstAutoStartShift = true;
    private String address;
    
    private ArrayList<String> msgTemplatesList;

	private boolean ignoreNextOrderAnotherDriverMsg;


	// what the requested order extra info is for
	private enum MeetOrderExtraInfoFor {
		PARKING_ORDERS,
		INCOMING_ORDER,
		CHANGED_ORDER
	};
    
}
