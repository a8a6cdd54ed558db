package ru.zenrenix.taxi064;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import ru.zenrenix.taxi064.misc.MarketTariff;
import ru.zenrenix.taxi064.misc.OrderBox;
import ru.zenrenix.taxi064.misc.TaxiMarketTariffs;
import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.MessageBox;
import ru.zenrenix.taxi064.utils.OrderStorage;
import ru.zenrenix.taxi064.utils.Utils;

public class Network {

	private class ReadThread extends Thread implements Runnable {
		@Override
		public void run() {
			while (true) {
				if (!"".equals(address) && !isStopConnected) {
					SocketAddress socketAddress = new InetSocketAddress(address,
							port);
					try {
						sleep(500);
						if (longReconnectPause) {
							for (int i = 0; (longReconnectPause) && (i < 20);
									i++) {
								sleep(500);
							}
						}
						tcp = new Socket();
						tcp.connect(socketAddress, 10000);
						setConnectionServerState(0);
						inputStream = tcp.getInputStream();
						outputStream = tcp.getOutputStream();
						sendVersion();
						sendProtoVersion();
						sendExtraProtoVersion();
						sendAuth();
						readThreadProc();
						tcp.close();
					} catch (Exception e) {
						Logger.error("ReadThread " + e.toString());
					}
					setConnectionServerState(1);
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

	class SendPingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			sendPing();
			// no incoming data for too long - drop the connection
			if (lastIncomingDataTime != 0
					&& SystemClock.uptimeMillis() - lastIncomingDataTime > socketDisconnectTimeout) {
				disconnect();
			}
			resetTimer();
			sendEmptyMessageDelayed(0, 3000);
		}
	}

	private static ArrayList<ZonePath> zonePaths = new ArrayList<ZonePath> ();
	
	ArrayList<TaxiMarketTariffs> newFullMarketTariffsList;

	private MeetOrderExtraInfoFor meetOrderExtraInfoFor;

	private enum MeetOrderExtraInfoFor {
		PARKING_ORDERS,
		INCOMING_ORDER,
		CHANGED_ORDER		
	}
	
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
			m.what = 70;
			b = new Bundle();
			b.putInt("version", version);
			m.setData(b);
			recvDataHandler.sendMessage(m);
		} else if (version != ZonesStorage.getZonePathsVersion()) {
			sendZonePathsReq();
		}		
	}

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
		
		Message m = Message.obtain(recvDataHandler); 
		m.what = 63;
		recvDataHandler.sendMessage(m);
	}
	
	private void recvTaximeterOptions() {
		int offset = 0; 
		
		offset += 1; // skip the first byte

		TaximeterData.setShowBill(inBuffer[offset] == 1);
	}
	
	private OrderListItem currentOrder;

	private int login;

	private int passHash;

	private int carId;

	private String address;

	private int port;

	private OrderStorage mOrderStorage;

	public void setConnectParams(String address, int port, int login,
			int passHash, int carId) {
		this.address = address;
		this.port = port;
		this.login = login;
		this.passHash = passHash;
		this.carId = carId;
	}

	private void recvMinutesTemplates() {
		int offset = 0, i, len;
		String str, value;
		Message m;
		Bundle b;
		int[] min, minutes;

		len = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		str = Utils.Bytea1251ToString(inBuffer, offset, len);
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
		m.what = 46;
		b = new Bundle();
		b.putIntArray("minutes", minutes);
		m.setData(b);
		recvDataHandler.sendMessage(m);
		lastMinutesTemplatesStr = str;
	}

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
			m.what = 47;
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

	public void sendOnShift(boolean b) {
		int offset = 0;
		if (b)
			outBuffer[offset++] = 16;
		else
			outBuffer[offset++] = 17;

		writeBuffer(outBuffer, offset);
	}

	public void sendAlarm() {
		writeOneByteCache(26);
	}

	private void sendMsgTemplateReq() {
		int offset = 0;

		offset += prepareUniMsgHead(outBuffer, offset,
				(short) 45, 0);
		writeBuffer(outBuffer, offset);

	}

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
					(short) 12, 0);
			writeBufferCache(outBuffer, offset, false, null);
		}
	}

	boolean ignoreNextOrderCancelDispMsg;
	private boolean ignoreNextOrderAnotherDriverMsg;

	private void recvOrderFinishedByDisp() {
		ignoreNextOrderCancelDispMsg = true;
		boolean success = inBuffer[0] != 0;
		Bundle b = new Bundle();
		b.putBoolean("success", success);
		sendDataHandler(52, b);

		int offset = prepareUniMsgHead(outBuffer, 0,
				(short) 57, 0);
		writeBufferCache(outBuffer, offset, false, null);
	}

	private void recvCantGetOrderCrewOnBreak() {
		ignoreNextOrderAnotherDriverMsg = true;

		sendDataHandler(55, null);

		int offset = prepareUniMsgHead(outBuffer, 0,
				(short) 44, 0);
		writeBufferCache(outBuffer, offset, false, null);
	}

	private void sendDataHandler(int what, Bundle b) {
		Message m = Message.obtain(recvDataHandler);
		m.what = what;
		if (b != null)
			m.setData(b);
		recvDataHandler.sendMessage(m);
	}

	private void recvBlockTime() {
		int offset = 0;
		int blockPeriodSeconds = Utils.ByteaToInt(inBuffer, offset);
		Bundle b = new Bundle();
		b.putInt("blockPeriodSeconds", blockPeriodSeconds);
		sendDataHandler(56, b);
	}

	private ArrayList<TariffStorage.Tariff> tariffsList;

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
		sendDataHandler(40, b);
	}

	private ArrayList<TermAccount> termAccounts;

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
		sendDataHandler(59, null);
	}

	private ArrayList<TariffShifts.TariffShift> tariffShiftsList;

	private void recvTariffShiftsVersion() {
		int offset = 0, l = 0, version, id;

		version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		if (version != TariffShifts.getVersion()) {
			l = prepareUniMsgHead(
					outBuffer,
					l,
					(short) 81,
					0);
			writeBufferCache(outBuffer, l, false, null);
		}
		id = Utils.ByteaToInt(inBuffer, offset);
		Bundle b = new Bundle();
		b.putInt("id", id);
		sendDataHandler(61, b);
	}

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
		sendDataHandler(62, b);
	}

	private static boolean isStopConnected = false;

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
		if (!mMessageBox.isEmpty()) {
			int offset2 = 0;

			byte[] msgBuf;
			MessageBox.CacheMessage cmsg;
			for (int i = 0; i < mMessageBox.getSize(); i++) {
				cmsg = mMessageBox.pull(i);
				msgBuf = cmsg.body;
				try {
					outputStream.write(msgBuf, 0, msgBuf.length);
					offset2 = prepareUniMsgHead(outBuffer, 0,
							(short) 59, 4);
					Utils.IntToBytea(outBuffer, offset2, cmsg.id);
					offset2 += 4;
					outputStream.write(outBuffer, 0, offset2);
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
	
	private void sendSavedOrders() {
		OrderStorage orderStorage = new OrderStorage(Core.getMainContext());
		int storageSize = orderStorage.getOrdersCount();
		if (storageSize > 0) {
			ArrayList<OrderBox> orders = orderStorage.loadOrders();
			if (orders != null) {
				Collections.sort(orders);
				int sampleSize = orderStorage.getCountSimples();
				if (sampleSize > 0) {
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
	
	public void recvDriverReleaseParkAndTime() {
		int offset = 0;
		try {
			int driverReleaseParkId = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			int releaseTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;

			Bundle b = new Bundle();
			b.putInt("parkId", driverReleaseParkId);
			b.putLong("time", Utils.unixTime2Date(releaseTime).getTime());
			sendDataHandler(71, b);
		} catch (Exception e) {
			Logger.error("recvDriverReleaseParkAndTime" + e.toString());
		}
	}

	public void sendDriverReleaseParkAndTime() {
		try {
			int offset = 0;
			int parkId = Core.getDriverReleaseParkId();
			Date releaseTime = new Date(Core.getDriverReleaseTime());

			offset += prepareUniMsgHead(outBuffer, 0, (short) 95, 8);

			Utils.IntToBytea(outBuffer, offset, parkId); offset += 4;
			Utils.IntToBytea(outBuffer, offset, Utils.date2UnixTime(releaseTime)); offset += 4;

			outputStream.write(outBuffer, 0, offset);
		} catch (Exception e) {
			Logger.error("sendDriverReleaseParkAndTime" + e.toString());
			disconnect();
		}
	}

	public void recvExtraServerTime() {
		int offset = 0;
		try {
			int serverTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			long serverTimeDelta = Utils.unixTime2Date(serverTime).getTime() - System.currentTimeMillis();

			Bundle b = new Bundle();
			b.putLong("serverTimeDelta", serverTimeDelta);
			sendDataHandler(72, b);
		} catch (Exception e) {
			Logger.error("recvExtraServerTime" + e.toString());
		}
	}


	private ArrayList<String> msgTemplatesList;

	private InputStream inputStream;
	private OutputStream outputStream;
	private Socket tcp;

	private byte[] outBuffer = new byte[1024];
	private byte[] inBuffer = new byte[8192];

	// кэш сообщений
	private MessageBox mMessageBox = new MessageBox();

	private long lastIncomingDataTime = 0;
	private int socketDisconnectTimeout = 15000;
	private boolean longReconnectPause = false;
	
	private String lastMinutesTemplatesStr;
	Handler recvDataHandler;
}
