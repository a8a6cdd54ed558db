/*
 * Compile-time constants shared across the app: platform and protocol identifiers, names of
 * private data files, byte message identifiers, short codes for universal extra messages,
 * delimiter characters inside order strings, order type letters and primitive field sizes. All are
 * static final primitives or strings, so the compiler inlines them into the classes that use them.
 * Changing a value therefore needs those classes rebuilt too, not just this one.
 */
package ru.zenrenix.taxi064.consts;

public class Consts {
	/**
	 * Declared as byte, so the value must stay within -128..127.
	 */
	public static final byte PLATFORM_ID = 3;
	public static final boolean DEBUG = true;

	/**
	 * The text and short forms are separate literals and nothing derives one from the other, so a
	 * version change must update both by hand.
	 */
	public static final String EXTRA_PROTO_VERSION_STR = "44";
	public static final short EXTRA_PROTO_VERSION = 68;
	/**
	 * Same pairing as above: the string and the short are kept independently.
	 */
	public static final String PROTO_VERSION_STR = "3.0.0";
	public static final short PROTO_VERSION = 768;
	public static final String URL_2CAN_STR = "http://test.api1.2can.ru";
	public static final byte SOFTWARE_ID = 0;

	/**
	 * Earlier names with an .xml extension; the current names below use .dat.
	 */
	public static final String FILE_OLD_NAME_CITY = "cities.xml";
	public static final String FILE_OLD_NAME_TAXOM = "taximeter.xml";
	public static final String FILE_OLD_NAME_TARIF = "Tariffs.xml";
	public static final String FILE_OLD_NAME_MARKET_TARIF = "MarketTariffs.xml";

	public static final String FILE_NAME_CITY = "cities.dat";
	public static final String FILE_NAME_TAXOM = "taximeter.dat";
	public static final String FILE_NAME_TWO_CAN = "";
	public static final String FILE_NAME_TARIF = "Tariffs.dat";
	public static final String FILE_NAME_MARKET_TARIF = "MarketTariffs.dat";
	public static final String FILE_NAME_TARIF_SHIFTS = "tariffShifts.dat";
	/**
	 * Passed by ZonesStorage to openFileInput and openFileOutput, so it must be a bare name in the
	 * app's private files directory; Android rejects names that contain a path separator there.
	 */
	public static final String FILE_NAME_ZONES = "Zones.dat";

	public static final String MAGIC_KEY = "";
	public static final String FLURRY_KEY = "";

	/**
	 * Plain int identifiers; nothing in this class links them to the other numbered groups.
	 */
	public static final int STRING_DRIVER_ONLINE = 1;
	public static final int STRING_DELIMITER = 4;

	/**
	 * Market type codes run 0..2, with 0 as the unknown case; the MERKET spelling is part of the
	 * names that callers reference.
	 */
	public static final int TAXI_MERKET_TYPE_UNKNOWN = 0;
	public static final int TAXI_MERKET_TYPE_OEC = 1;
	public static final int TAXI_MERKET_TYPE_YANDEX = 2;

	/**
	 * Byte widths of Java's byte, short, int and float, which are 1, 2, 4 and 4 by the language
	 * definition; a float field therefore takes the same room as an int.
	 */
	public static final int BYTE_SIZE = 1;
	public static final int SHORT_SIZE = 2;
	public static final int INT_SIZE = 4;
	public static final int FLOAT_SIZE = 4;

	/**
	 * Each message identifier below is distinct, and all fit in a byte. The numbering has gaps (2,
	 * 3, 7, 23, 37, 38 and 40 are not defined here), so a new id must not be placed in a gap by
	 * assuming it is free elsewhere.
	 */
	public static final byte MSGID_SOFTWARE_VERSION = 0;
	public static final byte MSGID_PING = 1;
	public static final byte MSGID_AUTH = 4;
	public static final byte MSGID_PROTO_VERSION = 5;
	public static final byte MSGID_PARK_LIST = 6;
	public static final byte MSGID_PARK_CARS = 8;
	public static final byte MSGID_PARK_REG = 9;
	public static final byte MSGID_PARK_ORDERS = 10;
	public static final byte MSGID_GET_ORDER = 11;
	public static final byte MSGID_ORDER_CANCEL_DRV = 12;
	public static final byte MSGID_ORDER_ACCEPTED = 13;
	public static final byte MSGID_ORDER_TERMINATE = 14;
	public static final byte MSGID_MESSAGE = 15;
	public static final byte MSGID_ONLINE = 16;
	public static final byte MSGID_OFFLINE = 17;
	public static final byte MSGID_MESSAGE_DELIV = 18;
	public static final byte MSGID_ORDER_CANCEL_DIS = 19;
	public static final byte MSGID_ORDER_INCOMING = 20;
	public static final byte MSGID_ORDER_DRIVER_CONFIRMED = 21;
	public static final byte MSGID_PARK_POSITION = 22;
	public static final byte MSGID_GET_PREORDER = 24;
	public static final byte MSGID_GET_BALANCE = 25;
	public static final byte MSGID_ALARM = 26;
	public static final byte MSGID_PROPERTIES = 27;
	public static final byte MSGID_ATPLACE = 28;
	public static final byte MSGID_INSIDE = 29;
	public static final byte MSGID_AUTH_COLLISION = 30;
	public static final byte MSGID_GPS_COORDS = 31;
	public static final byte MSGID_CLIENT_ABSENT = 32;
	public static final byte MSGID_CONNECTIONS_OVERFLOW = 33;
	public static final byte MSGID_ORDER_ANOTHER_DRIVER = 34;
	public static final byte MSGID_ORDER_TARIFF_REQ = 35;
	public static final byte MSGID_ORDER_CITYRANGE_REQ = 36;
	public static final byte MSGID_ORDER_ROUTE = 39;
	public static final byte MSGID_BORDER_ORDER = 41;
	public static final byte MSGID_RUSH_HOUR = 42;
	public static final byte MSGID_UNI_MESSAGE = 43;
	/**
	 * The highest message id defined here; the stray space before the semicolon has no effect.
	 */
	public static final byte MSGID_NO_ORDER_AFTER_AUTH = 44 ;

	/**
	 * Short codes for universal extra messages. They rise strictly through the list, grouped by
	 * blank lines, so each is unique. Gaps exist at 7, 38 to 40, 54, 67 and 74 to 79.
	 */
	public static final short UNI_EXTRA_PROTO_VERSION = 1;
	public static final short UNI_EXTRA_TARIFF_SHIFT_INFO = 2;
	public static final short UNI_EXTRA_TARIFF_SHIFT_LIST = 3;
	public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST = 4;
	public static final short UNI_EXTRA_DRIVER_INFO = 5;
	public static final short UNI_EXTRA_ORDER_BILL = 6;

	public static final short UNI_EXTRA_BORDER_STATE = 8;
	public static final short UNI_EXTRA_TAXIMETER_STATE = 9;
	public static final short UNI_EXTRA_FILES = 10;

	public static final short UNI_EXTRA_PHONE_ACCESS = 11;
	public static final short UNI_EXTRA_RESEND_CHANGED_ORDER = 12;
	public static final short UNI_EXTRA_SHIFTS_PLAN = 13;
	public static final short UNI_EXTRA_BUY_SHIFT = 14;
	public static final short UNI_EXTRA_SHIFTS_HISTORY = 15;
	public static final short UNI_EXTRA_SELL_SHIFT = 16;
	public static final short UNI_EXTRA_SET_BORDER_RESULT = 17;
	public static final short UNI_EXTRA_TARIFFS_LIBRARY_INFO = 18;
	public static final short UNI_EXTRA_AUTO_START_TAXIMETER = 19;

	/**
	 * Several ORDER_EXTRA_INFO_LIST variants are numbered _2 up to _12 with unrelated codes, so
	 * the suffix is not the code.
	 */
	public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_2 = 20;
	public static final short UNI_EXTRA_DRIVER_BUSY = 21;
	public static final short UNI_EXTRA_TAXIMETER_OPTIONS = 22;
	public static final short UNI_EXTRA_USE_SMENS = 23;

	public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_3 = 24;
	public static final short UNI_EXTRA_TARIFFS_WAITING_OPTIONS = 25;
	public static final short UNI_EXTRA_AUTH_ERROR_CODE = 26;
	public static final short UNI_EXTRA_SHIFTS_PLAN_EXTRA_INFO = 27;
	public static final short UNI_EXTRA_SHIFTS_HISTORY_EXTRA_INFO = 28;

	public static final short UNI_EXTRA_CLIENT_NAME_ACCESS = 29;
	public static final short UNI_EXTRA_CREW_STATES = 30;
	public static final short UNI_EXTRA_CUR_CREW_STATE = 31;

	public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_4 = 32;
	public static final short UNI_EXTRA_BORDER_CREW_STATE = 33;
	public static final short UNI_EXTRA_ALLOW_BY_TIME = 34;
	public static final short UNI_EXTRA_SHOW_TARIFF_IN_ORDER_INFO = 35;
	public static final short UNI_EXTRA_DRIVER_TERM_ACCOUNTS = 36;

	public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_5 = 37;

	public static final short UNI_EXTRA_ORDERS_HISTORY = 41;
	public static final short UNI_EXTRA_ALLOW_CANCEL_PRIOR_ORDER = 42;
	public static final short UNI_EXTRA_PRIOR_ORDER_CANCEL_DRV = 43;
	public static final short UNI_EXTRA_CANT_GET_ORDER_CREW_ON_BREAK = 44;
	public static final short UNI_EXTRA_MESSAGE_TEMPLATES = 45;

	public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_6 = 46;
	public static final short UNI_EXTRA_ORDER_BACK_WAY_VALUE = 47;
	public static final short UNI_EXTRA_ALLOW_ORDERS_HISTORY = 48;
	public static final short UNI_EXTRA_GPS_WAY_CORRECTION_KOEF = 49;

	public static final short UNI_EXTRA_ALL_CITIES_INFO = 50;
	public static final short UNI_EXTRA_SOCKET_DISCONNECT_TIMEOUT = 51;
	public static final short UNI_EXTRA_GPRS_NEWS_LIST = 52;
	public static final short UNI_EXTRA_GPRS_NEWS_ITEM_REQ = 53;
	public static final short UNI_EXTRA_RESTORE_TAXIMETER_STATE = 55;
	public static final short UNI_EXTRA_BLOCK_TIME = 56;
	public static final short UNI_EXTRA_ORDER_FINISHED_BY_DISP = 57;
	public static final short UNI_EXTRA_MINUTES_TEMPLATES = 58;
	public static final short UNI_EXTRA_MESSAGE_ID = 59;
	public static final short UNI_EXTRA_CANCEL_ORDER_REFUSE = 60;

	public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_7 = 61;
	public static final short UNI_EXTRA_MY_PRIOR_ORDERS_UPDATED = 62;

	public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_8 = 63;
	public static final short UNI_EXTRA_TARIFFS_EXTRA_INFO = 64;
	public static final short UNI_EXTRA_TAXIMETER_BILL_INFO = 65;
	/**
	 * The EXRTA spelling is part of the constant's name and must be kept as-is wherever it is
	 * referenced.
	 */
	public static final short UNI_EXRTA_SERVER_TIME = 66;

	public static final short UNI_EXTRA_TARIFF_EXEC_REQ = 68;

	public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_9 = 69;
	public static final short UNI_EXTRA_ORDERS_HISTORY_2 = 70;
	public static final short UNI_EXTRA_TARIFF_ACCESS = 71;
	public static final short UNI_EXTRA_SET_CREW_CAR = 72;
	public static final short UNI_EXTRA_PAYMENT_TYPE_ACCESS = 73;

	public static final short UNI_EXTRA_CALC_SUM_PARAMS = 80;
	public static final short UNI_EXTRA_TARIFF_SHIFT_EXEC_REQ = 81;
	public static final short UNI_EXTRA_SHOW_STOP_BUTTON_IN_TAXIMETER = 82;

	public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_10 = 83;
	public static final short UNI_EXTRA_ORDERS_SORT_TYPE = 84;
	public static final short UNI_EXTRA_QUEUE_ORDERS_COUNT = 85;
	public static final short UNI_EXTRA_SET_ORDER_IN_QUEUE = 86;
	public static final short UNI_EXTRA_GET_MARKET_ORDER_REQ_SENT = 87;

	public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_11 = 88;
	public static final short UNI_EXTRA_MARKET_TARIFFS = 89;
	public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_12 = 90;

	/**
	 * The highest block of codes; a new code should take a value not already used above, such as
	 * 100.
	 */
	public static final short UNI_EXTRA_ZONES = 91;
	public static final short UNI_EXTRA_ZONE_PATHS = 92;
	public static final short UNI_EXTRA_SHOW_PAUSE_BUTTON_IN_TAXIMETER = 93;
	public static final short UNI_EXTRA_USE_DRIVER_RELEASE = 94;
	public static final short UNI_EXTRA_DRIVER_RELEASE_PARK_AND_TIME = 95;
	public static final short UNI_EXTRA_MARKET_TARIFFS_EXTRA_INFO = 96;
	public static final short UNI_EXTRA_ORDER_MARKET_CITY = 97;
	public static final short UNI_EXTRA_PARKS_STATES = 98;
	public static final short UNI_EXTRA_FREE_ORDERS_NOTIFY_OPTIONS = 99;

	/**
	 * Delimiter characters are control codes 1 to 11, excluding 4; they are not printable.
	 */
	public static final char ORDER_DELIM_SOURCE = 1;
	public static final char ORDER_DELIM_NAME = 2;
	public static final char ORDER_DELIM_DEST = 3;
	public static final char ORDER_DELIM_PRETIME = 5;
	public static final char ORDER_DELIM_COUNAME = 6;
	public static final char ORDER_DELIM_COUTARIFF = 7;
	public static final char ORDER_DELIM_COMMENT = 8;
	public static final char ORDER_DELIM_AMOUNT = 9;
	/**
	 * Value 10 is the same code as the newline character, so splitting order text on line breaks
	 * would also split at this delimiter.
	 */
	public static final char ORDER_DELIM_TYPE = 10;
	public static final char ORDER_DELIM_CLIENT_PHONE = 11;

	/**
	 * Order type letters are single case-sensitive chars: 'C', 'H' and 'O'.
	 */
	public static final char ORDER_TYPE_COMMON = 'C';
	public static final char ORDER_TYPE_HOURBY = 'H';
	public static final char ORDER_TYPE_OUTCOUNTRY = 'O';

	public static final boolean ERROR_LOG_ENABLED = true;
}
