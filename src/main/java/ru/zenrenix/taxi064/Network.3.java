package ru.zenrenix.taxi064;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import ru.zenrenix.taxi064.misc.OrderBox;
import ru.zenrenix.taxi064.utils.MessageBox;
import ru.zenrenix.taxi064.utils.OrderStorage;
import ru.zenrenix.taxi064.utils.Utils;

public class Network {

    private static volatile Network instance;//единственный экземпляр данного класса
    /**
     * This flag is static, so it is shared by every caller and is reset only by start().
     */
    private static boolean isStopConnected = false;  // переменная, которая говорит о выходе из приложения
    private Socket tcp;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Thread readThread;

    private byte[] outBuffer = new byte[1024];
    private byte[] inBuffer = new byte[8192];

    private int login;
    private int passHash;

    private int head//код полученного сообщения
            , carId;

    private MessageBox mMessageBox = new MessageBox();
    private int countMsgId = 0;
    private long lastIncomingDataTime = 0;

   /**
    * The send paths treat 0 as connected; any other value blocks writes except pings.
    */
   private int  networkState = 1;  // переменная, в которой хранится текущее состояние соединения (1 - нет соединения)
   private int disconectIncomingDataTime = 0;  // счётчик тиков без связи для перезагрузки устройства
   private boolean longReconnectPause = false;

  public ParkingItem ordersWOParkParking;
  public ParkingItem freePriorOrdersParking;

   Handler recvDataHandler;//получает сообщение из сети

   private OrderStorage mOrderStorage;
   private boolean lastBorderTermReq;

   // получение единственного экземпляра данного класса (Network)
    public static Network getInstance() {
        // Reading the volatile field into a local saves a second volatile read on the common path.
        // volatile ensures other threads see a fully constructed instance.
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
        return networkState;
    }

    // установка состояния соединения с сервером
    public void setConnectionServerState(int serverState)
    {
        if (networkState != serverState)
        {
            // Clearing the timestamp makes the ping handler skip its timeout check until the next
            // byte arrives, so data received before the state change cannot cause an immediate
            // disconnect.
            lastIncomingDataTime = 0;
            networkState = serverState;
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

            sendPing();  // отправляет данные типа ping (сообщение "1")

            // A zero timestamp means nothing has been read since the last state change, so no
            // timeout applies yet. uptimeMillis is monotonic, so changing the wall clock does not
            // affect the timeout.
            if (lastIncomingDataTime != 0 && SystemClock.uptimeMillis() - lastIncomingDataTime > socketDisconnectTimeout)
                disconnect();

            resetTimer();

            // The handler reschedules itself, so once started the ping loop runs every 3 s for the
            // life of the process.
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
        if (getConnectionServerState() == 1 && Orders.getCurrentOrder() == null && Core.getInstance().connectionConfirmed &&
                Preferences.getIsResetDevice() && !isStopConnected) {
            disconectIncomingDataTime++;

            // The counter is not cleared here, so while the conditions hold, resetDevice is called
            // again on every later tick. With 3 s ticks, the first call comes on the 11th tick,
            // about 33 s after the conditions start to hold.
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
        // Unlike writeOneByte, this writes whatever the connection state is, and it returns true
        // even when the write failed.
        if (outputStream == null)
            return false;
        try {
            this.outputStream.write((byte) 1);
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
        isStopConnected = false;

        if (Core.getSecondStart()) {
            // The flag is cleared before anything is started, so a repeated start() cannot launch
            // a second read thread or ping loop unless the flag is set again.
            Core.setSecondStart(false);
            readThread = new ReadThread();
            readThread.start();
            SendPingHandler sendPingHandler = new SendPingHandler();
            // The first ping goes out after 5 s; later ones follow every 3 s.
            sendPingHandler.sendEmptyMessageDelayed(0, 5 * 1000);

            // The pseudo-parkings get the reserved ids -1 and -2 and empty order lists. They are
            // only reset if they already exist; this method does not create them.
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
        // An interrupt does not unblock a thread waiting on a socket read; disconnect() is what
        // ends a blocked readOneByte.
        readThread.interrupt();
    }

    /**
     * Закрывает интерфейс, по которому считывается результат от сервера
     */
    public void disconnect() {
        try {	//прерывает readOneByte в потоке чтения
            // After input shutdown, reads report end of stream. readOneByte turns that into an
            // IOException, which ends the readThreadProc loop. A null tcp is swallowed by the
            // catch.
            tcp.shutdownInput();    //closes the input stream
        } catch (Exception ignored) {
        }
    }

    // отправка одного байта
    // нет кеширования
    private boolean writeOneByte(int byte1)
    {
        if (outputStream == null)
            return false;	//не готовы к записи

        // Returning true while not connected means false is reported only when there is no stream
        // at all.
        if (getConnectionServerState() != 0)
            return true; //нет соединения - ничего не отправляем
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
        if (mMessageBox == null)
            mMessageBox = new MessageBox();

        // The first id handed out is 1. Every cached message gets a new id, and it is stored in
        // mMessageBox before sending, so it is kept even while disconnected.
        countMsgId++;
        outBuffer[0] = (byte) byte1;
        mMessageBox.push(outBuffer, countMsgId, 1);

        if (getConnectionServerState() == 0) {
            try {
                if (outputStream != null) {
                    outputStream.write(outBuffer, 0, 1);
                    // The id is sent right after the payload. sendMsgId reuses outBuffer, so the
                    // payload must already be written before this call.
                    sendMsgId();
                }
            } catch (IOException ignored) {
            }
            incOutTraffic(1);
        }
    }

    // Отправляет команду на сервер
    private boolean writeBuffer(byte[] buff, int size) {
        if (outputStream == null)
            return false;

        if (getConnectionServerState() == 0) {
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
        if (mMessageBox == null)
            mMessageBox = new MessageBox();

        countMsgId++;
        mMessageBox.push(buff, countMsgId, size);

        if (save && order != null) {
            if (mOrderStorage == null)
                mOrderStorage = new OrderStorage(Core.getMainContext());

            // The order is saved together with its message id. A border order that still has id -1
            // first gets a generated id, so the stored copy always has one.
            mOrderStorage.addNewMsgId(countMsgId);
            order.setOrderMsgId(countMsgId);
            if (order.isBorder() && order.getOrderId() == -1) {
                mOrderStorage.genBorderId();
                order.setOrderId(mOrderStorage.getGenBorderId());
            }
            mOrderStorage.saveOrder(order);
        }

        // Storage and the message box are updated above even when nothing can be sent now.
        if (getConnectionServerState() == 0) {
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
        int i = 0;
        if (outputStream == null || getConnectionServerState() != 0)
            return;
        // Universal message 59 with a 4-byte body: the current countMsgId.
        i = prepareUniMsgHead(outBuffer, 0, (short) 59, 4);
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
        writeOneByte(0x78);
    }

    /**
     * @param longReconnectPause - нужна ли длинная пауза перед переподключением
     */
    public void setLongReconnectPause(boolean longReconnectPause) {
        this.longReconnectPause = longReconnectPause;
    }

    // выставляет переменную, которая говорит о выходе из приложения
    public void stop() {
        isStopConnected = true;
    }

    /**
     * Функция читает из сокета 1 байт и возвращает его в виде эквивалентного целого значения
     *
     * @return int r
     * @throws IOException
     */
    private int readOneByte() throws IOException {
        if (inputStream == null) {
            throw new IOException("readOneByte " + Core.getMainContext().getString(R.string.log_io_n));
        }
        int r = inputStream.read();
        if (r == -1) {
            throw new IOException("readOneByte " + Core.getMainContext().getString(R.string.log_io_r1));
        }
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
        int read, reald = 0;
        if (inputStream == null) {
            throw new IOException("readBuffer " + Core.getMainContext().getString(R.string.log_io_n));
        }
        read = this.inputStream.read(buff, 0, size);
        if (read == -1) {
            throw new IOException("readBuffer " + Core.getMainContext().getString(R.string.log_io_r1));
        }
        lastIncomingDataTime = SystemClock.uptimeMillis();
        // reald counts the bytes still missing. For example, with size 100 and a first read of 60,
        // reald is 40 and the next read fills from offset 60. A size of 0 reads nothing and leaves
        // reald at 0.
        reald = size - read;

        while (reald > 0) {
            read = this.inputStream.read(buff, size - reald, reald);
            if (read == -1) {
                throw new IOException(Core.getMainContext().getString(R.string.log_io_r1));
            }
            lastIncomingDataTime = SystemClock.uptimeMillis();
            reald = reald - read;
        }
        // Incoming traffic is counted once, after the whole block has arrived.
        incInTraffic(size);
    }

    /**
     * Читает из сокета код сообщения (head) и вызывает его обработчик,
     * пока не произойдёт ошибка ввода-вывода.
     */
    void readThreadProc() {
        try {
            while (true) {
                // Each message starts with a one-byte code; its handler reads any payload that
                // follows. The loop ends only through an IOException.
                head = readOneByte();
                switch (head) {
                    case 0x1:
                        // ping
                        break;

                    case 0x4:
                        break;

                    case 0x0:
                    case 0x5:
                        Message msg=Message.obtain(recvDataHandler);
                        msg.what = 44;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case 0x6: //список стоянок
                        recvParksList();
                        break;

                    case 0x8: //список машин на стоянке
                        recvParkCars();
                        break;

                    case 0x9: //регистрация на стоянке
                        recvParkingRegister();
                        break;

                    case 0xA: //список заказов стоянки
                        recvParkingOrders();
                        break;

                    case 0xB: //получение заказа
                        recvGetOrder();
                        break;

                    case 0xC: //отмена заказа водителем
                        recvOrderCancelDriver();
                        break;

                    case 0xD: //заказ принят
                        recvOrderAccepted();
                        break;

                    case 0xE:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = 21;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case 0xF: //текстовое сообщение
                        recvMessage();
                        break;

                    case 0x10:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = 16;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case 0x11:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = 17;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case 0x12:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = 28;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case 0x13: //заказ отменил диспетчер
                        recvOrderCancelDisp();
                        break;

                    case 0x14: //входящий заказ
                        recvIncomingOrder();
                        break;

                    case 0x15: //заказ подтверждён
                        recvOrderConfirmed();
                        break;

                    case 0x16: //позиция на стоянке
                        recvParkPosition();
                        break;


                    case 0x18:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = 68;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case 0x19: //баланс
                        recvBalance();
                        break;

                    case 0x1a:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = 48;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case 0x1b: //свойства
                        recvProperties();
                        break;

                    case 0x1c:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = 22;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case 0x1d:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = 23;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case 0x1e:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = 43;
                        recvDataHandler.sendMessage(msg);
                        break;

                    case 0x20:
                        sendDataHandler(24, null);
                        break;
                    case 0x21:
                        msg = Message.obtain(recvDataHandler);
                        msg.what = 50;
                        recvDataHandler.sendMessage(msg);
                        break;
                    case 0x22: //заказ передан другому водителю
                        recvOrderAnotherDriver();
                        break;
                    case 0x23: //Тарифы
                        recvOrderTariffs();
                        break;
                    case 0x24: //районы города
                        recvOldCityRanges();
                        break;

                    case 0x27: //маршрут
                        recvOrderRoute();
                        break;
                    // 41 is 0x29.
                    case 41:
                        Bundle data = new Bundle();
                        data.putBoolean("term", lastBorderTermReq);
                        sendDataHandler(26, data);
                        break;
                    case 0x2a: //час пик
                        recvRushHour();
                        break;
                    case 0x2b: //Универсальное сообщение
                        recvUniMessage();
                        break;
                    case 0x2c:
                        recvNoOrderAfterAuth(); //нет заказа после авторизации
                        break;

                    default:
                        ru.zenrenix.taxi064.utils.Logger.error("readThreadProc unknown message: " + head);
                        // The payload length of an unknown code cannot be known, so parsing cannot
                        // go on. Disconnecting makes the next read fail and ends this thread.
                        disconnect();
                }
            }
        } catch (IOException e) {
            ru.zenrenix.taxi064.utils.Logger.error("readThreadProc " + e.toString());
            e.printStackTrace();

        }
    }

    /**
     * Отправляет на сервер версию программы.
     */
    private void sendVersion() {
        int i = 0;
        // 7 bytes in all: bytes 0x0, 0x3, 0x0, then the 4-byte version value.
        this.outBuffer[i++] = 0x0;
        this.outBuffer[i++] = 0x3;

        this.outBuffer[i++] = 0x0;
        Utils.IntToBytea(this.outBuffer, i, Utils.stringVersionToHex(Core.getMainContext().getString(R.string.app_version)));
        i += 4;

        writeBuffer(outBuffer, i);
    }

    // функция отправляет версию протокола на сервер
    private void sendProtoVersion() {
        int i = 0;
        this.outBuffer[i++] = 0x5;  //one byte: code
        // 3 bytes in all: code 5, then a 2-byte value.
        Utils.ShortToBytea(this.outBuffer, i, 768);
        i += 2;
        writeBuffer(outBuffer, i);
    }

    private void sendExtraProtoVersion() {
        // Universal message 1 with a 4-byte body.
        int i = prepareUniMsgHead(outBuffer, 0, (short) 1, 4);
        Utils.IntToBytea(outBuffer, i, 68);
        i += 4;

        writeBuffer(outBuffer, i);
    }

    /**
     * Отправляет id машины (если задан), затем логин и хеш пароля.
     */
    private void sendAuth() {
        int i;
        // A car id of 0 means none is set. If one is set, it is sent as universal message 0x48
        // before the login. Both messages share outBuffer, which works because writeBuffer
        // finishes writing before the buffer is refilled.
        if (carId != 0) {
            i = prepareUniMsgHead(this.outBuffer, 0, (short) 0x48, 4);
            Utils.IntToBytea(this.outBuffer, i, this.carId);
            i += 4;

            writeBuffer(this.outBuffer, i);
        }

        i = 0;
        // 9 bytes: code 4, a 4-byte login, then a 4-byte password hash.
        this.outBuffer[i++] = 0x4;    //one byte: code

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
        // The buffer only grows and never shrinks. Old contents are kept: requesting 10000 with an
        // 8192-byte buffer gives a 10000-byte buffer whose first 8192 bytes are copied over.
        if (inBuffer.length < i) { //увеличить размер входящего буфера
            newInBuffer = new byte[i];
            System.arraycopy(inBuffer, 0, newInBuffer, 0, inBuffer.length);
            inBuffer = newInBuffer;
        }
    }

}
