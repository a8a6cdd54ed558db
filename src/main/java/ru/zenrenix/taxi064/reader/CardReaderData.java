/*
 * Drives one card payment from the reader to the receipt. Reader events arrive in handlerService,
 * and a track string goes to sendConfirmCard. Each server reply comes back through one of the
 * static reqX handlers, which stores results on currentPI and advances pageStatus so the
 * registered CardReaderAct redraws. The order is confirm card, then sendAuth with a sum, then the
 * signature image, then an SMS receipt: sendAuth needs the track stored by sendConfirmCard, and
 * sendSign needs the payment id and auth code set by reqAuth. All state is static and shared,
 * including the device credentials in twoCanProperty, which are persisted to an XOR-encoded XML
 * file.
 */
package ru.zenrenix.taxi064.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.Orders;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.SoundManager;
import ru.zenrenix.taxi064.TaximeterData;
import ru.zenrenix.taxi064.misc.InputSenderParam;
import ru.zenrenix.taxi064.misc.QueryParams;
import ru.zenrenix.taxi064.utils.HTTPSender;
import ru.zenrenix.taxi064.utils.JSONParser;
import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.Utils;

//методы для работы с 2-е can.
public class CardReaderData {

    //информация об оплате
    public static PaymentInfo currentPI = new PaymentInfo();
    /**
     * Device credentials; every request method except sendActivate refuses to send unless
     * isIdAndHash passes on this object.
     */
    private static TwoCanReaderProperty twoCanProperty = new TwoCanReaderProperty();
    /**
     * Payments moved aside by clearInfo; getPaymentInfo searches only this list, so the current
     * payment is not found here until clearInfo has run.
     */
    private static ArrayList<PaymentInfo> paymentInfoList = new ArrayList<PaymentInfo>();
    /**
     * Starts as None and changes only through setPageStatus or openCardReaderAct.
     */
    private static PageStatus pageStatus = PageStatus.None;
    /**
     * Registered by the activity itself; startService, stopService and showSignAct use it as their
     * context, so it must be set before they run.
     */
    private static CardReaderAct cardReaderAct;
    private static HeadsetStateReceiver dongleListener;

    //получаем платежку по id
    public static PaymentInfo getPaymentInfo(int id) {
        // Linear search that returns the first stored entry with this id. With no match it returns
        // a fresh empty PaymentInfo, so callers never get null.
        if (paymentInfoList != null) {
            for (int i = 0; i < paymentInfoList.size(); i++) {
                if (id == paymentInfoList.get(i).getId()) {
                    return paymentInfoList.get(i);
                }
            }
            return new PaymentInfo();
        } else
            return new PaymentInfo();
    }

    /**
     * Mutes sounds, assigns WaitCard directly rather than through setPageStatus because no
     * activity is registered yet, tags currentPI with the current order id if there is one, then
     * launches CardReaderAct.
     */
    public static void openCardReaderAct(Context context) {

        SoundManager.setIsPlay(false);
        pageStatus = PageStatus.WaitCard;
        if (Orders.getCurrentOrder() != null)
            currentPI.setId(Orders.getCurrentOrder().id);

        context.startActivity(new Intent(context, CardReaderAct.class));
    }

    /**
     * Hands the taximeter sum to an external payment app instead of the card reader flow; the sum
     * is rounded to 2 decimals and sent as a query string on a custom-scheme URI.
     */
    public static void openLifePay(Context context) {
        SoundManager.setIsPlay(false);
        String txtDescription = Core.getMainContext().getResources().getString(R.string.s_card_read_description);
        Float amount = Utils.RoundSumm(TaximeterData.getSum(), 2);
        int CurrencyId = 643;

        // Out-of-range input launches nothing and shows nothing. An empty or over-255-character
        // description, or an amount below 0.01 or above 999999.99, does this; for example a sum of
        // 0 is silently ignored.
        if (txtDescription.equals("") || (txtDescription.length() > 255)
                || (amount > 999999.99) || (amount < 0.01)) {

        } else {
            try {
                QueryParams query = new QueryParams()
                        .add("description", txtDescription)
                        .add("amount", amount)
                        .add("currency", CurrencyId);

                Intent intent = new Intent();
                // getLaunchIntentForPackage returns null when that package is not installed; the
                // following addCategory then throws, and the catch below only logs it.
                intent = context.getPackageManager().getLaunchIntentForPackage("com.lifepay.ui");
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setData(Uri.parse("lifepay://?" + query.toString()));
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.error("openLifePay: " + e.toString());
            }
        }
    }

    //открываем страницу подписи
    public static void showSignAct() {
        // No-op when no activity is registered, because the signature screen is started from that
        // activity.
        if (cardReaderAct != null)
            cardReaderAct.startActivity(new Intent(cardReaderAct, SignPaintAct.class));
    }

    public static void setCardReaderAct(CardReaderAct pCardReaderAct) {
        cardReaderAct = pCardReaderAct;
    }

    public static PageStatus getPageStatus() {
        return pageStatus;
    }

    //с цменой статуса открываем соответствующую страницу
    public static void setPageStatus(PageStatus pPageStatus) {
        // Assigned before update() so the activity reads the new status when it redraws.
        pageStatus = pPageStatus;

        if (cardReaderAct != null) {
            cardReaderAct.update();
        }
    }

    //отправка запроса на 2 can
    private static void sendMessage2Can(String nameRequests, QueryParams requests, String fileName, Handler handler) {

        // A null handler sends nothing. The base URL comes from the "twoCanUrl" preference,
        // falling back to a test host. fileName is empty for every call except sendSign, whose
        // signature image travels with the POST. The handlers below read the reply text from
        // msg.obj.
        if (handler != null) {
            HTTPSender sender = new HTTPSender();
            Logger.debug("nameRequests " + nameRequests);
            InputSenderParam isp = new InputSenderParam(Preferences.getPreferences().getString("twoCanUrl", "https://test.api1.2can.ru"), nameRequests,
                    requests, handler, "post", fileName);
            sender.execute(isp);
        }
    }

    //активации устройства
    public static void sendActivate(String accountId, String encryptedCode) {

        // Activation uses the account and code stored in Preferences and needs both to be
        // non-empty with the feature enabled; otherwise a service message points the user to the
        // settings.
        if (Preferences.getUseTwoCan() && !Preferences.getAccountId().equals("")
                && !Preferences.getActivateCode().equals("")) {

            try {
                QueryParams query = new QueryParams()
                        .add("Account", Preferences.getAccountId())
                        .add("ActivationCode", Preferences.getActivateCode())
                        .add("DeviceModel", Build.DEVICE)
                        .add("AndroidVersion", Build.VERSION.RELEASE)
                        .add("DeviceId", "android_id");

                sendMessage2Can("/activate/android", query, "", reqActivate);
                // This toast only confirms that the request was queued; the outcome is reported by
                // reqActivate.
                Core.showToast(R.string.two_can_send_act);
            } catch (Exception e) {
                Logger.error("sendActivate: " + e.toString());
            }
        } else {
            Core.showServiceMessage(R.string.two_can_error_pref);
        }

    }

    //получение track2 с последующей отправкой на 2 can
    public static void sendConfirmCard(String track) {

        // Thanks to short-circuit order, isIdAndHash, which may show its own toast, runs only when
        // the feature is on and the track is non-empty.
        if (!Preferences.getUseTwoCan() || track.equals("") || !twoCanProperty.isIdAndHash()) {
            Logger.error("Not sendConfirmCard: Not Actual params");
            return;
        }

        try {
            // Persists the device properties before each card confirmation. The swiped track stored
            // on currentPI is reused by sendAuth.
            saveTwoCan();
            currentPI.setConfirmTrack(track);

            QueryParams query = new QueryParams()
                    .add("Device", twoCanProperty.deviceId)
                    .add("DeviceHash", twoCanProperty.deviceHash)
                    .add("Track", currentPI.getConfirmTrack());

            // On success, reqConfirmCard fills the card type and last four digits and switches the
            // page to ConfirmCard.
            sendMessage2Can("/payments/confirmcard", query, "", reqConfirmCard);
        } catch (Exception e) {
            Logger.error("sendConfirmcard: " + e.toString());
        }
    }

    //отправка запроса авторизации
    public static void sendAuth(int sum) {
        // Needs the track kept by sendConfirmCard, a positive sum and stored credentials; any
        // failed check returns without a message.
        if (!Preferences.getUseTwoCan()
                || currentPI.getConfirmTrack().equals("")
                || !(sum > 0) || !twoCanProperty.isIdAndHash()
                ) {
            return;
        }
        try {
            QueryParams query = new QueryParams()
                    .add("Device", twoCanProperty.deviceId)
                    .add("DeviceHash", twoCanProperty.deviceHash)
                    .add("Track", currentPI.getConfirmTrack())
                    .add("Amount", sum)
                    .add("Description",
                            Core.getMainContext().getResources().getString(R.string.s_card_read_description));
            // Recorded before sending so that reqSign can pass this sum to TaximeterData once the
            // signature is accepted.
            currentPI.setCashLessSumm(sum);
            sendMessage2Can("/payments/auth", query, "", reqAuth);
        } catch (Exception e) {
            Logger.error("sendAuth: " + e.toString());
        }
    }

    //отправкаи изображения подписи
    public static void sendSign(String fileName) {
        // Payment and AuthCode come from a successful reqAuth. The "Sign" field stays empty
        // because the image goes as the uploaded file named by fileName.
        if (!Preferences.getUseTwoCan() || fileName.equals("") || !twoCanProperty.isIdAndHash()) return;
        try {
            QueryParams query = new QueryParams()
                    .add("Payment", currentPI.getPayment())
                    .add("Device", twoCanProperty.deviceId)
                    .add("AuthCode", currentPI.getAuthCode())
                    .add("Sign", "");

            sendMessage2Can("/payments/sign", query, fileName, reqSign);
            // Marked as sent as soon as the request is queued; reqSign sets it back to false when
            // the server rejects it or the reply cannot be parsed.
            currentPI.setSendSign(true);
        } catch (Exception e) {
            Logger.error("sendSign: " + e.toString());
        }
    }

    /**
     * Holds the number from sendReceipt until reqReceipt has shown it in the final message.
     */
    private static String phoneClient = "";

    //отправка чека
    public static void sendReceipt(String phone) {
        if (!Preferences.getUseTwoCan() || phone.equals("") || !twoCanProperty.isIdAndHash()) return;
        try {
            QueryParams query = new QueryParams()
                    .add("Payment", currentPI.getPayment())
                    .add("Device", twoCanProperty.deviceId)
                    .add("DeviceHash", twoCanProperty.deviceHash)
                    .add("Method", "SMS")
                    .add("Endpoint", phone);

            phoneClient = phone;    //сохраняем номер
            sendMessage2Can("/payments/receipt", query, "", reqReceipt);
        } catch (Exception e) {
            Logger.error("sendReceipt: " + e.toString());
        }
    }

    //экранирование значения атрибута XML
    private static String escapeXml(String value) {
        // String.valueOf turns null into the text "null". "&" is replaced first, so the ampersands
        // added by the later replacements are not escaped a second time; for example, a<b&c
        // becomes a&lt;b&amp;c.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    //сохранение настроек для 2can в файл
    public static void saveTwoCan() {
        if (twoCanProperty != null)
            try {
                // One TwoCan element with four attributes; deviceId and merchant are ints, so they
                // are written without escaping.
                String content = "<TMDriverAndroid><TwoCan " +
                        "deviceId=\"" + twoCanProperty.deviceId + "\" " +
                        "deviceHash=\"" + escapeXml(twoCanProperty.deviceHash) + "\" " +
                        "company=\"" + escapeXml(twoCanProperty.company) + "\" " +
                        "merchant=\"" + twoCanProperty.merchant + "\" " +
                        "/></TMDriverAndroid>";

                String XmlData = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + content;
                // The whole XML text is XOR-transformed with this key. loadTwoCan reverses it with
                // XorString and the same key, so the two keys must stay identical.
                String enStr = Utils.XorString(XmlData, "jWEWewdLNbadjbUYGUFweWE");

                // MODE_PRIVATE replaces the file on every save, so only the latest credentials are
                // kept.
                OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().
                        openFileOutput("2can.dat", Context.MODE_PRIVATE));
                out.write(enStr);
                out.close();
            } catch (Exception e) {
                Logger.error("SaveTwoCan: " + e.toString());
            }
    }

    /**
     * Reverses saveTwoCan: it reads 2can.dat, XORs it back, parses the XML and copies the first
     * TwoCan element's attributes into twoCanProperty. If the file cannot be opened, the error is
     * logged and the properties keep their current values.
     */
    public static void loadTwoCan() {
        if (twoCanProperty == null) {
            twoCanProperty = new TwoCanReaderProperty();
        }

        InputStream streamReader = null;
        try {
            streamReader = Core.getMainContext().openFileInput("2can.dat");
        } catch (Exception e) {
            Logger.error("loadTwoCan: " + e.toString());
        }

        if (streamReader != null) {
            try {
                DocumentBuilder DocBd = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                String curString = Utils.convertStreamToString(streamReader);
                curString = Utils.XorString(curString, "jWEWewdLNbadjbUYGUFweWE");
                Document doc = DocBd.parse(new ByteArrayInputStream(curString.getBytes()));

                if (doc != null) {
                    NodeList TwoCanList = doc.getDocumentElement().getElementsByTagName("TwoCan");

                    // Without a TwoCan element the fields keep their previous values. A missing
                    // attribute reads as an empty string, and str2Int is given 0 as its fallback.
                    if (TwoCanList.getLength() > 0) {
                        Element TwoCanEl = (Element) TwoCanList.item(0);
                        twoCanProperty.deviceId = Utils.str2Int(TwoCanEl.getAttribute("deviceId"), 0);
                        twoCanProperty.deviceHash = TwoCanEl.getAttribute("deviceHash");
                        twoCanProperty.company = TwoCanEl.getAttribute("company");
                        twoCanProperty.merchant = Utils.str2Int(TwoCanEl.getAttribute("merchant"), 0);
                    }
                }

            } catch (Exception e) {
                Logger.error("LoadTwoCan: " + e.toString());
            } finally {
                // Reached after both a successful parse and a failed one, so the stream is closed
                // either way.
                if (streamReader != null) {
                    try {
                        streamReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    //callback активации устройства
    public static Handler reqActivate = new Handler() {
        // Success needs Status equal to "Success". Then Model.Id, Hash, Merchant and Company
        // become the device credentials and are saved at once so loadTwoCan can restore them
        // later. Any other status shows the server's Errors text, and unparseable text shows a
        // toast.
        @Override
        public void handleMessage(Message msg) {
            try {
                String resultRequest = msg.obj.toString();
                JSONParser resultJSONParser = new JSONParser();
                if (resultJSONParser.parse(resultRequest)) {

                    if (resultJSONParser.getString("Status", "")
                            .equals("Success")) {
                        // A Success reply missing these fields leaves 0 or an empty hash, which
                        // isIdAndHash later rejects, so every request is refused until the device
                        // is activated again.
                        twoCanProperty.deviceId = resultJSONParser.getInt("Model", "Id", 0);
                        twoCanProperty.deviceHash = resultJSONParser.getString("Model", "Hash", "");
                        twoCanProperty.merchant = resultJSONParser.getInt("Model", "Merchant", 0);
                        twoCanProperty.company = resultJSONParser.getString("Model", "Company", "");

                        Core.showServiceMessage("Устройство активированно.\nКомпания: " + twoCanProperty.company +
                                "\nНомер договора: " + twoCanProperty.merchant);
                        saveTwoCan();
                    } else {
                        Core.showServiceMessage(Core.getMainContext().getString(R.string.warn_device_not_activated) +
                                resultJSONParser.getString("Errors", "Unknow"));
                    }
                } else {
                    Core.showToast(R.string.two_can_unknow_req);
                }
            } catch (Exception e) {
                Logger.error("reqActivate: " + e.toString());
            }
        }
    };

    //callback при подтверждении карты
    public static Handler reqConfirmCard = new Handler() {
        // The card type and last four digits go onto currentPI before the page switches to
        // ConfirmCard, so that page can show them.
        @Override
        public void handleMessage(Message msg) {
            try {
                String resultRequest = msg.obj.toString();
                JSONParser resultJSONParser = new JSONParser();
                if (resultJSONParser.parse(resultRequest)) {

                    if (resultJSONParser.getString("Status", "")
                            .equals("Success")) {
                        currentPI.setCardType(resultJSONParser.getInt("Model", "CardType", 100));
                        currentPI.setLastFourDigits(resultJSONParser.getString("Model", "LastFourDigits", ""));
                        //показ страницы
                        setPageStatus(PageStatus.ConfirmCard);
                    } else {
                        Core.showServiceMessage(Core.getMainContext().getString(R.string.warn_card_not_readed) +
                                resultJSONParser.getString("Errors", "Unknow"));
                    }
                } else {
                    Core.showToast(R.string.two_can_unknow_req);
                }
            } catch (Exception e) {
                Logger.error("reqConfirmCard: " + e.toString());
            }
        }
    };

    //callback  после авторизации
    public static Handler reqAuth = new Handler() {
        // The payment id and auth code stored here are exactly what sendSign sends next. The
        // signature screen is opened first, then the status moves to Sign.
        @Override
        public void handleMessage(Message msg) {
            try {
                String resultRequest = msg.obj.toString();
                JSONParser resultJSONParser = new JSONParser();
                if (resultJSONParser.parse(resultRequest)) {

                    if (resultJSONParser.getString("Status", "")
                            .equals("Success")) {
                        currentPI.setPayment(resultJSONParser.getInt("Model", "Id", 100));
                        currentPI.setAuthCode(resultJSONParser.getString("Model", "AuthCode", ""));
                        //показ подписи
                        showSignAct();
                        //новая страница
                        setPageStatus(PageStatus.Sign);
                    } else {
                        Core.showServiceMessage(Core.getMainContext().getString(R.string.warn_not_pay) +
                                resultJSONParser.getString("Errors", "Unknow"));
                    }
                } else {
                    Core.showToast(R.string.two_can_unknow_req);
                }
            } catch (Exception e) {
                Logger.error("reqAuth: " + e.toString());
            }
        }
    };

    //callback при отпраке подписи
    public static Handler reqSign = new Handler() {
        // Only on success is the cash-less sum passed to TaximeterData and currentPI added to its
        // payments, after the page has switched to Bill.
        @Override
        public void handleMessage(Message msg) {
            try {
                String resultRequest = msg.obj.toString();
                JSONParser resultJSONParser = new JSONParser();
                if (resultJSONParser.parse(resultRequest)) {

                    if (resultJSONParser.getString("Status", "")
                            .equals("Success")) {
                        //показ чека
                        setPageStatus(PageStatus.Bill);
                        //передача суммы
                        TaximeterData.setCashLessSum(currentPI.getCashLessSumm());
                        //добавление платежа в массив
                        TaximeterData.addPaymentInfo(currentPI);
                    } else {
                        // Clearing the flag on a rejected or unreadable reply shows that the
                        // signature still has to be sent.
                        currentPI.setSendSign(false);
                        Core.showServiceMessage(Core.getMainContext().getString(R.string.warn_sign_not_send) +
                                resultJSONParser.getString("Errors", "Unknow"));
                    }
                } else {
                    currentPI.setSendSign(false);
                    Core.showToast(R.string.two_can_unknow_req);
                }
            } catch (Exception e) {
                Logger.error("reqSign: " + e.toString());
            }
        }
    };

    //callback при отпраке чека
    public static Handler reqReceipt = new Handler() {
        // Shows the final message with the stored number on success, otherwise the server's Errors
        // text or a toast.
        @Override
        public void handleMessage(Message msg) {
            try {
                String resultRequest = msg.obj.toString();
                JSONParser resultJSONParser = new JSONParser();
                if (resultJSONParser.parse(resultRequest)) {

                    if (resultJSONParser.getString("Status", "")
                            .equals("Success")) {
                        Core.showServiceMessage(String.format(Core.getMainContext().getString(R.string.s_final),
                                phoneClient));
                    } else {
                        Core.showToast(Core.getMainContext().getString(R.string.warn_bill_not_send) +
                                resultJSONParser.getString("Errors", "Unknow"));
                    }
                } else {
                    Core.showToast(R.string.two_can_unknow_req);
                }
                // Cleared after any reply, whether it succeeded, failed or could not be parsed, so
                // a later receipt starts from an empty number.
                phoneClient = ""; //сбрасываем
            } catch (Exception e) {
                Logger.error("reqReceipt: " + e.toString());
            }
        }
    };

    /**
     * cardReaderAct is kept: after Cancel the screen waits for another card, and finish still
     * needs it to unbind the reader service and unregister the jack receiver. The stored payment
     * is kept whole; the next one starts on a new object for the same order.
     */
    public static void clearInfo() {
        // For example, with current id 57 the finished object is appended to the list, a new
        // PaymentInfo gets id 57, and the page returns to WaitCard.
        try {
            int id = currentPI.getId();
            paymentInfoList.add(currentPI);
            currentPI = new PaymentInfo();
            currentPI.setId(id);

            setPageStatus(PageStatus.WaitCard);
        } catch (Exception e) {
            Logger.error("clearInfo: " + e.toString());
        }
    }

    //запукаем сервис для работы с кардридером
    public static void startService() {
        // The Messenger wrapping handlerService travels in the bind intent under "MESSENGER"; the
        // service's onBind reads it back to send reader events here. BIND_AUTO_CREATE creates the
        // service if it is not running.
        try {
            Intent intent = new Intent(cardReaderAct, CardReaderService.class);
            Messenger messenger = new Messenger(handlerService);
            intent.putExtra("MESSENGER", messenger);

            cardReaderAct.bindService(intent, conn, Context.BIND_AUTO_CREATE);

            //смотрим подключение
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // The jack receiver is registered on the same activity, so stopService must use that
            // same activity to unregister it.
            dongleListener = new HeadsetStateReceiver(cardReaderAct);

            cardReaderAct.registerReceiver(dongleListener, intentFilter);


        } catch (Exception e) {
            Logger.error("startService: " + e.toString());
        }
    }

    //останавливаем сервис
    public static void stopService() {
        // Must run while cardReaderAct is still the activity used by startService, since the
        // receiver and the binding belong to that context; any exception is only logged.
        try {
            if (dongleListener != null) {
                cardReaderAct.unregisterReceiver(dongleListener);
            }

            if (conn != null) {
                cardReaderAct.unbindService(conn);
            }
        } catch (Exception e) {
            Logger.error("stopService: " + e.toString());
        }
    }

    //сервис для работы с кардридером
    private static ServiceConnection conn = new ServiceConnection() {
        // messenger holds the binder returned by the service's onBind and is set back to null on
        // disconnect.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            messenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
        }
    };

    static Messenger messenger = null;

    //обработчики событий с сервиса
    private static final Handler handlerService = new Handler() {
        // Each message from the service carries one bundle key naming the event. "disconnected",
        // "stopped" and "read" change the page only while it is WaitCard or WaitCardReader, so
        // later pages such as ConfirmCard, Sign and Bill are not interrupted. Unknown keys are
        // ignored.
        @Override
        public void handleMessage(android.os.Message message) {
            Bundle bundle = message.getData();
            if (bundle != null) {
                if (bundle.containsKey("track")) {

                    sendConfirmCard(bundle.getString("track"));
                } else if (bundle.containsKey("started")) {
                    setPageStatus(PageStatus.WaitCard);
                    //показыем проверку подключения
                } else if (bundle.containsKey("disconnected")) {
                    if (pageStatus == PageStatus.WaitCard || pageStatus == PageStatus.WaitCardReader)
                        setPageStatus(PageStatus.WaitCardReader);
                } else if (bundle.containsKey("stopped")) {
                    if (pageStatus == PageStatus.WaitCard || pageStatus == PageStatus.WaitCardReader)
                        setPageStatus(PageStatus.WaitCardReader);

                } else if (bundle.containsKey("read")) {

                    if (pageStatus == PageStatus.WaitCard || pageStatus == PageStatus.WaitCardReader) {

                        setPageStatus(PageStatus.WaitCard);
                    }
                }
            }
        }
    };

    //структура для хранения данных 2 can
    public static class TwoCanReaderProperty {
        /**
         * Private, yet the outer class reads and writes these fields directly, which Java allows
         * for nested classes.
         */
        private int deviceId = 0;
        private String deviceHash = "";
        private int merchant = 0;
        private String company = "";

        /**
         * The toast shows only when both values are missing, yet false is returned when either one
         * is missing. For example, id 15 with an empty hash gives no toast and returns false.
         */
        boolean isIdAndHash() {
            if (deviceId == 0 && deviceHash.equals("")) {
                Core.showToast(R.string.warn_not_param);
            }
            return !(deviceId == 0 || deviceHash.equalsIgnoreCase(""));
        }

    }
}
