package ru.zenrenix.taxi064;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.Utils;

public class Network {
	Handler recvDataHandler;

	private byte [] outBuffer = new byte[1024];
	private byte [] inBuffer = new byte[8192];
	/**
	 * In milliseconds. Case 51 replaces it.
	 */
	private int socketDisconnectTimeout = 15000;

	private List<CrewState> crewStates;
	private Handler mQueueOrdersHandler;
	private Handler mMarketOrderHandler;
	private OrderListItem currentOrder;
	CityRanges.City marketCity;
	NotifyFreeOrdersOptions notifyFreeOrdersOptions;
	/**
	 * Each message is a 6-byte header (2-byte command ID, then 4-byte body size) followed by the
	 * body, which overwrites inBuffer from index 0. Handlers therefore parse from pos 0.
	 */
	private void recvUniMessage() throws IOException {
		int pos = 0;
		readBuffer(inBuffer, 6);
		pos = 0;
		
		short nCommandID = Utils.ByteaToShort(inBuffer, pos);
		pos += 2;

		int nCommandSize  = Utils.ByteaToInt(inBuffer, pos);
		pos += 4;
		if (nCommandSize < 0) {
			throw new IOException("Invalid command size: " + nCommandSize);
		}
		
		// The body is read in full for every command ID, including ones the switch ignores, so the
		// next read starts on the next 6-byte header.
		adjustInBuffer(nCommandSize);
		readBuffer(inBuffer, nCommandSize);

		pos = 0;
		
	    switch(nCommandID){
	    case 1:	// extra version
	    	Bundle data = new Bundle();
	    	data.putInt("version", Utils.ByteaToShort(inBuffer, pos));
	    	sendDataHandler(58, data);
	    	break;
	    case 2: // tariff shifts version
	    	recvTariffShiftsVersion();
	    	break;
	    case 4:  // extra order info list 1
	    	recvOrderExtraInfoList1();
	    	break;
	    case 5: // driver info
	    	recvExtraDriverInfo();
	    	break;
	    case 11: // client name access
	    	recvExtraPhoneAccess();
	    	break;
	    case 12: // resend an order that has been changed on server
	    	recvResendChangedOrder();
	    	break;
	    case 13: // extra shifts plan
	    	recvExtraShiftsPlan();
	    	break;
	    case 14: // extra recv buy shift
	    	recvExtraBuyShift();
	    	break;
	    case 15: 
	    	recvExtraShiftHistory();// extra recv shift history
	    	break;
	    case 16: 
	    	recvExtraSellShift();// extra recv sell shift
	    	break;
	    case 19: // auto start taximeter
	    	TaximeterData.setAutoStartTaximeter(inBuffer[pos] != 0);        						
	    	break;
	    case 20:  // recv order extra info 2 messages
	    	recvOrderExtraInfoList2();
	    	break;
	    case 22: // taximeter options
	    	recvTaximeterOptions();
	    	break;
	    case 23: // use changeShifts (drv_use_shifts)
	    	recvExtraUseShifts();
	    	break;
	    case 24: // recv order extra info 3 messages
	    	recvOrderExtraInfoList3();
	    	break;
	    case 26:		
			Bundle msg26Data = new Bundle();
			// The byte is signed, so values above 127 reach the handler as negative codes.
			msg26Data.putInt("code", inBuffer[0]);
			sendDataHandler(1, msg26Data);
			break;
	    case 27:  // get shift extra info 							
	    	recvExtraShiftsPlanExtraInfo();
	    	break;
	    case 28: // get shifts history extra info 
	    	recvExtraShiftsHistoryExtraInfo();
	    	break;
	    case 29: // client name access
	    	// Values outside 0..5 leave the previous setting unchanged. The same applies to cases
	    	// 71 and 73, and to values outside 0..1 in case 84.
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
	    case 30:
	    	recvCrewStates();
	    	break;
	    case 31:
	    	recvCurCrewState(); 
	    	break;
	    case 32:
	    	      recvOrderExtraInfoList4();
	    	      break;
	    case 33:
	    	      recvExtraBorderCrewState();
	    	      break;
	    case 36:  // MSG_TERMACCOUNTS_
	    	recvTermAccounts();
	    	break;
	    	
	    case 37:   // MSG_OrderExtraInfoList5
	    	recvOrderExtraInfoList5(); 
	    	break;
	    case 41:
	    	recvOrdersHistory();
	    	break;
	    case 42: // MSG_AllowCancelPriorOrder 
	    	recvAllowCancelPriorOrder();
	    	break;
	    	
	    case 43:
	    	recvPriorOrderCancelDrv(); 
	    	break;

	    case 44: // MSG_CantGetOrder_CrewOnBreak
	    	recvCantGetOrderCrewOnBreak();
	    	break;
	    case 45: // MSG_MessageTemplates
	    	recvMessageTemplates();
	    	break;
	    case 46: // recv order extra info 6 messages
			recvOrderExtraInfoList6();
	    	break;
	    case 48: // allow orders history
	    	recvAllowOrdersHistory();
	    	break;
	    case 49:
	    	TaximeterData.setKoefGPSWayCorrection(Utils.ByteaToFloat(inBuffer, pos));
	    	break;
	    case 50: // MSG_AllCities
	    	    recvAllCitiesInfo();
	    	    break;

	    case 51: // MSG_SET_SUSPEND_TIME
	    	    // The server sends seconds and the field holds milliseconds, so 15 becomes 15000,
	    	    // the same as the default.
	    	    socketDisconnectTimeout = Utils.ByteaToInt(inBuffer, pos) * 1000;
	    	    break;

	    case 52: // MSG_DISPATCHER_NEWS_LIST
	    	recvExtraNewsList();
	    	break;

	    case 53: // MSG_DISPATCHER_NEWS_ITEM
	    	recvExtraNewsItem();
	    	break;
	    case 56: 
	    	recvBlockTime();
	    	break;
	    case 57: // MSG_ORDER_FINISHED_BY_DISP			
	    	recvOrderFinishedByDisp();
	    	break;
	    case 58:  // MinutesTemplates
	    	recvMinutesTemplates();
	    	break;
	    case 59:  // MSG_UNICAST_SERVER_ACK: remove the acknowledged message from the cache
	    		int messageID = Utils.ByteaToInt(inBuffer, pos);
	    		// An ID of 0 is ignored, and nothing is removed from the cache.
	    		if (messageID != 0){
	    			removeCacheMessages(messageID);
	    		}
	    	    break;
	    case 60: // MSG_CANT_REFUSE_ORDER
	    	// The server flag forbids refusal, so a nonzero byte disables refuse-after-confirm.
	    	Orders.setEnableRefuseAfterConfirm(!(inBuffer[pos] != 0));
	    	break;
	    	
	    case 61: // recv order extra info 7 messages
	    	recvOrderExtraInfoList7();
	    	break;
	    case 62: // MSG_GET_MESSAGES_OFF
			sendDataHandler(57, null);
			break;
	    case 63: // recv order extra info 8 messages
	    	recvOrderExtraInfoList8();
	    	break;
	    case 66: // MSG_GetNetNowDate
	    	recvExtraServerTime();
	    	break;
	    case 68: // MSG_TARIFFS
	    	recvTariffs();
	    	break;
	    case 69: // MSG_ORDEREXTRAINFOLIST9
	    	recvOrderExtraInfoList9();
	    	break;
	    case 70: // MSG_NEWORDERSHISTORYREQ2
	    	recvOrdersHistory2();
	    	break;
	    case 71: // MSG_TARIFFACCESS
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
	    case 73: // MSG_PAYMENTTYPEACCESS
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
	    case 80:
	    	// Only a byte of exactly 1 counts as true here, unlike case 19, where any nonzero byte
	    	// does.
	    	Core.setUseTaximeter(inBuffer[pos++] == 1);	    	
	    	Core.setHandSumLessRestrict(inBuffer[pos++] == 1);
	    	break;
	    case 81: // MSG_CHANGESHIFTS
	    	recvTariffShifts();
	    	break;
	    case 82: // MSG_ADMIT_SUSPEND_CREW_
	    	Core.setVisibilityStopingBtn(inBuffer[pos++] == 1);	    	
	    	break;
	    case 83: // MSG_ORDEREXTRAINFOLIST10
	    	recvOrderExtraInfoList10();
	    	break;
	    case 84: // MSG_DRV_ORDERS_SORT
	    	switch (inBuffer[pos]){
	    	case 0:
	    			Orders.setOrdersSortType(Orders.OrdersSortType.BySourceTime);
	    			break;
	    	case 1:
	    			Orders.setOrdersSortType(Orders.OrdersSortType.ByDistance);
	    			break;
	    	}
	    	break;
	    case 85: // MSG_QUEUEORDERSCOUNT
	    	Orders.instance.queueOrdersCount = Utils.ByteaToInt(inBuffer, pos);
	    	break;
	    case 86:
	    	// The result is stored before the handler is notified so the handler can read it.
	    	Orders.instance.setOrderInQueueResult = Utils.ByteaToInt(inBuffer, pos);
	    	if (mQueueOrdersHandler != null){
	    		mQueueOrdersHandler.sendEmptyMessage(0);
	    	}
	    	break;
	    
	    case 87: // MSG_GetMarketOrderReqSent
	    	recvGetMarketOrderReqSent();
	    	break;
	    case 88: // MSG_ORDEREXTRAINFOLIST11
	    	recvOrderExtraInfoList11();
	    	break;
	    case 89:
	    	recvMarketTariffs();
	    	break;
	    case 90: // MSG_ORDEREXTRAINFOLIST12
	    	recvOrderExtraInfoList12();
	    	break;
	    case 91:  // MSG_ZONES_
	    	recvZones();
	    	break;
	    case 92:  // MSG_ZONE_PATHS_
	    	recvZonePaths();
	    	break;
	    case 93: //  MSG_ENABLE_PAUSEBTN_
	    	Core.setVisibilityPausingBtn(inBuffer[pos++] == 1);	    	
	    	break;
	    	
	    case 94: //  MSG_USE_DRIVER_RELEASE
	    	Core.setUseDriverRelease(inBuffer[pos++] == 1);	    	
	    	break;
	    	
	    case 95: //   MSG_DRIVER_RELEASE_PARK_AND_TIME_
	    	recvDriverReleaseParkAndTime();	    	
	    	break;
	    	
	    case 96: //   MSG_MARKETTARIFFSEXTRAINFO_
	    	recvMarketTariffsExtraInfo();	    	
	    	break;
	    case 97: 
	    	// информация о городе текущего заказа с маркета
 		   recvOrderMarketCity();
 		   break;
 		case 98: // parks states
 				recvParksStates();
 			   break;
 		case 99: // MSG_FREEORDERSNOTIFICATIONOPTIONS
			   recvFreeOrdersNotifyOptions();
 			   break;
	    }
	}
	
	private void recvGetMarketOrderReqSent() {
		// The order state is reset and currentOrder cleared before notifying, so the handler sees
		// no current order.
		Orders.setCurrentOrderState(Core.OrderState.None);
		currentOrder = null;
		if (mMarketOrderHandler != null) {
			mMarketOrderHandler.sendEmptyMessage(0);
		}
	}

	public void setMarketOrderHandler(Handler marketOrderHandler) {
		this.mMarketOrderHandler = marketOrderHandler;
	}

	public void SendMarketTariffsReq(){
		try{
        	// The last argument is the payload size, 0 for this request. The returned pos is the
        	// end of the header, and any failure disconnects.
        	int pos = prepareUniMsgHead(outBuffer, 0, (short)89, 0);
        	writeBufferCache(outBuffer, pos, false, null);
		} catch(Exception e){
			disconnect();
			Logger.error("SendMarketTariffsReq " + e.toString());
		}
	}
	
	public void sendZonesReq(){
		try{
        	int pos = prepareUniMsgHead(outBuffer, 0, (short)91, 0);
        	writeBufferCache(outBuffer, pos, false, null);
		} catch(Exception e){
			disconnect();
			Logger.error("sendZonesReq " + e.toString());
		}
	}

	public void sendZonePathsReq(){
		try{
        	int pos = prepareUniMsgHead(outBuffer, 0, (short)92, 0);
        	writeBufferCache(outBuffer, pos, false, null);
		} catch(Exception e){
			disconnect();
			Logger.error("sendZonePathsReq " + e.toString());
		}
	}
	/**
	 * The payload is a 2-byte name length and a 2-byte code length, then the name and code bytes
	 * back to back.
	 */
	private void recvExtraDriverInfo() {
		int pos = 0;
		short driverNameLen = Utils.ByteaToShort(inBuffer, pos);
		pos += 2;
		short driverCodeLen = Utils.ByteaToShort(inBuffer, pos);
		pos += 2;
		
		// Both lengths are checked before decoding, and a bad length drops the whole message.
		if (!inRange(pos, driverNameLen) || !inRange(pos + driverNameLen, driverCodeLen)) {
			Logger.error("recvExtraDriverInfo: invalid string length");
			return;
		}
		String driverName = Utils.Bytea1251ToString(inBuffer, pos, driverNameLen);
		pos += driverNameLen;
		String driverCallerID = Utils.Bytea1251ToString(inBuffer, pos, driverCodeLen);
		
		Message m = Message.obtain(recvDataHandler);
		m.what = 3;
		
		Bundle data = new Bundle();
		data.putString("name", driverName);
		data.putString("code", driverCallerID);
		
		m.setData(data);
		recvDataHandler.sendMessage(m);
	}
	
	/**
	 * True when len bytes starting at pos fit inside inBuffer. It compares against length - len so
	 * pos + len cannot overflow. With 8192 bytes, pos 8190 allows len 2 but not 3. A negative len
	 * or pos is rejected.
	 */
	private boolean inRange(int pos, int len) {
		return len >= 0 && pos >= 0 && pos <= inBuffer.length - len;
	}
	
	public void sendSetOrderInQueue(OrderListItem oi) {
		try
		{
			// The payload is 4 bytes, the order id. Unlike the other requests, a failure here only
			// prints the stack trace and keeps the connection.
			int pos = prepareUniMsgHead(outBuffer, 0, (short)86, 4);
			Utils.IntToBytea(outBuffer, pos, oi.id);
			pos += 4;
			
	        writeBufferCache(outBuffer, pos, false, null);		
		} 		
		catch (Exception e) {
			e.printStackTrace();			
		}
	}
	
	/**
	 * A raw 7-byte request: byte 43, 2-byte ID 30, 4-byte version 0. It bypasses prepareUniMsgHead
	 * and the cache.
	 */
	private void sendCrewStatesReq() {
		int pos = 0;
		outBuffer[pos++] = 43;
		Utils.ShortToBytea(outBuffer, pos, (short) 30);        
        pos += 2;        
        Utils.IntToBytea(outBuffer, pos, 0); // 0 version
        pos += 4;        
        writeBuffer(outBuffer, pos);
    }
	/**
	 * Each record is a 4-byte id, 1-byte system state, 4-byte name length, the name, and a 1-byte
	 * canSet flag.
	 */
	private void recvCrewStates() {
		int pos = 0;
		int version = Utils.ByteaToInt(inBuffer, pos);
		pos += 4;
		int crewStatesCount = Utils.ByteaToInt(inBuffer, pos);
		pos += 4;
		// A count of 0 keeps the existing list and sends message 11. A negative count skips the
		// loop, empties the list and sends message 10.
		if (crewStatesCount != 0) {
			List<CrewState> receivedStates = new ArrayList<CrewState>();
			for (int i = 0; i < crewStatesCount; ++i) 
			{					
				// 9 bytes is the fixed part before the name: 4-byte id, 1-byte state, 4-byte name
				// length.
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
				// The second check keeps room for the 1-byte canSet flag after the name.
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
			// The list is replaced only after every record parsed, so a truncated message returns
			// early and leaves the previous states in place with no notification.
			crewStates.clear();
			crewStates.addAll(receivedStates);
			
			Message m = Message.obtain(recvDataHandler);
			m.what = 10;
			Bundle data = new Bundle();
			data.putInt("version", version);
			m.setData(data);                    
			recvDataHandler.sendMessage(m);
			
		} else {
			Message m = Message.obtain(recvDataHandler);
			m.what = 11;
			Bundle data = new Bundle();
			data.putInt("version", version);
			m.setData(data);                    
			recvDataHandler.sendMessage(m);
		}
	}
	private void recvCurCrewState() 
	{
		int pos = 0;
		
		int stateId = Utils.ByteaToInt(inBuffer, pos);
		Message m = Message.obtain(recvDataHandler);
		m.what = 9;
		Bundle data = new Bundle();
		data.putInt("stateid", stateId);                    
		m.setData(data);                    
		recvDataHandler.sendMessage(m);
	}
	private void recvExtraBorderCrewState() {
		int pos = 0;		
		int stateId = Utils.ByteaToInt(inBuffer, pos);
    	Message m = Message.obtain(recvDataHandler);
    	m.what = 12;
    	Bundle data = new Bundle();    	
    	data.putInt("stateid", stateId);
    	m.setData(data);                    
    	recvDataHandler.sendMessage(m);		    	
	}
	/**
	 * The parameters arrive as lon, lat, but lat is written first. The message is 9 bytes: type
	 * 31, then two floats.
	 */
	public void SendGPS(float lon, float lat) {
		int pos = 0;
		outBuffer[pos++] = 31;		
		Utils.FloatToBytea(outBuffer, pos, lat);
		pos += 4;
		Utils.FloatToBytea(outBuffer, pos, lon);
		pos += 4;
		writeBufferCache(outBuffer, pos, false, null);
	}
	/**
	 * The body is the order id, city id, name length and name, then the point count and points.
	 */
	private void recvOrderMarketCity() 
	{
		   int pos = 0;
		   int orderId = 0;
		   orderId = Utils.ByteaToInt(inBuffer, pos);
		   pos += 4;
		   
		   // The city is applied only when a current order exists and its id matches.
		   if ((currentOrder != null)
				   && ((currentOrder == null) || (orderId == currentOrder.id))) {
			   
			   		// The id is stored before the length checks, so a rejected message still
			   		// changes marketCity.id while name and points keep their old values.
			   		marketCity.id = Utils.ByteaToInt(inBuffer, pos);
			   		pos += 4;
			   
			   		int strLen = Utils.ByteaToInt(inBuffer, pos);
			   		pos += 4;
			   		// The extra 4 bytes cover the polygon point count that follows the name.
			   		if (!inRange(pos, strLen) || !inRange(pos + strLen, 4)) {
			   			Logger.error("recvOrderMarketCity: invalid name length");
			   			return;
			   		}
			   		marketCity.name = Utils.Bytea1251ToString(inBuffer, pos, strLen);
			   		pos += strLen;
			   
			   		int polySize = Utils.ByteaToInt(inBuffer, pos);
			   		pos += 4;
			   		// Each point is two 4-byte floats, lat then lon. Dividing the remaining bytes
			   		// by 8 bounds the count without overflow, so 100 remaining bytes allow at most
			   		// 12 points.
			   		if (polySize < 0 || polySize > (inBuffer.length - pos) / 8) {
			   			Logger.error("recvOrderMarketCity: invalid polygon size");
			   			return;
			   		}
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
			   		m.what = 64;
			   		recvDataHandler.sendMessage(m);
			
		   } else {
			   Logger.error("ERROR: wrong order (orderId = " + String.valueOf(orderId) + ")");
		   }
		   
	   }
	/**
	 * The payload is 13 bytes: three flag bytes, two 4-byte periods, two flag bytes. A flag is
	 * true only when its byte is 1.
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
		   
		   // Message 67 goes out only when some option differs, so a repeated identical message
		   // changes nothing and is not reported.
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
			   m.what = 67;
			   recvDataHandler.sendMessage(m);
		   }
	   }

}
