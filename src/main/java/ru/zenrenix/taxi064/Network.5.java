package ru.zenrenix.taxi064;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import ru.zenrenix.taxi064.ui.MainAct;
import ru.zenrenix.taxi064.utils.MessageBox;
import ru.zenrenix.taxi064.utils.Utils;

public class Network {
	private byte[] outBuffer = new byte[1024];
	private byte[] inBuffer = new byte[8192];

	private MessageBox mMessageBox = new MessageBox();

	private Handler balanceReqHandler;
	private int lastCrewsParkId;

	private int lastParkingReq;
	private MeetOrderExtraInfoFor meetOrderExtraInfoFor;

	private List<ParkingItem> parkingList;
	private ArrayList<OrderListItem> parkingOrders;
	private ArrayList<CarListItem> parkingCrews;

	public ParkingItem ordersWOParkParking;
	public ParkingItem freePriorOrdersParking;

	private enum MeetOrderExtraInfoFor {
		PARKING_ORDERS, INCOMING_ORDER, CHANGED_ORDER
	};

	Handler recvDataHandler;
	
	NotifyFreeOrdersOptions notifyFreeOrdersOptions;

	/**
	 * The fields must be read in exactly this order to keep the stream aligned. An unknown enum
	 * code leaves the previous setting unchanged.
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
		Core.getInstance().updateGPSTimeSec = (byte) readOneByte();
		readBuffer(inBuffer, 4);
		int tariffVersion = Utils.ByteaToInt(inBuffer, 0);
		// A differing tariff version makes the client request the tariff with message 68.
		if (tariffVersion != TariffStorage.getVersion()) {
			int c = prepareUniMsgHead(outBuffer, 0,
					(short) 68, 0);
			writeBuffer(outBuffer, c);
		}
		readBuffer(inBuffer, 4);
		int cityRangeVersion = Utils.ByteaToInt(inBuffer, 0);

		if (cityRangeVersion != CityRanges.getVersion()) {
			writeOneByte(36);
		}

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


		int phonesize = readOneByte();
		readBuffer(inBuffer, phonesize);
		Core.setDispPhone(Utils.Bytea1251ToString(inBuffer, 0, phonesize));

		// Written only after the whole properties block has been consumed.
		writeOneByte(27);

    if (mMessageBox != null) {
      sendCacheMessages();
    }

    // Saved orders go out only when connection state is 0, and the flag is cleared so they are
    // sent once.
    if (MainAct.needToSendOrders &&
        getConnectionServerState() == 0) {
      sendSavedOrders();
      MainAct.needToSendOrders = false;
    }

    Core.resetLastAuthErrorCode();
		Message m = Message.obtain(recvDataHandler);
		m.what = 4;
		Bundle b = new Bundle();
		b.putInt("tariffId", tariffId);
		m.setData(b);
		recvDataHandler.sendMessage(m);

		if (!Core.getInstance().connectionConfirmed) {
			Core.getInstance().connectionConfirmed = true;
		}
		if (cityRangeVersion != CityRanges.getVersion()) {
			writeOneByteCache(36);
		}
	}

	/**
	 * The balance is consumed even with no handler registered, so the stream stays aligned.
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

	private void recvRushHour() throws IOException {
		readBuffer(inBuffer, 1);
		// Only the byte value 1 means rush hour is on.
		boolean onrush = (inBuffer[0] == 1);
		Message m = Message.obtain(recvDataHandler);
		m.what = 49;
		Bundle b = new Bundle();
		b.putBoolean("on", onrush);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}

	public void sendBalanceReq() {
		writeOneByteCache(25);
	}

	private void incInTraffic(int value) {
	}

	private void incOutTraffic(int value) {
	}

	private void recvParkingRegister() throws IOException {
		readBuffer(inBuffer, 4);
		int parking = Utils.ByteaToInt(inBuffer, 0);
		Message m = Message.obtain(recvDataHandler);
		m.what = 6;
		Bundle b = new Bundle();
		b.putInt("parking", parking);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}

	private void recvParkPosition() throws IOException {
		readBuffer(inBuffer, 2);
		int position = Utils.ByteaToShort(inBuffer, 0);
		writeOneByte(22);
		Message m = Message.obtain(recvDataHandler);
		m.what = 7;
		Bundle b = new Bundle();
		b.putInt("position", position);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}

	/**
	 * Counts are 16-bit, so adjustInBuffer must run before each read. For example, 32767 parks
	 * need 131068 bytes of ids.
	 */
	private void recvParksList() throws IOException {
		readBuffer(inBuffer, 2);
		int count = Utils.ByteaToShort(inBuffer, 0);
		readBuffer(inBuffer, 2);
		int parkNamesSize = Utils.ByteaToShort(inBuffer, 0);
		if (count < 0 || parkNamesSize < 0) {
			throw new IOException("Invalid parks list size");
		}
		int parkIdsSize = count * 4;
		adjustInBuffer(parkIdsSize);
		readBuffer(inBuffer, parkIdsSize);
		List<ParkingItem> newParkingList = new ArrayList<ParkingItem>();
		for (int i = 0; i < count; i++) {
			ParkingItem item = new ParkingItem();
			item.id = Utils.ByteaToInt(inBuffer, i * 4);
			item.carsCount = 0;
			item.orders = new ParkingOrder[0];
			// Requires parkingList to be non-null. Cars count and orders carry over by id, and
			// parks missing from the new list are dropped.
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
			int prevl = l;
			for (; l < parkingNames.length()
					&& parkingNames.charAt(l) != '\004'; l++)
				;
			String str = parkingNames.substring(prevl, l);
			ParkingItem item = newParkingList.get(i);
			item.name = str;
			newParkingList.set(i, item);
			l++;
		}
		parkingList = newParkingList;
		Message m = Message.obtain(recvDataHandler);
		m.what = 5;
		recvDataHandler.sendMessage(m);
	}

	/**
	 * Counts orders whose id is absent from oldOrders. This mutates newOrders: an order takeable
	 * in both lists keeps its old receiveTime. Example: old [5 at t=100], new [5, 7] returns 1,
	 * and order 5 keeps 100.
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
	 * Parses a block already loaded into inBuffer from offset 0; nothing is read from the stream
	 * here. Layout: a 4-byte park count, then per park a 12-byte header (id, cars, order count)
	 * and 5 bytes per order (4-byte id, 1 canGet byte).
	 */
	private void recvParksStates() throws IOException {
		int newOrdersCount = 0;
		String priorOrdersNotification = "",
					 ordersWOParkNotification = "",
					 parkOrdersNotification = "";
		notifyFreeOrdersOptions.newOrdersNotification = "";
		boolean needNotify = false;
		int offset = 0;
		int count = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		for (int i = 0; i < count; i++) {
			if (offset > inBuffer.length - 12) {
				throw new IOException("Invalid parks states data");
			}
			int parkId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int carsCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int ordersCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			// Dividing by 5 instead of multiplying avoids int overflow. For example, with offset
			// 16 in an 8192-byte buffer, at most 8176 / 5 = 1635 orders fit.
			if (ordersCount < 0 || ordersCount > (inBuffer.length - offset) / 5) {
				throw new IOException("Invalid parks states data");
			}
			newOrdersCount = 0;
			ParkingOrder[] orders = new ParkingOrder[ordersCount];
			for (int j = 0; j < ordersCount; j++) {
				ParkingOrder newOrders = new ParkingOrder();
				newOrders.id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				newOrders.canGet = (inBuffer[offset++] == 1);
				if (newOrders.canGet)
					newOrders.receiveTime = System.currentTimeMillis();
				else
					newOrders.receiveTime = 0;
				orders[j] = newOrders;
			}
			// Id -2 holds prior orders and -1 holds orders without a parking. Other ids are
			// matched against parkingList, and orders for an unknown id are parsed and then
			// dropped.
			if (parkId == -2) {	// prior orders
				newOrdersCount = findNewOrdersCount(
						freePriorOrdersParking.orders, orders);
				// Notify only for new orders when the feature and its specific flag are on, and
				// either the on-order option is set or the driver is free (state not Border and no
				// current order).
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
				for (int j = 0; j < parkingList.size(); j++) {
					if (parkingList.get(j).id == parkId) {
						newOrdersCount = findNewOrdersCount(
								parkingList.get(j).orders, orders);
						// Regular parkings have no flag of their own but use the current-orders
						// on-order option.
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
		if (needNotify) {
			notifyFreeOrdersOptions.newOrdersNotification =								 
								Core.getMainContext().getString(R.string.new_order);
			notifyFreeOrdersOptions.newOrdersNotification += priorOrdersNotification;
			notifyFreeOrdersOptions.newOrdersNotification += ordersWOParkNotification;
			notifyFreeOrdersOptions.newOrdersNotification += parkOrdersNotification;

			Message m = Message.obtain(recvDataHandler);
			m.what = 66;
			recvDataHandler.sendMessage(m);
		}

		// Message 65 is always posted, while message 66 goes out only when some notification text
		// was built.
		Message m = Message.obtain(recvDataHandler);
		m.what = 65;
		recvDataHandler.sendMessage(m);
	}

	/**
	 * All send methods overwrite the shared outBuffer from offset 0. This message is 5 bytes: the
	 * id 9 plus a 4-byte parking id.
	 */
	public void sendParkingRegister(int parkingID) {
		int offset = 0;
		byte[] outBuffer = this.outBuffer;
		outBuffer[offset++] = 9;
		Utils.IntToBytea(outBuffer, offset, parkingID);
		offset += 4;
		// The position is reset to -1 before the new registration is sent.
		Core.getInstance().myParkingPosition = -1;
		writeBufferCache(outBuffer, offset, false, null);
	}

	public void sendParkInfoReq(int parkingID) {
		int offset = 0;
		byte[] outBuffer = this.outBuffer;
		outBuffer[offset++] = 8;
		Utils.IntToBytea(outBuffer, offset, parkingID);
		offset += 4;
		// Kept because the crews reply read by recvParkCars carries no park id.
		lastCrewsParkId = parkingID;
		writeBufferCache(outBuffer, offset, false, null);
	}

	public boolean sendParkingOrdersReq(int parkingID) {
		int offset = 0;
		byte[] outBuffer = this.outBuffer;
		outBuffer[offset++] = 10;
		Utils.IntToBytea(outBuffer, offset, parkingID);
		offset += 4;
		lastParkingReq = parkingID;
		// Unlike the cached sends, this writes directly and reports whether the write succeeded.
		return writeBuffer(outBuffer, offset);
	}

	private void recvParkingOrders() throws IOException {
		// Marks that order extra info arriving next belongs to the parking orders list.
		meetOrderExtraInfoFor = MeetOrderExtraInfoFor.PARKING_ORDERS;
		parkingOrders.clear();
		readBuffer(inBuffer, 6);
		int count = Utils.ByteaToShort(inBuffer, 0);
		int strsize = Utils.ByteaToInt(inBuffer, 2);
		// Keeps count * 4 + strsize within int range. Since count is at most 32767, count * 4 is
		// at most 131068.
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
		String parkOrders = Utils.Bytea1251ToString(inBuffer, offset, strsize);
		// Order texts are separated by '\004' and follow the same order as the ids above. A
		// missing text gives an empty order.
		for (int i = 0, l = 0; i < count; i++) {
			String oneOrder = "";
			for (; l < parkOrders.length() && parkOrders.charAt(l) != '\004'; l++) {
				oneOrder = oneOrder + parkOrders.charAt(l);
			}
			l++;
			OrderListItem oi = parkingOrders.get(i);
			parseOrder(oneOrder, oi);
			parkingOrders.set(i, oi);
		}
		// Message 8 is posted only for an empty list.
		if (count == 0) {
			Message m = Message.obtain(recvDataHandler);
			m.what = 8;
			recvDataHandler.sendMessage(m);
		}
	}

	/**
	 * Control characters 1, 2, 3, 5, 6, 7, 8, 9, 10 and 11 select the field that receives the
	 * following characters. CR becomes '\n' inside the current field, other control characters are
	 * skipped, and text before the first marker is dropped.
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
		char type = 'O';
		String clientPhone = "";
		// control characters switch the field being read
		while (l < oneOrder.length()) {
			char ch = oneOrder.charAt(l);
			if (ch < 32) {
				switch (ch) {
				case 1:
					state = 1;
					l++;
					continue;
				case 2:
					state = 2;
					l++;
					continue;
				case 3:
					state = 3;
					l++;
					continue;
				case 5:
					state = 4;
					l++;
					continue;
				case 6:
					state = 5;
					l++;
					continue;
				case 7:
					state = 6;
					l++;
					continue;
				case 8:
					state = 7;
					l++;
					continue;
				case 9:
					state = 8;
					l++;
					continue;
				case 10:
					state = 9;
					l++;
					continue;
				case 11:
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
				// The type field keeps only its last character.
				type = ch;
				break;
			case 10:
				clientPhone = clientPhone + ch;
				break;
			}
			l++;
		}
		oi.sourceAddress = source;
		oi.name = source;
		oi.destAddress = dest;
		oi.preTime = pretime;
		oi.preTimeMsec = 0;
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
		try {
			Date date = dateFormat.parse(pretime);
			oi.preTimeMsec = date.getTime();
		} catch (Exception e) {
		}
		oi.counterName = chqName;
		oi.counterTariff = tariff;
		int ind = comment.indexOf("\n\nОстановки: ");
		if (ind != -1) {
			oi.comments = "";
			if (ind > 0) {
				oi.comments = comment.substring(0, ind - 1);
			}
			oi.stops = "";
			// 13 is the length of the stops marker.
			if ((ind + 13) < (comment.length() - 1)) {
				oi.stops = comment.substring(ind + 13, comment.length() - 2);
			}
		} else {
			oi.comments = comment;
			oi.stops = "";
		}
		oi.client = clientName;
		oi.clientPhone = clientPhone;
		// Accepts a comma as the decimal separator. An empty or bad amount becomes 0.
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

		oi.isCountry = false;
		oi.isHourly = false;
		// With no type field the default 'O' applies, so such orders are marked as country orders.
		if (type == 'O') {
			oi.isCountry = true;
			oi.isHourly = false;
		} else {
			if (type == 'H') {
				oi.isHourly = true;
				oi.isCountry = false;
			} else {
				oi.isCountry = false;
				oi.isHourly = false;
			}
		}
	}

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
		// The crew id is the entry's index. A trailing '\004' adds no empty entry, and an empty
		// string yields no crews.
		for (int id = 0, l = 0; l < parkCarsStr.length(); id++) {
			int prevl = l;
			for (; l < parkCarsStr.length() && parkCarsStr.charAt(l) != '\004'; l++)
				;
			CarListItem ci;
			// a trailing '\001' marks the crew
			if (l > prevl && parkCarsStr.charAt(l - 1) == 1) {
				ci = new CarListItem(id, parkCarsStr.substring(prevl, l - 1),
						true);
			} else {
				ci = new CarListItem(id, parkCarsStr.substring(prevl, l), false);
			}
			parkingCrews.add(ci);
			l++;
		}

		Message m = Message.obtain(recvDataHandler);
		m.what = 45;
		recvDataHandler.sendMessage(m);
	}

	/**
	 * The message is 11 bytes: 43, short 31, int 4 and the 4-byte state id.
	 */
	public void sendSetCrewState(int stateId) {
		int offset = 0;
		outBuffer[offset++] = 43;
		Utils.ShortToBytea(outBuffer, offset, (short) 31);
		offset += 2;
		Utils.IntToBytea(outBuffer, offset, 4);
		offset += 4;
		Utils.IntToBytea(outBuffer, offset, stateId);
		offset += 4;
		writeBufferCache(outBuffer, offset, false, null);
	}

}
