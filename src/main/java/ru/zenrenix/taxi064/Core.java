/*
 * Holds the app-wide state of the driver client in one lazily created singleton plus many static
 * fields, and runs its start and stop sequence. setMainContext must come first; setStartUp then
 * installs a logging crash handler, posts the ongoing notification, connects Preferences, calls
 * loadData, starts GPS with two self-repeating handler timers, schedules the free-orders task on
 * the first start and starts Network. Other code feeds server data through the setters for
 * parkings, orders, crews and notification options, and Core redraws through
 * refreshParkingsHandler or shows results through MessageForm and custom toasts. closeApplication
 * reverses the start steps and sets startUp back to true, so the next start runs everything again.
 */
package ru.zenrenix.taxi064;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileWriter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.zenrenix.taxi064.SoundManager.SoundEvents;
import ru.zenrenix.taxi064.reader.CardReaderData;
import ru.zenrenix.taxi064.service.TMService;
import ru.zenrenix.taxi064.ui.AlarmAct;
import ru.zenrenix.taxi064.ui.MainAct;
import ru.zenrenix.taxi064.ui.TaximeterAct;
import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.Utils;

/**
 * Все данные о текущих настройках, состоянии и т.п. хранятся в основном в этом
 * классе или в классах, доступ к которым обеспечивается через методы этого.
 * */
public class Core {
    /**
     * Для реализации паттерна "одиночка".
     * */
    private static volatile Core instance;
    /**
     * Идентификатор уведомления в строке состояния
     * */
    public static final int NOTIFY_ID = 199;
    public static boolean sDriverCancelOrder = false;

    /**
     * Возвращает основной контекст приложения.
     * */
    public static Context getMainContext() {
        // Only when a TMService is registered is a lost context answered with a restart request;
        // the method still returns the current value, so callers can receive null right after that
        // request.
        if (getInstance().mainContext == null && tmService != null) {
            // контекст потерян - перезапускаем приложение
            tmService.restartApplication();
        }
        return (getInstance().mainContext);
    }

    // обновляет значок уведомления по состоянию соединения с сервером
    public static Handler networkStateUpdateHandler = new Handler() {
        // Handler() with no looper argument binds to the looper of the thread that initializes
        // Core, so the class is expected to be first touched from a thread that has one, normally
        // the main thread.
        @Override
        public void handleMessage(Message msg) {
            int icon;
            // what 0 is taken as connected and gets icon1 with "Подключились"; every other value,
            // such as the 1 that closeApplication removes from the queue, gets icon0 and "Нет
            // подключения".
            if (msg.what == 0) {
                Log.d("TEST", "msg/networkstate 1");
                icon = R.drawable.icon1;
                ParkListAct.setStatusText("Подключились");
            } else {
                Log.d("TEST", "msg/networkstate 0");
                icon = R.drawable.icon0;
                ParkListAct.setStatusText("Нет подключения");
            }
            // The notification is rebuilt under the same NOTIFY_ID as the one posted in
            // setStartUp, so it replaces that one; here a tap opens MainAct as a launcher entry
            // instead of ParkListAct.
            sNotificationManager = (NotificationManager) getInstance().mainContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            sNotification = new Notification(icon, "TMDriver", 0);
            sNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            sNewStartIntent = new Intent(getInstance().mainContext, MainAct.class);
            sNewStartIntent.setAction("android.intent.action.MAIN");
            sNewStartIntent.addCategory("android.intent.category.LAUNCHER");
            sPendingIntent = PendingIntent.getActivity(getMainContext().getApplicationContext(), 0, sNewStartIntent, 0);
            sNotification.setLatestEventInfo(getInstance().mainContext, getMainContext().getString(R.string.app_name), "", sPendingIntent);
            sNotificationManager.notify(NOTIFY_ID, sNotification);
        }
    };
    /**
     * These four are rebuilt on every network-state message and are read only inside that handler.
     */
    private static Intent sNewStartIntent;
    private static PendingIntent sPendingIntent;
    private static NotificationManager sNotificationManager;
    private static Notification sNotification;
    // контекст
    private Context mainContext;
    // признак запуска приложения
    private static boolean startUp = true;

    /**
     * Устанавливает основной контекст приложения.
     * */
    public static void setMainContext(Context context) {
        // Must run before setStartUp, because setStartUp and most messages dereference mainContext
        // to get system services and start activities.
        getInstance().mainContext = context;
    }

    /**
     * Возвращает признак запуска приложения.
     * */
    public static boolean getStartUp() {
        return startUp;
    }

    /**
     * Запускает приложение: уведомление, настройки, данные, GPS и работу с
     * сервером.
     * */
    public static void setStartUp(boolean value) {
        // вешаем глобальную обработку исключений
        startUp = value;
        // Installed on every call; the previous default handler is kept once, for chaining below.
        if (Thread.getDefaultUncaughtExceptionHandler() != exceptionHandler)
            oldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The check before this line matters for repeated starts: without it a second call would
        // store exceptionHandler as its own predecessor, and the chaining at the end of
        // uncaughtException would call itself without end.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        // показываем иконку в строке состояния
        NotificationManager mgr = (NotificationManager) getInstance().mainContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // определяем уведомление
        Notification note = new Notification(R.drawable.icon0, getMainContext().getString(R.string.app_name), 0);
        // постоянное уведомление
        note.flags |= Notification.FLAG_ONGOING_EVENT;
        // по нажатию запускаем окно стоянок
        Intent notificationIntent = new Intent(getInstance().mainContext, ParkListAct.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // подготавливаем отложенное намерение
        PendingIntent pendingIntent = PendingIntent.getActivity(getInstance().mainContext, 0, notificationIntent, 0);
        note.setLatestEventInfo(getInstance().mainContext, getMainContext().getString(R.string.app_name), "", pendingIntent);
        // добавляем уведомление
        mgr.notify(NOTIFY_ID, note);

        // включаем настройки
        Preferences.connect();

        // загружаем данные
        loadData();

        // включаем GPS
        LocationManager locManager = (LocationManager) getInstance().mainContext
                .getSystemService(Context.LOCATION_SERVICE);
        // The field is used directly here because the getInstance calls above have already created
        // the singleton.
        instance.startGPS(locManager);
        if (getSecondStart()) {
            // A `TimerTask` can be scheduled only once. Calling this method again while the flag
            // is still set makes `scheduleAtFixedRate` throw `IllegalStateException`. The first
            // run comes after 100 ms, then the task runs every 1000 ms. Checked before
            // Network.start, which clears the flag.
            freeOrdersNotifyTimer.scheduleAtFixedRate(freeOrdersNotify, 100, 1000L);
        }
        // включаем работу с сервером
        Network.getInstance().start();
        // анимация раскрытия панелей
        inPopupBottomAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
        // The in animation moves a view from one parent height below (Y factor 1) to its place (0)
        // in 200 ms, and the out animation does the reverse; both exist only after the first
        // setStartUp.
        inPopupBottomAnim.setDuration(200);
        outPopupBottomAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1);
        outPopupBottomAnim.setDuration(200);
    }

    /**
     * Запускает приложение (при первом запуске и после повторного входа) и
     * показывает окно стоянок.
     * */
    public static void startAndLoadApp() {
        // startUp is true only before the first start, after closeApplication, or after a failed
        // login with auth-before-start, so the full start sequence runs once per such state, while
        // the parking window is brought to front on every call.
        if (getStartUp()) {
            setStartUp(false);
        }
        Intent i = new Intent(getMainContext(), ParkListAct.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getMainContext().startActivity(i);
    }

    /**
     * Закрывает приложение: связь с сервером, GPS, уведомление и главное окно.
     * */
    public static void closeApplication() {
        // Stops the network first, then forces the disconnected state before the read thread
        // closes, so that thread cannot bring the icon back after the notification is cancelled
        // below.
        Network.getInstance().stop();
        // состояние "нет связи" ставится здесь, чтобы поток чтения, закрываясь, не вернул значок в строку состояния
        Network.getInstance().setConnectionServerState(1);
        // Drops any queued network-state messages with what 1, which would otherwise rebuild and
        // re-post the notification after it is cancelled.
        networkStateUpdateHandler.removeMessages(1);
        Network.getInstance().disconnect();
        // поток чтения есть, только если Network.start уже сбросил признак
        if (!getSecondStart()) {
            Network.getInstance().finish();
        }
        // Both fields are null until startGPS has run, so closing before a completed start skips
        // the GPS unsubscribe.
        if (getInstance().locationManager != null && getInstance().locationListener != null) {
            getInstance().locationManager.removeUpdates(getInstance().locationListener);
        }
        ((NotificationManager) getMainContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
        // следующий запуск в этом же процессе снова всё включит
        startUp = true;
        // Only an Activity context is finished; any other context is left as is.
        if (getMainContext() instanceof Activity) {
            ((Activity) getMainContext()).finish();
        }
    }

    /**
     * Returns null until setStartUp has created the animation; the out getter below behaves the
     * same.
     */
    public static Animation getInPopupBottomAnimation() {
        return inPopupBottomAnim;
    }

    private static Animation inPopupBottomAnim;

    public static Animation getOutPopupBottomAnimation() {
        return outPopupBottomAnim;
    }

    private static Animation outPopupBottomAnim;

    /**
     * Registered by the service through setTMService; getMainContext uses it to ask for an
     * application restart when the context is gone.
     */
    private static TMService tmService;

    public static TMService getTMService() {
        return tmService;
    }

    public static void setTMService(TMService ptmService) {
        tmService = ptmService;
    }

    /**
     * Загружает сохранённые данные.
     * */
    public static void loadData() {
        // Runs in setStartUp after Preferences.connect and before GPS and Network start, loading
        // each stored set in this fixed order; it can also be called on its own to reload.
        CityRanges.loadCities();
        TariffStorage.loadTariff();
        TariffStorage.loadMarketTariffs();
        TariffShifts.load();
        DrvMessages.loadTemplates();
        DrvMessages.loadMessages();
        ZonesStorage.load();
        Orders.loadOrderTimes();
        CrewStates.load();
        TaximeterData.load();
        CardReaderData.loadTwoCan();
    }

    /**
     * Holds the default handler found before exceptionHandler was installed, so a crash is logged
     * first and then still passed on to the previous behavior.
     */
    private static Thread.UncaughtExceptionHandler oldExceptionHandler;

    /**
     * Записывает необработанные исключения в лог
     */
    private static Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Appends to the file formed from the external storage path plus the log_path string;
            // any error while writing is swallowed so the chained handler below is still reached.
            try {
                // запись в файл
                FileWriter fw = new FileWriter(Environment.getExternalStorageDirectory().getPath()
                        + getMainContext().getString(R.string.log_path), true);
                fw.write((String) DateFormat.format("dd.MM.yy kk:mm:ss unh.exc.\n", System.currentTimeMillis()));
                // A Throwable without a message writes the text "null" here, since string
                // concatenation turns a null into that word.
                fw.write(ex.getMessage() + "\n");
                // Writes each stack frame on its own line after the timestamp and message.
                for (int i = 0; i < ex.getStackTrace().length; i++) {
                    fw.write(ex.getStackTrace()[i].toString() + "\n");
                }
                fw.flush();
                fw.close();
            } catch (Exception e) {
            }
            if (oldExceptionHandler != null) {
                oldExceptionHandler.uncaughtException(thread, ex);
            }
        }
    };

    /**
     * Находит или создает единственный экземпляр этого класса. Хранится он в
     * переменной instance.
     * */
    public static Core getInstance() {
        // Double-checked locking: the volatile field is read once into a local, the lock is taken
        // only while it is null, and the second read inside the lock stops two threads from each
        // creating an instance.
        Core localInstance = instance;
        if (localInstance == null) {
            synchronized (Core.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Core();
                }
            }
        }
        return localInstance;
    }

    // менеджер местоположения
    private LocationManager locationManager;
    // слушатель позиции
    private LocationListener locationListener;
    private static Location lastLocation;

    /**
     * Включает получение местоположения по GPS и таймеры его проверки и
     * отправки на сервер.
     * */
    public void startGPS(LocationManager manager) {
        // Keeps the manager so closeApplication can unsubscribe the listener created below.
        locationManager = manager;

        // слушатель обновлений позиции
        locationListener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                // Sets the flag that loseLocationHandler clears, then passes the previous and new
                // fix to TaximeterData before storing the new one as the previous for the next
                // call.
                wasNewLocation = true;
                TaximeterData.updateLocation(lastLocation, location);
                lastLocation = location;
            }
        };
        // подписываемся на обновления GPS
        try {
            // A minimum time and distance of 0 ask for every fix the GPS provider gives; on
            // failure the error is only logged and the timers below still start.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } catch (Exception e) {
            Logger.error("startGPS " + e.toString());
        }
        // Gives TaximeterData a first call with no positions, then starts both timers: the loss
        // check first fires after 3000 ms and the server send after updateGPSTimeSec * 1000 ms,
        // 15000 ms by default.
        TaximeterData.updateLocation(null, null);
        // ставим таймер опроса местоположения
        loseLocationHandler.sendEmptyMessageDelayed(0, LOSE_LOCATION_TIMER);
        // ставим таймер отправки местоположения на сервер
        sendGpsTimerHandler.sendEmptyMessageDelayed(0, updateGPSTimeSec * 1000);
    }

    // период проверки наличия свежих данных о местоположении, мс
    private final static int LOSE_LOCATION_TIMER = 3000;
    // таймер проверки наличия свежих данных о местоположении
    private static Handler loseLocationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick either clears the flag set by a fix or, when no fix came since the last
            // tick, reports the loss and forgets the last position. Example: ticks at 3 s and 6 s
            // with a fix at 2.9 s and none after: the 3 s tick clears the flag and the 6 s tick
            // reports the loss.
            if (wasNewLocation) {
                wasNewLocation = false;
            } else {
                TaximeterData.updateLocation(lastLocation, null);
                lastLocation = null;
            }
            // Re-posts itself, so the check repeats every LOSE_LOCATION_TIMER ms from the first
            // post in startGPS.
            sendEmptyMessageDelayed(0, LOSE_LOCATION_TIMER);
        }
    };
    // было получено новое местоположение
    private static boolean wasNewLocation = false;

    /**
     * -2 means no answer yet, -1 means success (see getSuccessAuth and resetLastAuthErrorCode),
     * and positive values are the error codes that sayAuthError maps to messages.
     */
    private static int lastAuthErrorCode = -2;

    /**
     * Устанавливает код последней ошибки авторизации
     * */
    public static void setLastAuthErrorCode(int code) {
        lastAuthErrorCode = code;
    }

    /**
     * Успешна ли последняя попытка авторизации
     * */
    public static boolean getSuccessAuth() {
        return (lastAuthErrorCode == -1);
    }

    /**
     * Сообщает об ошибке авторизации.
     * */
    public static void sayAuthError(int code) {
        // A message appears only when the code differs from the stored one, so the same error
        // repeated by the server is shown once; the code is stored at the end whatever it is.
        if (lastAuthErrorCode != code) {
            String text;
            switch (code) {
                case 1:
                    text = getMainContext().getString(R.string.login_or_pass_incorrect);
                    // With auth-before-start, a wrong login stops the network at once and, after
                    // 1000 ms, sets startUp back to true and reopens the login through MainAct;
                    // this needs mainContext to be a MainAct. The early return skips the store at
                    // the end, so a later code 1 is handled again.
                    if (Preferences.getAuthBeforeStart()) {
                        Logger.append("stop");
                        Handler handle = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                startUp = true;
                                MainAct mainActivity = (MainAct) getMainContext();
                                mainActivity.startAuth();
                                Core.showToast(R.string.login_or_pass_incorrect);
                                return;
                            }
                        };
                        handle.sendEmptyMessageDelayed(0, 1000);

                        Network network = Network.getInstance();
                        network.stop();
                        return;
                    }
                    break;
                case 2:
                    text = getMainContext().getString(R.string.you_fired);
                    break;
                case 3:
                    text = getMainContext().getString(R.string.you_blocked);
                    break;
                case 4:
                    text = getMainContext().getString(R.string.your_car_deleted_from_db);
                    break;
                case 5:
                    text = getMainContext().getString(R.string.you_crew_deleted_from_db);
                    break;
                case 6:
                    text = getMainContext().getString(R.string.authorization_failed);
                    break;
                case 7:
                    text = getMainContext().getString(R.string.no_shift);
                    break;
                case 8:
                    text = getMainContext().getString(R.string.db_not_found_your_crew);
                    break;
                case 9:
                    text = getMainContext().getString(R.string.db_not_found_your_car);
                    break;
                default:
                    text = getMainContext().getString(R.string.unknown_error);
                    break;
            }
            // Passes a delay of 10, so MessageForm receives the timer extras rather than a plain
            // message.
            showServiceMessage(getMainContext().getString(R.string.authorization_failed2) + text, 10);
        }
        lastAuthErrorCode = code;
    }

    /**
     * Без задержки.
     */
    public static void showServiceMessage(String text) {
        showServiceMessage(text, 0);
    }

    public static void showServiceMessage(int pId) {
        showServiceMessage(getMainContext().getString(pId), 0);
    }

    /**
     * По идентификатору строки
     */
    public static void showServiceMessage(int pId, int pDelay) {
        showServiceMessage(getMainContext().getString(pId), pDelay);
    }

    /**
     * Логирует и показывает сообщение
     */
    public static void showServiceMessage(String text, int delay) {
        // A delay of 0 sends only the text; any other value also adds the current time in
        // milliseconds, a timer flag and the delay as extras for MessageForm.
        Logger.debug("showServiceMessage: " + text + " delay " + delay);
        Intent intent = new Intent(getInstance().mainContext, MessageForm.class);
        intent.putExtra("text", text);
        if (delay != 0) {
            intent.putExtra("time", System.currentTimeMillis());
            intent.putExtra("timer", true);
            intent.putExtra("delay", delay);
        }
        getInstance().mainContext.startActivity(intent);
    }

    /**
     * Заполняет данные о водителе в класс.
     * */
    public static void setDriverInfo(String name, String code) {
        drvName = name;
        drvCode = code;
    }

    /**
     * Возвращает код водителя.
     * */
    public String getDrvCode() {
        // An instance getter over the static code that setDriverInfo fills.
        return drvCode;
    }

    // ФИО и позывной водителя
    private static String drvName = "";
    private static String drvCode = "";

    /**
     * Заполняет данные об аккаунтах
     * */
    public static void setTermAccounts(ArrayList<TermAccount> accounts) {
        termAccounts = accounts;
    }

    // данные о терминальных аккаунтах
    private static ArrayList<TermAccount> termAccounts;

    /**
     * Выводит на экран данные (ФИО, позывной и аккаунты) о водителе в виде
     * сообщения.
     * */
    public static void showDriverInfo() {
        // termAccounts starts null, so setTermAccounts must have run first. Example: with two
        // accounts the text gets one blank line, then a payment system and account pair for each.
        String info = "Профиль:\n" + "ФИО: " + drvName + "\nПозывной: " + drvCode;
        if (termAccounts.size() > 0) {
            info += "\n";
        }
        for (int i = 0; i < termAccounts.size(); i++) {
            info += "\nПлат.система: " + termAccounts.get(i).paySystem + "\nАккаунт: " + termAccounts.get(i).account;
        }
        showServiceMessage(info);
    }

    /**
     * Сообщает об изменении текущего заказа.
     * */
    public static void sayCurOrderWasChanged() {
        // Posting to the handler moves the order update and message onto the handler's thread
        // rather than running them on the caller's.
        curOrderWasChangedHandler.sendEmptyMessage(0);
    }

    private static Handler curOrderWasChangedHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Copies amount, service, discounts and zone sum into the taximeter order data only
            // while the passenger is inside or the car is at the place; the message and sound
            // below happen in every state.
            if ((Orders.getCurrentOrder() != null)
                    && (Orders.getCurrentOrderState() == OrderState.Inside || Orders.getCurrentOrderState() == OrderState.AtPlace)) {
                TaximeterData.getOrderData().setOperSum(Orders.getCurrentOrder().amount);
                TaximeterData.getOrderData().setServiceName(Orders.getCurrentOrder().serviceName);
                TaximeterData.getOrderData().setServiceSum(Orders.getCurrentOrder().serviceSum);
                TaximeterData.getOrderData().setServecePercent(Orders.getCurrentOrder().servicePercent);
                TaximeterData.getOrderData().setTaxmTotalDiscSum(Orders.getCurrentOrder().totalAbsDisc);
                TaximeterData.getOrderData().setTaxmTotalDiscPercent(Orders.getCurrentOrder().totalRelDisc);
                TaximeterData.getOrderData().setTaxmZonesSum(Orders.getCurrentOrder().taximeterZonesSum);
                // The taximeter sum is overwritten with the order amount only when the amount is
                // blocked; otherwise the taximeter keeps its own sum.
                if (TaximeterData.getOrderData().getBlockAmount()) {
                    TaximeterData.setSum(Orders.getCurrentOrder().amount);
                    TaximeterData.setSumStr(Utils.convFloatToString(Orders.getCurrentOrder().amount));
                }
            }
            showServiceMessage(getMainContext().getString(R.string.current_order_info_update));
            SoundManager.playEvent(SoundEvents.InternalMessage);
        }
    };

    public static void showMessageOrderPreGet() {
        showServiceMessage(getMainContext().getString(R.string.order_pre_get));
    }

    /**
     * сказать, что текущий заказ завершён диспетчером
     * true - successfully completed || false - order has been completed
     */
    public static void sayCurOrderFinishedByDisp(boolean success) {
        if (success) {
            showServiceMessage(getMainContext().getString(R.string.order_has_been_completed_successfully));
        } else {
            showServiceMessage(getMainContext().getString(R.string.order_has_been_completed));
        }
        SoundManager.playEvent(SoundEvents.RefuseOrder);
    }

    /**
     * Сбрасывает код ошибки авторизации, как при успешной авторизации, и
     * снимает блокировку водителя.
     * */
    public static void resetLastAuthErrorCode() {
        // -1 is the value getSuccessAuth treats as success; any block is lifted with it.
        lastAuthErrorCode = -1;
        setDriverBlock(false, 0);
    }

    /**
     * Показать уведомление о новых заказах
     */
    public static void showNewOrdersNotification() {
        String periodStr = Preferences.getFreeOrderShowMessagePeriod();
        // A result of -1, the fallback passed to str2Int, suppresses the text message, while the
        // sound below still plays.
        int period = Utils.str2Int(periodStr, -1);
        if (period != -1) {
            if (parkingInfo.newOrdersNotification != "") {
                Core.showServiceMessage(parkingInfo.newOrdersNotification, period);
            }
        }
        // звуковое оповещение
        SoundManager.playEvent(SoundEvents.FreeOrder);
    }

    /**
     * Update parking info
     */
    public static void setParkingInfo(NotifyFreeOrdersOptions pParkingInfo, ParkingItem ordersWO, ParkingItem ordersPrior) {
        // Stores the given objects themselves, without copies.
        parkingInfo = pParkingInfo;
        ordersWOParkParking = ordersWO;
        freePriorOrdersParking = ordersPrior;
    }

    /**
     * Пересчитывает, нужны ли уведомления о свободных заказах по таймеру
     */
    public static void updateFreeOrdersNotifyOptionsChanged() {
        if (parkingInfo != null) {
            // True when notifications are on and at least one kind is enabled with a positive
            // period. Example: prior on with period 60 and current off gives true; both periods 0
            // give false.
            isTimerFreeOrders = parkingInfo.useFreeOrdersNotification
                    && ((parkingInfo.freePriorOrdersNotify && parkingInfo.freePriorOrdersNotifyPeriod > 0)
                    || (parkingInfo.freeCurOrdersNotify && parkingInfo.freeCurOrdersNotifyPeriod > 0));
            // Resetting both times makes the next notification of each kind wait a full period
            // counted from this change.
            lastFreePriorOrdersNotifyTime = SystemClock.uptimeMillis();
            lastFreeCurOrdersNotifyTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * время последнего уведомления о свободных предварительных заказах
     */
    private static long lastFreePriorOrdersNotifyTime = SystemClock.uptimeMillis();
    /* время последнего уведомления о свободных текущих заказах */
    private static long lastFreeCurOrdersNotifyTime = SystemClock.uptimeMillis();
    /**
     * Настройки уведомлений о свободных заказах
     */
    public static NotifyFreeOrdersOptions parkingInfo = new NotifyFreeOrdersOptions();
    /**
     * заказы без стоянок
     */
    public static ParkingItem ordersWOParkParking = new ParkingItem();
    /**
     * Holds the free prior orders that the timer task counts.
     */
    public static ParkingItem freePriorOrdersParking = new ParkingItem();
    /* таймер уведомлений о свободных заказах */
    private static Timer freeOrdersNotifyTimer = new Timer();
    /**
     * Starts false, so the timer task does nothing until updateFreeOrdersNotifyOptionsChanged has
     * run with options set.
     */
    private static boolean isTimerFreeOrders = false;
    /**
     * Runs on the Timer's own thread every second, builds one text from the kinds whose period has
     * passed and hands it to showNewOrdersNotification.
     */
    private static TimerTask freeOrdersNotify = new TimerTask() {
        @Override
        public void run() {
            if (parkingInfo == null) {
                return;
            }

            // Returns unless the timer is enabled, notifications are still on in the options and
            // the server connection state is 0.
            if (!(isTimerFreeOrders && parkingInfo.useFreeOrdersNotification)
                    || Network.getInstance().getConnectionServerState() != 0) {
                return;
            }

            String notification = "";
            boolean needNotify = false;
            long nowTime = SystemClock.uptimeMillis();

            // предварительные
            long ts = (nowTime - lastFreePriorOrdersNotifyTime) / 1000;
            // Elapsed time is cut to whole seconds. Example: last at uptime 10,000 ms, now 70,500
            // ms, period 60: ts is 60, so it fires; the time is updated even when no free order is
            // found, so the next check waits a full period again.
            if (parkingInfo.freePriorOrdersNotify && parkingInfo.freePriorOrdersNotifyPeriod > 0
                    && ts >= parkingInfo.freePriorOrdersNotifyPeriod) {
                lastFreePriorOrdersNotifyTime = nowTime;
                // && binds tighter than ||, so this passes when notifying on an order is allowed,
                // or when the state is not Border and there is no current order.
                if (parkingInfo.notifyFreePriorOrdersIfOnOrder
                        || Orders.getCurrentOrderState() != OrderState.Border
                        && Orders.getCurrentOrder() == null) {
                    int countFreeOrders = 0;
                    // Counts only orders marked canGet.
                    for (int i = 0; i < freePriorOrdersParking.orders.length; i++) {
                        if (freePriorOrdersParking.orders[i].canGet) {
                            countFreeOrders++;
                        }
                    }
                    if (countFreeOrders > 0) {
                        needNotify = true;
                        notification += "Предварительные: " + countFreeOrders + "\r\n";
                    }
                }
            }
            // текущие
            ts = (nowTime - lastFreeCurOrdersNotifyTime) / 1000;
            if (parkingInfo.freeCurOrdersNotify && parkingInfo.freeCurOrdersNotifyPeriod > 0
                    && ts >= parkingInfo.freeCurOrdersNotifyPeriod) {
                // Same period rule as for prior orders, applied to the current-order period and
                // time.
                lastFreeCurOrdersNotifyTime = nowTime;
                if (parkingInfo.notifyFreeCurOrdersIfOnOrder
                        || Orders.getCurrentOrderState() != OrderState.Border
                        && Orders.getCurrentOrder() == null) {
                    // без стоянок
                    int countFreeOrders = 0;
                    // Counts free orders without a parking first, then each parking in parkingList
                    // as its own line.
                    for (int i = 0; i < ordersWOParkParking.orders.length; i++) {
                        if (ordersWOParkParking.orders[i].canGet) {
                            countFreeOrders++;
                        }
                    }
                    if (countFreeOrders > 0) {
                        needNotify = true;
                        notification += "Без стоянок: " + countFreeOrders + "\r\n";
                    }
                    // по стоянкам
                    for (int i = 0; i < parkingList.size(); i++) {
                        // Each parking with at least one free order adds its name and count;
                        // parkings with none add nothing.
                        ParkingItem p = parkingList.get(i);
                        countFreeOrders = 0;
                        for (int j = 0; j < p.orders.length; j++) {
                            if (p.orders[j].canGet) {
                                countFreeOrders++;
                            }
                        }
                        if (countFreeOrders > 0) {
                            needNotify = true;
                            notification += p.name + ": " + countFreeOrders + "\r\n";
                        }
                    }
                }
            }

            // The text is title plus lines, e.g. with 2 prior and 1 free order without parking it
            // ends with "Предварительные: 2\r\nБез стоянок: 1\r\n"; it is stored in parkingInfo
            // because showNewOrdersNotification reads it from there.
            if (needNotify && notification.length() > 0) {
                String titleLable = getMainContext().getString(R.string.free_order);
                parkingInfo.newOrdersNotification = titleLable + notification;
                showNewOrdersNotification();
            }
        }
    };

    public static void sayAnotherDriver() {
        showToast(getMainContext().getString(R.string.you_no_time));
    }

    /**
     * нельзя взять заказ - на перерыве
     */
    public static void sayCantGetOrderOnBreak() {
        showToast(getMainContext().getString(R.string.nee_free_state));
    }

    /**
     * другой пользователь с таким ID уже авторизован
     */
    public static void sayAuthCollision() {
        showToast(getMainContext().getString(R.string.your_id_already_used));
    }

    /**
     * неподходящая версия
     */
    public static void sayBadVersion() {
        showToast(getMainContext().getString(R.string.your_version_dont_support));
    }

    /**
     * Сообщает о включении/выключении часа пик
     */
    public static void sayRushHour(boolean on) {
        // Shows the on or off text, and the internal-message sound plays in both cases.
        if (on) {
            showToast(getMainContext().getString(R.string.peak_hour_on));
        } else {
            showToast(getMainContext().getString(R.string.peak_hour_off));
        }
        SoundManager.playEvent(SoundEvents.InternalMessage);
    }

    /**
     * Превышено число подключений
     */
    public static void sayConnectionsOverflow() {
        showToast(getMainContext().getString(R.string.connections_limiting));
    }

    /**
     * Показывает всплывающее сообщение по идентификатору строки.
     * 
     * @throws NullPointerException
     * */
    public static void showToast(int id) throws NullPointerException {
        showToast(getMainContext().getString(id));
    }

    /**
     * Показывает всплывающее сообщение с его текстом.
     * 
     * @throws NullPointerException
     * */
    public static void showToast(String text) throws NullPointerException {
        try {
            Logger.append("showToast: " + text);
            // Builds a custom toast view; the cast below needs mainContext to be an Activity, and
            // only a NullPointerException is caught here.
            Toast toast = new Toast(getInstance().mainContext);
            View view;
            LayoutInflater inflater = ((Activity) getInstance().mainContext).getLayoutInflater();
            // The small theme uses the toast layout and every other theme the large one; both must
            // contain a TextView with id text.
            if (Preferences.isSmallTheme()) {
                view = inflater.inflate(R.layout.toast, null);
            } else {
                view = inflater.inflate(R.layout.toast_large, null);
            }
            TextView viewText = (TextView) view.findViewById(R.id.text);
            viewText.setText(text);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Показывает долгое всплывающее сообщение. Параметр pos задаёт положение:
     * -1 сверху, 0 по центру, 1 снизу.
     * */
    public static void showToastLong(String text, int pos) throws NullPointerException {
        try {
            Toast toast = new Toast(getInstance().mainContext);
            View view;
            LayoutInflater inflater = ((Activity) getInstance().mainContext).getLayoutInflater();
            if (Preferences.isSmallTheme()) {
                view = inflater.inflate(R.layout.toast, null);
            } else {
                view = inflater.inflate(R.layout.toast_large, null);
            }
            TextView viewText = (TextView) view.findViewById(R.id.text);
            viewText.setText(text);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_LONG);
            // A pos other than -1, 0 or 1 leaves the gravity unset, so the toast keeps the
            // platform's default placement.
            if (pos == -1) {
                toast.setGravity(Gravity.TOP, 0, 0);
            } else if (pos == 0) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            } else if (pos == 1) {
                toast.setGravity(Gravity.BOTTOM, 0, 0);
            }
            toast.show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /** использовать таксометр? */
    private static boolean useTaximeter = true;

    /**
     * Установить настройку использования таксометра.
     * */
    public static void setUseTaximeter(boolean value) {
        useTaximeter = value;
    }

    /**
     * Возвращает настройку использования таксометра.
     * */
    public static boolean getUseTaximeter() {
        return useTaximeter;
    }

    private static boolean handSumLessRestrict = false;

    public static void setHandSumLessRestrict(boolean value) {
        handSumLessRestrict = value;
    }

    public static boolean getHandSumLessRestrict() {
        return handSumLessRestrict;
    }

    // флаг видимости кнопки остановки
    private static boolean showStopingBtn = false;

    /**
     * Возвращает флаг видимости кнопки остановки
     * */
    public static boolean getVisibilityStopingBtn() {
        return showStopingBtn;
    }

    /**
     * Устанавливает флаг видимости кнопки остановки
     * */
    public static void setVisibilityStopingBtn(boolean pVisible) {
        showStopingBtn = pVisible;
    }
    
    // флаг видимости кнопки паузы
    private static boolean showPausingBtn = false;

    /**
     * Возвращает флаг видимости кнопки паузы
     * */
    public static boolean getVisibilityPausingBtn() {
        return showPausingBtn;
    }

    /**
     * Устанавливает флаг видимости кнопки паузы
     * */
    public static void setVisibilityPausingBtn(boolean pVisible) {
        showPausingBtn = pVisible;
    }

    // телефон диспетчера
    private static String dispPhone;

    /**
     * Устанавливает телефон диспетчера
     * */
    public static void setDispPhone(String phone) {
        dispPhone = phone;
    }

    public void sayBalance(float balanceSum) {
        // Formats with two decimals using the default locale, e.g. 123.4 becomes 123.40 with that
        // locale's decimal separator.
        showServiceMessage(String.format("Баланс:\n%.2f руб.", balanceSum));
    }

    /** Правила доступа */
    public static AmountAccessEnum amountAccess = AmountAccessEnum.Never;
    public static PhoneAccessEnum phoneAccess = PhoneAccessEnum.Never;
    public static ClientNameAccessEnum clientNameAccess = ClientNameAccessEnum.Never;
    public static TariffAccessEnum tariffAccess = TariffAccessEnum.Never;
    public static PaymentTypeAccessEnum paymentTypeAccess = PaymentTypeAccessEnum.Never;

    /**
     * Each state carries an integer: Border -2 and None -1 sit below the order steps 0 to 4, which
     * run from a new order to the passenger inside.
     */
    public enum OrderState {
        Border(-2), None(-1), NewOrder(0), Confirmed(1), Accepted(2), AtPlace(3), Inside(4);

        private int number;

        OrderState(int number) {
            this.number = number;
        }

        int getNumber() {
            return number;
        }
    }

    /**
     * Receives what 0 from refreshParkingsAct and what 1 from each driverBlockTimer tick while the
     * driver is blocked.
     */
    private static Handler refreshParkingsHandler;

    /**
     * Установить обработчик обновления окна стоянок
     * */
    public static void setRefreshParkingHandler(Handler handler) {
        refreshParkingsHandler = handler;
    }

    /**
     * Установить список стоянок
     * */
    public static void setParkingList(List<ParkingItem> list) {
        // The stored list object stays the same and is filled with clone() of each item, so
        // references from getParkingList remain valid and the caller's items are not stored.
        parkingList.clear();
        for (int i = 0; i < list.size(); i++) {
            parkingList.add(list.get(i).clone());
        }
        if (getOnShift()) {
            refreshParkingsAct();
        }
    }

    // список стоянок
    private static List<ParkingItem> parkingList = new ArrayList<ParkingItem>();

    /**
     * Возвращает список стоянок
     * */
    public static List<ParkingItem> getParkingList() {
        return parkingList;
    }

    /**
     * Обновить окно стоянок
     * */
    public static void refreshParkingsAct() {
        if (refreshParkingsHandler != null) {
            refreshParkingsHandler.sendEmptyMessage(0);
        }
    }

    // стоянка, на которой водитель
    private int myParking = -1;

    /**
     * Устанавливает стоянку, на которой водитель
     * */
    public void setMyParking(int parkId) {
        // Like the parking position setter below, this redraws the parking window only while the
        // driver is on shift.
        myParking = parkId;
        if (getOnShift()) {
            refreshParkingsAct();
        }
    }

    /**
     * Выдаёт id стоянки, на которой водитель.
     * */
    public int getMyCurrentParking() {
        return (myParking);
    }

    // позиция на стоянке, занимаемая водителем
    public int myParkingPosition = -1;

    /**
     * Устанавливает позицию на стоянке, которую занимает водитель
     * */
    public void setMyParkingPosition(int pos) {
        myParkingPosition = pos;
        if (getOnShift()) {
            refreshParkingsAct();
        }
    }

    /**
     * Возвращает позицию на стоянке, которую занимает водитель
     * */
    public int getMyParkingPosition() {
        return myParkingPosition;
    }

    /**
     * Возвращает список заказов
     */
    public static ArrayList<OrderListItem> getOrdersList() {
        // Returns the live list that setParkingOrders refills in place.
        return ordersList;
    }

    /**
     * Возвращает заказ из списка по ID
     */
    public static OrderListItem getOrderFromId(int id) {
        // Linear search returning the first item with the id, or null when none matches.
        OrderListItem result = null;
        for (int i = 0; i < ordersList.size(); i++) {
            if (ordersList.get(i).id == id) {
                result = ordersList.get(i);
                break;
            }
        }
        return result;
    }

    /**
     * Возвращает id стоянки последнего полученного списка заказов
     */
    public static int getOrdersListParkId() {
        return ordersListParkId;
    }

    /**
     * Вызывается при получении нового списка заказов стоянки
     */
    public static void setParkingOrders(ArrayList<OrderListItem> list, int parkId) {
        // Clear old plan
        ordersList.clear();
        // Items are added by reference into the same list object, so earlier results of
        // getOrdersList see the new contents.
        for (int i = 0; i < list.size(); i++) {
            ordersList.add(list.get(i));
        }
        ordersListParkId = parkId;
    }

    /**
     * Вызывается при получении нового списка экипажей стоянки.
     * */
    public static void setParkingCrews(ArrayList<CarListItem> list, int parkId) {
        // Clear old plan
        crewsList.clear();
        for (int i = 0; i < list.size(); i++) {
            crewsList.add(list.get(i));
        }
        crewsListParkId = parkId;
    }

    /**
     * Возвращает список экипажей
     * */
    public static ArrayList<CarListItem> getParkingCrews() {
        return crewsList;
    }

    /**
     * Выдаёт id стоянки, для которой был получен список экипажей.
     * */
    public static int getCrewsListParkId() {
        return (crewsListParkId);
    }

    /**
     * Возвращает текст текущего состояния экипажа и заказа.
     * */
    public static String getCurrentCrewStateText() {
        String s = "";
        // The loop does not stop at a match, so with duplicate ids the last name wins; with no
        // match the text starts empty.
        for (int i = 0; i < CrewStates.getStates().size(); i++) {
            if (CrewStates.getStates().get(i).id == CrewStates.getCurCrewState()) {
                s = CrewStates.getStates().get(i).name;
            }
        }
        switch (Orders.getCurrentOrderState()) {
            case Border:s += getMainContext().getString(R.string.st_6);
                break;
            // None and NewOrder share the st_1 text.
            case None: 
            case NewOrder:s += getMainContext().getString(R.string.st_1);
                break;
            case Confirmed:s += getMainContext().getString(R.string.st_2);
                break;
            case Accepted:s += getMainContext().getString(R.string.st_3);
                break;
            case AtPlace:s += getMainContext().getString(R.string.st_4);
                break;
            case Inside:s += getMainContext().getString(R.string.st_5);
        }
        return s;
    }

    /**
     * сказать, что диспетчер отменил заказ
     */
    public static void sayCancelOrderDisp() {
        SoundManager.playEvent(SoundEvents.RefuseOrder);
        showServiceMessage(getMainContext().getString(R.string.order_canceled));
    }

    // на смене ли водитель
    private static boolean onShift = false;

    /**
     * Устанавливает состояние на смене, либо нет.
     * */
    public static void setOnShift(boolean value) {
        // Unlike the parking setters, this always asks for a redraw, so going off shift also
        // updates the parking window.
        onShift = value;
        refreshParkingsAct();
    }

    /**
     * Возвращает, на смене ли водитель.
     * */
    public static boolean getOnShift() {
        return (onShift);
    }

    /**
     * Показывает текущий заказ или таксометр
     */
    public static void showCurrentOrder() {
        // None opens nothing; Inside and Border go to the taximeter; the other states open the
        // order view with view 2, reordered to front if it already exists.
        if (Orders.getCurrentOrderState() != OrderState.None) {
            if (Orders.getCurrentOrderState() == OrderState.Inside || Orders.getCurrentOrderState() == OrderState.Border) {
                closeOrderViewActivity();
                showTaximeter();
            } else {
                Intent intent = new Intent(getInstance().mainContext, OrderViewAct.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("view", 2);
                getInstance().mainContext.startActivity(intent);
            }
        }
    }

    public static void showTaximeter() {
        // Hand entry of the sum is checked first, so it wins over a terminated taximeter; only
        // when neither applies does the running taximeter open.
        closeOrderViewActivity();
        if (TaximeterData.getOrderData().getHandSum()) {
            Intent intent = new Intent(getInstance().mainContext, HandSumAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getInstance().mainContext.startActivity(intent);
        } else if (TaximeterData.getState() == TaximeterData.TaximeterState.Terminated) {
            Intent intent = new Intent(getInstance().mainContext, BillAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getInstance().mainContext.startActivity(intent);
        } else {
            Intent intent = new Intent(getInstance().mainContext, TaximeterAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getInstance().mainContext.startActivity(intent);
        }
    }

    public static void showMarketTariffAct(Integer pOrderId) {
        Intent intent = new Intent(getInstance().mainContext, MarketTariffAct.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("orderid", pOrderId);
        getInstance().mainContext.startActivity(intent);
    }

    /**
     * Звонок по номеру
     */
    public static void makeCall(String number, Activity activity) {
        // The URI is the tel string resource followed by the number; an empty number does nothing,
        // and ACTION_CALL places the call directly, which needs the call-phone permission.
        if (!number.equals("")) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(getMainContext().getString(R.string.tel) + number));
            activity.startActivity(callIntent);
        }
    }

    /**
     * Звонок диспетчеру
     */
    public static void makeDispCall(Activity activity) {
        // dispPhone is null until setDispPhone has run.
        if (!dispPhone.equals("")) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(getMainContext().getString(R.string.tel) + dispPhone));
            activity.startActivity(callIntent);
        }
    }

    public void sayCheckNews() {
        showServiceMessage(getMainContext().getString(R.string.check_news));
    }

    // использование смен
    private boolean useShifts = false;

    /**
     * Устанавливает использование смен.
     * */
    public void setUseShifts(boolean value) {
        useShifts = value;
    }

    /**
     * Возвращает, используются ли смены.
     * */
    public boolean getUseShifts() {
        return (useShifts);
    }

    private static boolean useOrdersHistory = false;

    /**
     * Устанавливает использование истории заказов.
     * */
    public static void setUseOrdersHistory(boolean value) {
        useOrdersHistory = value;
    }

    /**
     * Возвращает, используется ли история заказов.
     * */
    public static boolean getUseOrdersHistory() {
        return (useOrdersHistory);
    }

    /**
     * Kept so the matching close method can finish the window; closing does nothing while no
     * window is set, and the same holds for the windows below.
     */
    private static Activity ordersListActivity;

    /**
     * Устанавливает окно списка заказов.
     * */
    public static void setOrdersListActivity(Activity activity) {
        ordersListActivity = activity;
    }

    /**
     * Закрывает окно списка заказов.
     * */
    public static void closeOrdersListActivity() {
        if (ordersListActivity != null) {
            ordersListActivity.finish();
        }
    }

    private static Activity crewsListActivity;

    /**
     * Устанавливает окно списка экипажей.
     * */
    public static void setCrewsListActivity(Activity activity) {
        crewsListActivity = activity;
    }

    /**
     * Закрывает окно списка экипажей.
     * */
    public static void closeCrewsListActivity() {
        if (crewsListActivity != null) {
            crewsListActivity.finish();
        }
    }

    private static Activity orderViewActivity;

    /**
     * Устанавливает окно просмотра заказа.
     * */
    public static void setOrderViewActivity(Activity activity) {
        orderViewActivity = activity;
    }

    /**
     * Закрывает окно просмотра заказа.
     * */
    public static void closeOrderViewActivity() {
        if (orderViewActivity != null) {
            orderViewActivity.finish();
        }
    }

    private static Activity MarketTariffViewActivity;

    /**
     * Устанавливает окно тарифов.
     * */
    public static void setMarketTariffViewActivity(Activity activity) {
        MarketTariffViewActivity = activity;
    }

    /**
     * Закрывает окно тарифов.
     * */
    public static void closeMarketTariffViewActivity() {
        if (MarketTariffViewActivity != null) {
            MarketTariffViewActivity.finish();
        }
    }

    /**
     * окно таксометра
     * */
    private static Activity taximeterActivity;

    /**
     * Устанавливает окно таксометра.
     * */
    public static void setTaximeterActivity(Activity activity) {
        taximeterActivity = activity;
    }

    private static Activity handSumActivity;

    /**
     * Устанавливает окно ручного ввода суммы.
     * */
    public static void setHandSumActivity(Activity activity) {
        handSumActivity = activity;
    }

    /**
     * Выключает таксометр и закрывает его окна.
     * */
    public static void closeTaximeterActivity() {
        // The taximeter is switched off before its windows are finished, whichever of the two is
        // open.
        TaximeterData.off();
        if (taximeterActivity != null) {
            taximeterActivity.finish();
        }
        if (handSumActivity != null) {
            handSumActivity.finish();
        }
    }

    /**
     * Сообщает, что нет соединения с сервером.
     * */
    public static void sayNoConnection() {
        showToast(getMainContext().getString(R.string.no_connection_to_the_server));
    }

    /**
     * Сообщает, что сервер не отвечает.
     * */
    public static void sayNoResponse() {
        showToast(getMainContext().getString(R.string.server_is_not_responding));
    }

    private static int ordersListParkId;
    private static ArrayList<OrderListItem> ordersList = new ArrayList<OrderListItem>();
    private static ArrayList<CarListItem> crewsList = new ArrayList<CarListItem>();
    private static int alarmCounter;
    private static AlarmAct alarmAct;
    private static int crewsListParkId;
    /**
     * On each tick the counter drops toward 0 and the alarm window updates; the timer stops when
     * the counter reaches 0 or no window is set. Example: alarm sets 6, so with the window set it
     * stops on the sixth tick.
     */
    private static EverySecTimer alarmTimer = new EverySecTimer() {
        @Override
        public void onTick() {
            if (alarmCounter > 0) {
                alarmCounter--;
            }
            if (alarmAct != null) {
                alarmAct.update();
            }
            if (alarmCounter <= 0 || alarmAct == null) {
                this.stop();
            }
        }
    };

    /**
     * Оставшееся число секунд тревоги
     */
    public static int getAlarmCounter() {
        return alarmCounter;
    }

    /**
     * Показывает окно тревоги и запускает таймер
     */
    public static void alarm() {
        // Six seconds of alarm; the count is set before the window starts, so its first update
        // already sees it.
        alarmCounter = 6;
        Intent intent = new Intent(getInstance().mainContext, AlarmAct.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        getInstance().mainContext.startActivity(intent);
        alarmTimer.start();
    }

    /**
     * Передаём окно тревоги
     */
    public static void setAlarmAct(AlarmAct act) {
        alarmAct = act;
    }

    /**
     * Останавливаем таймер тревоги
     */
    public static void stopAlarmCounter() {
        alarmTimer.stop();
    }

    /**
     * Дописывает текст с датой в файл лога
     */
    public static void writeLog(String text) {
        // Appends a timestamp line and the text to the same file the crash handler writes; errors
        // are only printed.
        try {
            FileWriter fw = new FileWriter(Environment.getExternalStorageDirectory().getPath()
                    + getMainContext().getString(R.string.log_path), true);
            fw.write((String) DateFormat.format("dd.MM.yy kk:mm:ss\n", System.currentTimeMillis()));
            fw.write(text + "\n");
            fw.flush();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean driverBlock = false;
    private static long driverBlockTo;
    private static EverySecTimer driverBlockTimer = new EverySecTimer() {
        @Override
        public void onTick() {
            // Lifts the block once the remaining time reaches 0 or less; until then it sends what
            // 1 every tick.
            if (getDriverBlockRemainderSec() <= 0) {
                setDriverBlock(false, 0);
            } else {
                if (refreshParkingsHandler != null) {
                    refreshParkingsHandler.sendEmptyMessage(1);
                }
            }
        }
    };

    /**
     * Заблокирован ли водитель
     */
    public static boolean getDriverBlock() {
        return driverBlock;
    }

    /**
     * Сколько секунд еще в блоке
     */
    public static long getDriverBlockRemainderSec() {
        // Integer division cuts toward zero. Example: blocked until 90,500 ms from now gives 90,
        // and once the time has passed the value is 0 or negative.
        return (driverBlockTo - System.currentTimeMillis()) / 1000;
    }

    /**
     * Установить или снять блокировку водителя на заданное число секунд
     */
    public static void setDriverBlock(boolean block, int seconds) {
        // Timer, reconnect pause and redraw change only on a real transition; a repeated block
        // call still moves the end time forward below.
        if (block != driverBlock) {
            if (block) {
                driverBlockTimer.start();
                Network.getInstance().setLongReconnectPause(true);
                refreshParkingsAct();
            } else {
                driverBlockTimer.stop();
                Network.getInstance().setLongReconnectPause(false);
                refreshParkingsAct();
            }
        }
        driverBlock = block;
        if (driverBlock) {
            // Example: setDriverBlock(true, 300) sets the end to now plus 300,000 ms; unblocking
            // leaves the old end time in place.
            driverBlockTo = System.currentTimeMillis() + seconds * 1000;
        }
    }

    private static boolean isShowedSendRestart = false;

    /**
     * Перезагружает устройство через su
     */
    public static void resetDevice() {
        try {
            // The restart message is shown only once per process, while the reboot is attempted on
            // every call.
            if (!isShowedSendRestart) {
                showServiceMessage(R.string.restart_device);
                isShowedSendRestart = true;
            }
            // Starts a su process and writes the reboot command to its input; without root access
            // this fails and the error is only logged.
            Process process = Runtime.getRuntime().exec("su");
            OutputStream os = process.getOutputStream();
            os.write("reboot\n\r".getBytes());
            os.flush();
        } catch (Exception e) {
            Logger.error("restartDevice " + e.toString());
        }
    }

    /**
     * True until Network.start clears it; setStartUp schedules the free-orders task only while it
     * is true, and closeApplication calls Network.finish only when it is false.
     */
    private static boolean secondStart = true;

    /**
     * Признак повторного запуска
     */
    public static boolean getSecondStart() {
        return secondStart;
    }

    /**
     * Установить признак повторного запуска
     */
    public static void setSecondStart(boolean value) {
        secondStart = value;
    }

    private static boolean useDriverRelease = false;
    // на какой стоянке отпустил
    private static int driverReleaseParkId = -1;
    // когда отпустил
    private static long driverReleaseTime;

    public static boolean getUseDriverRelease() {
        return useDriverRelease;
    }

    public static void setUseDriverRelease(boolean pValue) {
        useDriverRelease = pValue;
    }

    public static int getDriverReleaseParkId() {
        return driverReleaseParkId;
    }

    public static long getDriverReleaseTime() {
        return driverReleaseTime;
    }

    public static void setReleaseParkIdAndTime(int parkId, long time) {
        driverReleaseParkId = parkId;
        driverReleaseTime = time;
    }
    
    // разница между нашими часами и серверными
    private static long serverTimeDelta = 0L;

    public static long getServerTimeDelta() {
        return serverTimeDelta;
    }

    public static void setServerTimeDelta(long pValue){
        serverTimeDelta = pValue;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // GPS
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /** было ли соединение подтверждено */
    public boolean connectionConfirmed = false;
    /** последние координаты для отправки на сервер */
    public float lastLon = 0;
    public float lastLat = 0;

    /** Таймер отправки местоположения на сервер */
    private Handler sendGpsTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A zero in either coordinate counts as no position, so nothing is sent until both
            // have been set.
            if (lastLon != 0 && lastLat != 0) {
                Network.getInstance().SendGPS(lastLon, lastLat);
            }
            // updateGPSTimeSec is read on every tick, so a new value applies from the next
            // schedule; being a byte, it allows at most 127 seconds.
            sendEmptyMessageDelayed(0, updateGPSTimeSec * 1000);
        }
    };

    /**
     * An access rule defaulting to All.
     */
    public DriverStates driverStates = DriverStates.All;
    // Период отправки местоположения, сек
    public byte updateGPSTimeSec = 15;
    /** Правило доступа */
    public AmountModify amountModify = AmountModify.Never;
    /** Правило доступа */
    public DestAddrAccessEnum destAddrAccess = DestAddrAccessEnum.Never;
}
