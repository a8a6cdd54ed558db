/*
 * Caches the app's default SharedPreferences in static fields so the rest of the app can read
 * settings without going to storage, and builds network connection parameters from the stored
 * values. startUp must run first: it loads the store, registers the change listener and fills the
 * cache. Until then preferences is null, and every method that reads it throws
 * NullPointerException. Every stored change fires the listener, which notifies the optional
 * handler, marks the settings dirty and re-reads all cached fields. preferencesWasClosed uses that
 * dirty mark to push new connection parameters and drop the current connection. Setters write
 * through to the store, so their changes also go through the listener.
 */
package ru.zenrenix.taxi064;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import ru.zenrenix.taxi064.utils.Utils;

public class Preferences {

    /**
     * Default paths that refresh uses when the matching export path key is absent; they also seed
     * the cached fields.
     */
    public final static String DEFAULT_EXPORT_CITYGUIDE_FILE = "/sdcard/CityGuide/routes.dat";
    public final static String DEFAULT_EXPORT_NAVITEL_FILE = "/sdcard/NavitelContent/Routes/TMRoute.rte";
    /**
     * Null until startUp; almost every other method dereferences it.
     */
    private static SharedPreferences preferences = null;
    /**
     * Optional; when set, it receives an empty message with what 0 on each stored change.
     */
    private static Handler changeHandler = null;
    /**
     * Runs for every key change, including commits made by this class, so the setters and the
     * conflict handling in refresh also set the dirty flag. The key argument is ignored, and all
     * cached values are re-read each time.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener onChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String pKey) {
            if (changeHandler != null)
                changeHandler.sendEmptyMessage(0);
            preferencesWasChanged = true;
            refresh();
        }
    };
    /**
     * Set by the listener and cleared only by preferencesWasClosed, so several edits before the
     * settings close lead to a single parameter push and disconnect.
     */
    private static boolean preferencesWasChanged = false;

    public static void setChangeHandler(Handler pValue) {
        changeHandler = pValue;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Pushes the stored connection settings to the Network singleton without disconnecting. Port,
     * login and car id are stored as strings and parsed to ints with fallback 0. The password is
     * stored unhashed by setPassword and is hashed only here.
     */
    public static void connect() {
        Network.getInstance().setConnectParams(preferences.getString("address", ""),
                Utils.str2Int(preferences.getString("port", ""), 0),
                Utils.str2Int(preferences.getString("login", ""), 0),
                Utils.hashString(preferences.getString("password", "")),
                Utils.str2Int(preferences.getString("carid", "0"), 0));
    }

    /**
     * Must come before all other calls. refresh is called directly because registering the
     * listener does not replay the values already stored.
     */
    public static void startUp() {
        preferences = PreferenceManager.getDefaultSharedPreferences(Core.getMainContext());
        preferences.registerOnSharedPreferenceChangeListener(onChangeListener);
        refresh();
    }

    /**
     * Copies every cached setting out of the store; any key missing from the store takes the
     * default given in its read.
     */
    private static void refresh() {
        login = preferences.getString("login", "");
        autoBeginEndShift = preferences.getBoolean("autoStart", false);
        authBeforeStart = preferences.getBoolean("authBeforeStart", false);
        // Font value "0" means the small variant, and any other value means large. It is computed
        // before the theme so the theme branch can use it.
        smallTheme = preferences.getString("font", "0").equals("0");
        // Theme "0" selects the day styles, and anything else selects night. Example: theme "1"
        // with font "2" gives smallTheme false and Theme_Night_Large.
        if (preferences.getString("theme", "0").equals("0")) {
            if (smallTheme)
                theme = R.style.Theme_Day_Small;
            else
                theme = R.style.Theme_Day_Large;
        } else {
            if (smallTheme)
                theme = R.style.Theme_Night_Small;
            else
                theme = R.style.Theme_Night_Large;
        }
        noScreenTimeout = preferences.getBoolean("noScreenTimeout", false);
        freeOrderShowMessagePeriod = preferences.getString("freeOrderShowMessagePeriod", "");
        printerEnabled = preferences.getBoolean("usePrinter", false);

        // Grid sizes are stored as strings. The fallbacks 4, 2, 3 and 3 passed to str2Int match
        // the field initializers.
        portParkRows = Utils.str2Int(preferences.getString("portParkRows", ""), 4);
        portParkCols = Utils.str2Int(preferences.getString("portParkCols", ""), 2);
        landParkRows = Utils.str2Int(preferences.getString("landParkRows", ""), 3);
        landParkCols = Utils.str2Int(preferences.getString("landParkCols", ""), 3);

        messageSound = preferences.getString("messageSound", "");
        orderSound = preferences.getString("orderSound", "");
        freeOrderSound = preferences.getString("freeOrderSound", "");
        refuseSound = preferences.getString("refuseSound", "");
        intMessageSound = preferences.getString("intMessageSound", "");
        alertSound = preferences.getString("soundAlert", "");
        useExportNavitel = preferences.getBoolean("useExportNavitel", false);
        useExportShturmann = preferences.getBoolean("useExportShturmann", false);
        useTMNavigator = preferences.getBoolean("useTMNavigator", true);
        useCityGuide = preferences.getBoolean("useCityGuide", false);
        // Conflicting navigation options are resolved by switching one flag off in the store and
        // showing a toast. The commit also fires the listener, which calls refresh again so the
        // corrected value is re-read.
        if (useTMNavigator && useCityGuide) {
            preferences.edit().putBoolean("useCityGuide", false).commit();
            Core.showToastLong("Использование CityGuide будет отключен, т.к. используется TMNavigator", 0);
        }
        if (useTMNavigator && useExportShturmann) {
            preferences.edit().putBoolean("useExportShturmann", false).commit();
            Core.showToastLong("Экспорт в Shturmann будет отключен, т.к. используется TMNavigator", 0);
        }
        // Tests the flags read at the top of this pass, not the values just committed above.
        if (useCityGuide && useExportShturmann) {
            preferences.edit().putBoolean("useCityGuide", false).commit();
            Core.showToastLong("Использование CityGuide будет отключен, т.к. используется Shturmann", 0);
        }

        exportNavitelFile = preferences.getString("exportNavitelFile", Preferences.DEFAULT_EXPORT_NAVITEL_FILE);
        useExportCityGuide = preferences.getBoolean("useExportCityGuide", false);
        exportCityGuideFile = preferences.getString("exportCityGuideFile", Preferences.DEFAULT_EXPORT_CITYGUIDE_FILE);
        // The card reader type is stored as a string. Only 1 and 2 are tested by the reader
        // getters below, so any other value enables neither.
        cardReaderType = Utils.str2Int(preferences.getString("cardReader", "0"), 0);
        accountId = preferences.getString("accountId","");
        activateCode = preferences.getString("activationCode", "");
        // Pen width falls back to 15 and the pen colour index to 1; the index is turned into a
        // colour only in getColorPen.
        sizePen = Utils.str2Int(preferences.getString("sizePen", "15"),15);
        colorPen = Utils.str2Int(preferences.getString("colorPen", "1"),1);
        isResetDevice = preferences.getBoolean("restartDevice",false);
        isRestartTMDriver = preferences.getBoolean("restartTMDriver",false);
    }

    /**
     * Call when the settings screen closes; it does nothing unless a change was recorded. In that
     * case it resets the last auth error code, reloads the connection parameters the same way
     * connect does, and only then disconnects.
     */
    public static void preferencesWasClosed() {
        if (preferencesWasChanged) {
            preferencesWasChanged = false;
            Core.setLastAuthErrorCode(-2);
            Network.getInstance().setConnectParams(preferences.getString("address", ""),
                    Utils.str2Int(preferences.getString("port", ""), 0),
                    Utils.str2Int(preferences.getString("login", ""), 0),
                    Utils.hashString(preferences.getString("password", "")),
                    Utils.str2Int(preferences.getString("carid", "0"), 0));
            Network.getInstance().disconnect();
        }
    }

    // Логин пользователя (читается здесь т.к. удаотно кэшировать)
    private static String login = "";

    public static String getLogin() {
        return login;
    }

    /**
     * Updates the cache at once, then commits. The commit triggers the listener, which marks the
     * settings dirty, so a later preferencesWasClosed pushes new parameters and disconnects.
     */
    public static void setLogin(String pValue) {
        login = pValue;
        preferences.edit().putString("login", pValue).commit();
    }

    /**
     * The password is not cached; it is read from the store and hashed only when connection
     * parameters are built.
     */
    public static void setPassword(String pValue) {
        preferences.edit().putString("password", pValue).commit();
    }

    // Парметры кэшированные
    private static boolean autoBeginEndShift = false;

    public static boolean getAutoBeginEndShift() {
        return autoBeginEndShift;
    }

    private static boolean authBeforeStart = false;

    public static boolean getAuthBeforeStart() {
        return authBeforeStart;
    }

    /**
     * The initial value matches what refresh picks for stored font "0" and theme "0".
     */
    private static int theme = R.style.Theme_Day_Small;

    public static int getTheme() {
        return theme;
    }

    /**
     * True for either day style, whatever the font size.
     */
    public static boolean isDayTheme() {
        return (theme == R.style.Theme_Day_Small) || (theme == R.style.Theme_Day_Large);
    }

    private static boolean noScreenTimeout = false;

    public static boolean getNoScreenTimeout() {
        return noScreenTimeout;
    }

    // Главный экран: кол-во строк и столбцов
    private static int portParkRows = 4;
    private static int portParkCols = 2;
    private static int landParkRows = 3;
    private static int landParkCols = 3;

    public static int getPortParkRows() {
        return portParkRows;
    }

    public static int getPortParkCols() {
        return portParkCols;
    }

    public static int getLandParkRows() {
        return landParkRows;
    }

    public static int getLandParkCols() {
        return landParkCols;
    }

    // Мелкий ли шрифт
    private static boolean smallTheme = true;

    public static boolean isSmallTheme() {
        return smallTheme;
    }

    // Как часто показывать на главном экране сообщение о свободном заказе
    private static String freeOrderShowMessagePeriod = "";

    public static String getFreeOrderShowMessagePeriod() {
        return freeOrderShowMessagePeriod;
    }

    /**
     * Sound settings are kept and returned as raw strings, with an empty string when unset;
     * nothing in this class interprets them.
     */
    private static String messageSound = "";
    private static String orderSound = "";
    private static String freeOrderSound = "";
    private static String refuseSound = "";
    private static String intMessageSound = "";
    private static String alertSound = "";

    public static String getMessageSound() {
        return messageSound;
    }

    public static String getOrderSound() {
        return orderSound;
    }

    public static String getFreeOrderSound() {
        return freeOrderSound;
    }

    public static String getRefuseSound() {
        return refuseSound;
    }

    public static String getIntMessageSound() {
        return intMessageSound;
    }

    public static String getAlertSound() {
        return alertSound;
    }

    private static boolean useExportShturmann = false;

    public static boolean getUseExportShturmann() {
        return useExportShturmann;
    }

    /**
     * Defaults to true, matching the refresh default, so when the store holds no value it wins
     * both conflict checks that involve it.
     */
    private static boolean useTMNavigator = true;

    public static boolean getUseTMNavigator() {
        return useTMNavigator;
    }

    private static boolean useCityGuide = false;

    public static boolean getUseCityGuide() {
        return useCityGuide;
    }

    private static boolean useExportNavitel = false;

    public static boolean getUseExportNavitel() {
        return useExportNavitel;
    }

    /**
     * Seeded with the default path so the getter returns a path even before startUp.
     */
    private static String exportNavitelFile = Preferences.DEFAULT_EXPORT_NAVITEL_FILE;

    public static String getExportNavitelFile() {
        return exportNavitelFile;
    }

    private static boolean useExportCityGuide = false;

    public static boolean getuseExportCityGuide() {
        return useExportCityGuide;
    }

    private static String exportCityGuideFile = Preferences.DEFAULT_EXPORT_CITYGUIDE_FILE;

    public static String getExportCityGuideFile() {
        return exportCityGuideFile;
    }

    private static boolean printerEnabled = false;

    public static boolean usePrinter() {
        return printerEnabled;
    }

    /**
     * The default 0 matches neither getUseTwoCan nor getUseLifePay.
     */
    private static int cardReaderType = 0;
    private static String accountId = "";

    public static boolean getUseTwoCan() {
        return cardReaderType == 1;
    }

    public static boolean getUseLifePay() {
        return cardReaderType == 2;
    }

    /**
     * Stores the type as a string because refresh parses cardReader with str2Int. Example: 2 is
     * written as "2" and read back as 2, which makes getUseLifePay true.
     */
    public static void setUseCardReader(int pUseCashLess) {
        cardReaderType = pUseCashLess;
        preferences.edit().putString("cardReader", "" + pUseCashLess).commit();
    }

    public static String getAccountId() {
        return accountId;
    }
    private static String activateCode = "";
    public static String getActivateCode() {
        return activateCode;
    }

    private static int sizePen = 15;
    public static int getSizePen() {
        return sizePen;
    }
    private static int colorPen = 1;
    /**
     * Maps the stored index to a colour resource: 0 gray, 1 red, 2 orange, 3 green, 4 blue. Any
     * other index, negatives included, falls back to red, and the resource is looked up from the
     * main context on every call.
     */
    public static int getColorPen() {
        int resColor;
        switch (colorPen) {
            case 0:
                resColor = Core.getMainContext().getResources().getColor(R.color.gray);
                break;
            case 1:
                resColor = Core.getMainContext().getResources().getColor(R.color.red);
                break;
            case 2:
                resColor = Core.getMainContext().getResources().getColor(R.color.c_orange_day);
                break;
            case 3:
                resColor = Core.getMainContext().getResources().getColor(R.color.green);
                break;
            case 4:
                resColor = Core.getMainContext().getResources().getColor(R.color.blue);
                break;
            default:
                resColor = Core.getMainContext().getResources().getColor(R.color.red);
                break;
        }
        return resColor;
    }
    private static boolean isResetDevice = false;
    /**
     * Both restart flags are only cached here; no code in this class acts on them.
     */
    public static boolean getIsResetDevice(){
        return isResetDevice;
    }
    private static boolean isRestartTMDriver = false;
    public static boolean getIsRestartTMDriver() {
        return isRestartTMDriver;
    }
}
