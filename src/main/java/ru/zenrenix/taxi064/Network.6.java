package ru.zenrenix.taxi064;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import ru.zenrenix.taxi064.misc.OrderBox;
import ru.zenrenix.taxi064.utils.OrderStorage;
import ru.zenrenix.taxi064.utils.Utils;

public class Network {

	private enum MeetOrderExtraInfoFor { PARKING_ORDERS, INCOMING_ORDER, CHANGED_ORDER }

	private byte[] outBuffer = new byte [1024];
	private byte[] inBuffer = new byte [8192];
	private OrderStorage mOrderStorage;

	private OrderListItem currentOrder;
	private int			curOrderShowDelay;
	private byte		curOrderState;

	private boolean lastBorderTermReq;
	
	boolean 		ignoreNextOrderCancelDispMsg;
	private boolean ignoreNextOrderAnotherDriverMsg;

	private MeetOrderExtraInfoFor meetOrderExtraInfoFor;

	private ArrayList<GeoPoint> route;

	Handler recvDataHandler;

	public void sendGetOrder( OrderListItem oli, byte MinTime )
	{
		int pos = 0;

		outBuffer[pos] = 11;
		pos++;

		Utils.IntToBytea(outBuffer, pos, oli.id);
		pos += 4;
		outBuffer[pos] = MinTime;
		pos++;
		writeBufferCache(outBuffer, pos, false, null);

		currentOrder = oli;
		Orders.setLastConfirmOrder(oli.id, MinTime);
	}

	public void sendGetPreOrder( int id )
	{
		int pos = 0;
		outBuffer[pos] = 24;
		pos++;
		Utils.IntToBytea(outBuffer, pos, id);
		pos += 4;
		writeBufferCache(outBuffer, pos, false, null);

		ignoreNextOrderAnotherDriverMsg = true;
	}

	public void sendConfirmIncomingOrder(OrderListItem oli, byte delay) {
		int pos = 0;
		outBuffer[pos] = 21;
		++pos;
		outBuffer[pos] = delay;
		++pos;
		Utils.IntToBytea(outBuffer, pos, oli.id);
		pos += 4;
		writeBufferCache(outBuffer, pos, false, null);

		currentOrder = oli;
		Orders.setLastConfirmOrder(oli.id, delay);
	}

	private void recvIncomingOrder() throws IOException {
		meetOrderExtraInfoFor = MeetOrderExtraInfoFor.INCOMING_ORDER;
		readBuffer (inBuffer, 10);
		int pos = 0;
		int OrderID = Utils.ByteaToInt(inBuffer, pos);pos+=4;
		int strsize = Utils.ByteaToInt(inBuffer, pos);pos += 4;
		curOrderState = inBuffer[pos];pos ++;
		curOrderShowDelay = (int)(inBuffer[pos] & 0xFF);pos ++;

		if (strsize < 0) {
			throw new IOException("Invalid order size: " + strsize);
		}
		adjustInBuffer(strsize);

		readBuffer (inBuffer, strsize);
		String order = Utils.Bytea1251ToString(inBuffer, 0, strsize);
		boolean iob = Orders.getCurrentOrderState() == Core.OrderState.Border;
		if (iob)
		{ // refuse order
			pos = 0;
			outBuffer[pos] = 43; pos++;
			Utils.ShortToBytea(outBuffer,pos, 0x15); pos+=2;
			Utils.IntToBytea(outBuffer,pos, 0);pos+=4;
			writeBufferCache(outBuffer, pos, false, null);
		}
		else
		{
			if( mOrderStorage == null ) {
				mOrderStorage = new OrderStorage(Core.getMainContext());
			}
			if( ( currentOrder != null && currentOrder.id == OrderID) || mOrderStorage.orderExists(OrderID) ) {
				String tmp1, tmp2, tmp3,tmp4,tmp5,tmp6,tmp7;
				tmp1 = currentOrder.sourceAddress;
				tmp2 = currentOrder.destAddress;
				tmp3 = currentOrder.preTime;
				tmp4 = currentOrder.counterName;
				tmp5 = currentOrder.counterTariff;
				tmp6 = currentOrder.comments;
				tmp7 = currentOrder.client;
				String tmp8 = currentOrder.clientPhone;
				// just refresh order and send message
				parseOrder(order, currentOrder);
				if(	(tmp1 != currentOrder.sourceAddress) ||
					(tmp2 != currentOrder.destAddress) ||
					(tmp3 != currentOrder.preTime) ||
					(tmp4 != currentOrder.counterName) ||
					(tmp5 != currentOrder.counterTariff) ||
					(tmp6 != currentOrder.comments) ||
					(tmp7 != currentOrder.client) ||
					(tmp8 != currentOrder.clientPhone))
				{
					sendDataHandler(51, null);
				}
			}
			else {
				currentOrder = new OrderListItem();
				currentOrder.id = OrderID;
				parseOrder(order, currentOrder);
				writeOneByte(20);
			}
		}
	}

	private void recvOrderRoute() throws IOException {
		route.clear();

		readBuffer(inBuffer, 8);
		int pos = 0;
		int OrderID = Utils.ByteaToInt(inBuffer, pos);pos += 4;
		int pointsCount = Utils.ByteaToInt(inBuffer, pos);

		if (pointsCount < 0 || pointsCount > Integer.MAX_VALUE / (4*2)) {
			throw new IOException("Invalid route points count: " + pointsCount);
		}
		adjustInBuffer(pointsCount*4*2);

		readBuffer(inBuffer, pointsCount*4*2);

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
			sendDataHandler(60, null);
		}
	}

	public void sendAtPlace() {
		writeOneByteCache(28);
	}

	private void recvOrderCancelDisp() throws IOException {
		readBuffer(inBuffer, 4);
		writeOneByte(19);
		if (!ignoreNextOrderCancelDispMsg) {
			Message m = Message.obtain(recvDataHandler);
			m.what = 15;
			recvDataHandler.sendMessage(m);
		} else {
			ignoreNextOrderCancelDispMsg = false;
		}
	}

	public void sendCancelOrder(int id) {
		int pos = 0;
		outBuffer[pos] = 12;pos++;
		Utils.IntToBytea(outBuffer, pos, id); pos += 4;
		writeBufferCache(outBuffer, pos,false,null);
	}

	public void recvNoOrderAfterAuth()
	{
		Message m = Message.obtain(recvDataHandler);
		m.what = 19;
		recvDataHandler.sendMessage(m);
	}

	private void recvOrderCancelDriver()
	{
		Message m = Message.obtain(recvDataHandler);
		m.what = 20;
		recvDataHandler.sendMessage(m);
	}

	private Handler orderGetedHandler;

	// notifies the handler set by setOrderGetedHandler once, then clears it
	private void recvGetOrder() {
		if (orderGetedHandler != null) {
			orderGetedHandler.sendEmptyMessage(0);
			orderGetedHandler = null;
		}
	}

	public void setOrderGetedHandler(Handler h) {
		orderGetedHandler = h;
	}

	private void recvOrderConfirmed()
	{
		Message m = Message.obtain(recvDataHandler);
		m.what = 18;
		recvDataHandler.sendMessage(m);
	}

	private Handler clientAbsentHandler;
	public void sendClientAbsent(Handler h) {
		writeOneByteCache(32);
		Orders.getCurrentOrder().clientAbsent = true;
		clientAbsentHandler = h;
	}

	public void sendInside() {
		writeOneByteCache(29);
	}

	private void recvOrderAccepted() throws IOException {
		readBuffer(inBuffer, 4);
		Message m = Message.obtain(recvDataHandler);
		m.what = 25;
		recvDataHandler.sendMessage(m);
		writeOneByte(13);
	}

	public void sendTaximeterState(TaximeterData.TaximeterState s) {
		int pos = 0;
		pos += prepareUniMsgHead(outBuffer, pos,
				(short) 9, 1);

		if (s == TaximeterData.TaximeterState.Started) {
			outBuffer[pos] = 1;
			pos++;
		} else {
			outBuffer[pos] = 0;
			pos++;
		}
		writeBufferCache(outBuffer, pos, false, null);
	}

	public void sendTerminateOrder(OrderBox ob) {
		int pos = 0;

		// order result
		outBuffer[pos] = 14; pos++;
		Utils.FloatToBytea(outBuffer, pos, ob.getOrderAmount()); pos += 4;
		outBuffer[pos] = (byte) ( ob.getOrderSuccess() ? 1 : 0); pos++;
		Utils.IntToBytea(outBuffer, pos, ob.getOrderId()); pos += 4;

		// bill extra text
		pos = pos + prepareUniMsgHead(outBuffer, pos, (short) 65, 8 + ob.getOrderBillExtra().length());
		Utils.IntToBytea(outBuffer, pos, ob.getOrderId()); pos += 4;
		Utils.IntToBytea(outBuffer, pos, ob.getOrderBillExtra().length()); pos += 4;
		adjustOutBuffer(pos + ob.getOrderBillExtra().length() + 100);
		Utils.StringTo1251Bytea(outBuffer, pos, ob.getOrderBillExtra());
		pos += ob.getOrderBillExtra().length();

		// trip info
		pos = pos + prepareUniMsgHead(outBuffer, pos, (short) 6, 48);
		Utils.IntToBytea(outBuffer, pos, ob.getOrderId()); pos += 4;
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

	public void sendStartBorderOrder( int tariff ) {
		lastBorderTermReq = false;
		int pos = 0;
		outBuffer[pos] = 41;
		pos++;
		outBuffer[pos] = 0;
		pos++;
		Utils.IntToBytea(outBuffer, pos, tariff);
		pos += 4;
		Utils.FloatToBytea(outBuffer, pos, 0);
		pos += 4;
		writeBufferCache(outBuffer, pos,false,null);
	}

	public void sendTerminateBorder(OrderBox ob) {
		lastBorderTermReq = true;

		int pos = 0;
		pos += prepareUniMsgHead(outBuffer, pos, (short) 17, 1);
		outBuffer[pos] = (byte)(ob.getOrderSuccess() ? 1 : 0); pos += 1;
		outBuffer[pos] = 41; pos += 1;
		outBuffer[pos] = 1; pos += 1;
		Utils.IntToBytea(outBuffer, pos, ob.getBorderTariff()); pos += 4;
		Utils.FloatToBytea(outBuffer, pos, ob.getOrderAmount()); pos += 4;

		pos = pos + prepareUniMsgHead(outBuffer, pos, (short) 65, 8 + ob.getOrderBillExtra().length());
		Utils.IntToBytea(outBuffer, pos, -1); pos += 4;
		Utils.IntToBytea(outBuffer, pos, ob.getOrderBillExtra().length()); pos += 4;
		adjustOutBuffer(pos + ob.getOrderBillExtra().length() + 100);
		Utils.StringTo1251Bytea(outBuffer, pos, ob.getOrderBillExtra());
		pos += ob.getOrderBillExtra().length();

		// trip info
		pos = pos + prepareUniMsgHead(outBuffer, pos, (short) 6, 48);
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
		msgHead[pos] = 43; pos++;
		Utils.ShortToBytea(msgHead, pos, (short) msgType); pos += 2;
		Utils.IntToBytea(outBuffer, pos, msgSize); pos += 4;
		return 7;
	}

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

	private void recvMessage() throws IOException {
		readBuffer (inBuffer, 2);
		int strSize = (int)Utils.ByteaToShort(inBuffer, 0);

		adjustInBuffer(strSize);

		readBuffer (inBuffer, strSize);


		String line = Utils.Bytea1251ToString(inBuffer, 0, strSize);

		Message m = Message.obtain(recvDataHandler);
		m.what = 27;
		Bundle b = new Bundle();
		b.putString("message", line);
		m.setData(b);
		recvDataHandler.sendMessage(m);

		writeOneByte(18); //send answer about received message
	}

	public void sendMessage(String to, String msg) {
		String msgText = to + ":" + msg;
		int len = msgText.length() + 1 + 2;
		adjustOutBuffer(len);
		int pos = 0;
		outBuffer[pos] = 15; pos++;
		Utils.ShortToBytea(outBuffer, pos, (short)msgText.length());pos+=2;
		Utils.StringTo1251Bytea(outBuffer, pos, msgText);pos+=msgText.length();

		writeBufferCache(outBuffer, pos, false, null);
	}

	private void adjustOutBuffer(int newsize)
	{
		if( outBuffer.length < newsize ) {
			byte[] newBuf = new byte[newsize];
			System.arraycopy(outBuffer, 0, newBuf, 0, outBuffer.length);
			outBuffer = newBuf;
		}
	}

	//news
	private ArrayList<News.NewsHeaderItem> newsList;
	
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
			m.what = 29;
			Bundle b = new Bundle();
			b.putInt("version", strVer);
			m.setData(b);
			recvDataHandler.sendMessage(m);
		}
		else {
			if (strVer != News.getVersion()) sendNewsListReq();
		}
	}
	
	private void sendNewsListReq() {
		int pos = 0;
		pos += prepareUniMsgHead(outBuffer, pos, (short) 52, 0);
		writeBuffer(outBuffer, pos);
	}
	
	public void sendNewsItemReq(int newsid) {
		int pos = 0;
		pos += prepareUniMsgHead(outBuffer, pos, (short) 53, 4);
		Utils.IntToBytea(outBuffer, pos, newsid); pos += 4;
		writeBufferCache(outBuffer, pos, false, null);
	}
	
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
		m.what = 30;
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
	
	//shifts-plan
	private int shiftsPlanTime;
	private ArrayList<Shifts.Shift> shiftsPlanList;
	
	public void sendShiftPlanReq(int forDate) {
		int pos = 0;
		pos += prepareUniMsgHead(outBuffer, pos, (short) 13, 4);
		Utils.IntToBytea(outBuffer, pos, forDate); pos += 4;
		writeBufferCache(outBuffer, pos, false, null);
	}
	
	public void sendBuyShift(int id) {
		int pos = 0;
		pos += prepareUniMsgHead(outBuffer, pos, (short) 14, 4);
		Utils.IntToBytea(outBuffer, pos, id); pos += 4;
		writeBufferCache(outBuffer, pos, false, null);
	}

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
			shift.state = -1;
			shiftsPlanList.add(shift);
		}
	}
}
