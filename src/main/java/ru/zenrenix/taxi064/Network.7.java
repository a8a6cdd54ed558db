package ru.zenrenix.taxi064;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import ru.zenrenix.taxi064.utils.Utils;

public class Network {
	private ArrayList <Shifts.Shift> shiftsPlanList; 
	private ArrayList <Shifts.Shift> shiftsHistList;
	int shiftsHistPage;
	int shiftsHistPageCount;
	
	private ArrayList <OrderListItem> ordersHistoryList;
	private int ordersHistoryTime;
	private float totalOrderHistorySum;
	
	private OrderListItem currentOrder; // для хранения доп. инфы о текущем заказе
	
	private ArrayList <CityRanges.City> citiesList;
	
	private MeetOrderExtraInfoFor meetOrderExtraInfoFor;
	private ArrayList <OrderListItem> parkingOrders; // список заказов, к которым применяется доп. инфа
	private enum MeetOrderExtraInfoFor {
		PARKING_ORDERS,
		INCOMING_ORDER,
		CHANGED_ORDER
	}; 
	
	private boolean ignoreNextOrderAnotherDriverMsg;
	
	Handler recvDataHandler; // принимает на себя всю инфу, что принял и разобрал сетевой класс
	
	private Handler parkingOrdersHandler;
	private Handler parkingCrewsHandler;
	private Handler shiftsPlanHandler;
	private Handler shiftsHistHandler;
	private Handler mQueueOrdersHandler;
	private Handler crewStateHandler;
	private Handler balanceReqHandler;
	private Handler orderRefuseHandler;
	private Handler terminateOrderHandler;
	private Handler alarmDelivHandler;
	private Handler priorOrderCancelDrvHandler;
	private Handler ordersHistoryHandler;
	private Handler regParkingHandler;
	
	private byte[] outBuffer = new byte[1024];
	private byte[] inBuffer = new byte[8192];
	
	public void setParkingOrdersHandler(Handler h){
		parkingOrdersHandler = h;
	}
	
	public void setParkingCrewsHandler(Handler h){
		parkingCrewsHandler = h;
	}

	public void setShiftsPlanHandler(Handler h){
		shiftsPlanHandler = h;
	}
	
	public void setShiftsHistHandler(Handler h){
		shiftsHistHandler = h;
	}

	public void setCrewStateHandler(Handler h){
		crewStateHandler = h;
	}
	
	public void setAlarmDelivHandler(Handler h){
		alarmDelivHandler = h;
	}
	
	public void setQueueOrdersHandler(Handler h){
		mQueueOrdersHandler = h;
	}
	
	public void setBalanceReqHandler(Handler h){
		balanceReqHandler = h;
	}
	
	public void setOrderRefuseHandler(Handler h){
		orderRefuseHandler = h;
	}
	
	public void setTerminateOrderHandler(Handler h){
 		terminateOrderHandler = h;
	}
	
	public void setPriorOrderCancelDrvHandler(Handler h){
		priorOrderCancelDrvHandler = h;
	}
	
	public void setRegParkingHandler(Handler h){
 		regParkingHandler = h;
	}
	
	public void setOrdersHistoryHandler(Handler h){
 		ordersHistoryHandler = h;
	}
	
	private void recvExtraShiftsPlanExtraInfo(){
		// 1) получить кол-во смен
		// 2) циклом cменПоИД
		// 2.1) получить смену по ид
		// 2.2) найти смену в плане через цикл
		// 	2.2.1) если найдена, то получить доп инфу и заменить на эту из плана
		
		int ofs = 0;
		int size, id;
		
		size = inBuffer[ofs];
		ofs++;
		
		for( int i = 0;i<size;i++ ){
			id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
		
			for(int j = 0;j<shiftsPlanList.size();j++){
				if( shiftsPlanList.get(j).shiftID == id ){
					Shifts.Shift tmpSL = shiftsPlanList.get(j); 
					tmpSL.smenType = inBuffer[ofs];
					ofs += 1;
					tmpSL.smenLength = Utils.ByteaToInt(inBuffer, ofs);
					ofs += 4;
					shiftsPlanList.set( j, tmpSL ); // заменить
					break;
				}
			}
		}// for() recvExtraInfo
		
		Message m = Message.obtain(recvDataHandler);
		m.what = 31;
		recvDataHandler.sendMessage(m);
	}
	
	private void recvExtraBuyShift(){
		int ofs = 0;
		int size;
		
		// 1) получить доп. инфу
		size = inBuffer[ofs];
		
		// 2) отправить сообзение интерфейсу об этом и доп. инфой
		Message m = Message.obtain(recvDataHandler);
		m.what = 33;
		Bundle b = new Bundle();
		b.putInt("result", size);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	public void sendShiftHistReq(int page){
		int ofs = prepareUniMsgHead( outBuffer, 0, (short)15, 1 );
		
		outBuffer[ofs] = (byte) page;
		ofs += 1;
		
		writeBufferCache(outBuffer,ofs,false,null);
	}
	
	public void sendSellShift(int id){
		int ofs = prepareUniMsgHead( outBuffer, 0, (short)16, 4 );
		
		Utils.IntToBytea(outBuffer, ofs, id);
		ofs += 4;
		
		writeBufferCache(outBuffer,ofs,false,null);
	}
	
	private void recvExtraShiftsHistoryExtraInfo(){
		// то же, что и для плана смен, но для истории смен
		int ofs = 0;
		int size, id;
		
		size = inBuffer[ofs];
		ofs++;
		
		for( int i = 0;i<size;i++ ){
			id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
		
			for(int j = 0;j<shiftsHistList.size();j++){
				if( shiftsHistList.get(j).shiftID == id ){
					Shifts.Shift tmpSL = shiftsHistList.get(j); 
					tmpSL.smenType = inBuffer[ofs];
					ofs += 1;
					tmpSL.smenLength = Utils.ByteaToInt(inBuffer, ofs);
					ofs += 4;
					shiftsHistList.set( j, tmpSL ); // заменить
					break;
				}
			}
		}
		
		Message m = Message.obtain(recvDataHandler);
		m.what = 32;
		recvDataHandler.sendMessage(m);
	}
	
	private void recvExtraShiftHistory(){
		int ofs = 0;
		
		shiftsHistPage = inBuffer[ofs];
		ofs++;
		shiftsHistPageCount = inBuffer[ofs];
		ofs++;
		
		int count = inBuffer[ofs];
		ofs++;
		
		// первая страница - начинаем список заново
		if( shiftsHistPage == 0 )
			shiftsHistList.clear();
		
		for( int i = 0;i<count;i++ ){
			Shifts.Shift shift = new Shifts.Shift();
			shift.shiftID = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			int len = inBuffer[ofs] & 0xFF;
			ofs++;
			shift.name = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
			
			shift.startTime = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			shift.finishTime = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			shift.cost = Utils.ByteaToFloat(inBuffer, ofs);
			ofs += 4;
			shift.state = inBuffer[ofs];
			ofs += 1;
			
			// заменить существующую смену или добавить новую
			boolean found = false;
			for(int j = 0;j<shiftsHistList.size();j++){
				if( shiftsHistList.get(j).shiftID == shift.shiftID ){
					shiftsHistList.set( j, shift );
					found = true;
					break;
				}
			}
			if( !found )
				shiftsHistList.add(shift);
		}
		
		// запросить следующую страницу
		if( shiftsHistPage < shiftsHistPageCount - 1 )
			sendShiftHistReq(shiftsHistPage + 1);
	}
	
	private void recvExtraSellShift(){
		// 1) получить доп. инфу
		int ofs = 0;
		int r = inBuffer[ofs];
		
		// 2) отправить сообзение интерфейсу об этом и доп. инфой
		Message m = Message.obtain(recvDataHandler);
		m.what = 34;
		Bundle b = new Bundle();
		b.putInt("result", r);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	private void recvExtraUseShifts(){
		boolean use = (inBuffer[0] == 1);
		
		Message m = Message.obtain(recvDataHandler);
		m.what = 35;
		Bundle b = new Bundle();
		b.putBoolean("use", use);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	private void recvAllowCancelPriorOrder() {
		boolean allow = (inBuffer[0] == 1);
		
		Message m = Message.obtain(recvDataHandler);
		m.what = 36;
		Bundle b = new Bundle();
		b.putBoolean("allow", allow);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	public void sendPriorOrderCancelDrv(int id) {
		int ofs = prepareUniMsgHead( outBuffer, 0, (short)43, 4 );
		
		Utils.IntToBytea(outBuffer, ofs, id);
		ofs += 4;
		
		writeBufferCache( outBuffer, ofs, false, null );
	}
	
	private void recvPriorOrderCancelDrv() {
		if (priorOrderCancelDrvHandler != null)
			priorOrderCancelDrvHandler.sendEmptyMessage(0);
	}
	
	private void recvOrderAnotherDriver() throws IOException {
		readBuffer(inBuffer, 4);
		
		if (!ignoreNextOrderAnotherDriverMsg) {
			Message m = Message.obtain(recvDataHandler);
			m.what = 13;
			recvDataHandler.sendMessage(m);
		} else
			ignoreNextOrderAnotherDriverMsg = false;
	}
	
	private void recvAllowOrdersHistory() {
		boolean allow = (inBuffer[0] == 1);
		
		Message m = Message.obtain(recvDataHandler);
		m.what = 37;
		Bundle b = new Bundle();
		b.putBoolean("allow", allow);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	public void sendOrdersHistoryReq(int day) {
		int ofs = prepareUniMsgHead(outBuffer, 0, (short)41, 4);
		
		Utils.IntToBytea(outBuffer, ofs, day);
		ofs += 4;
		
		writeBufferCache(outBuffer,ofs,false,null);
	}
	
	public void recvOrdersHistory() {
		ordersHistoryList.clear();
		int ofs = 0;
		
		ordersHistoryTime = Utils.ByteaToInt(inBuffer, ofs);
		ofs += 4;
		
		int count = inBuffer[ofs] & 0xFF;
		ofs++;
		
		totalOrderHistorySum = 0;
		
		// ИД,статус,адресПодачи,адресНазначения,времяПриема,времяВыполнения,клиент,имяСубьекта,телефонКлиента,тариф,ИДтарифа,тарифклиента,(пропускаемый байт),услуга,сумма,гранич,призовой,приоритет,чп,комментарий
		for(int ind = 0; ind < count; ind++) {
			OrderListItem oli = new OrderListItem();
			oli.id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			oli.systemState = inBuffer[ofs];
			ofs += 1;
			
			int len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.sourceAddress = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.destAddress = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			oli.sourceTime = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			oli.finishTime = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
		
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.client = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.counterName = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.clientPhone = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.counterTariff = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			oli.tariffID = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;

			oli.clientTariff = inBuffer[ofs] == 1?true:false;
			ofs++;
			
			ofs++; // этот байт пропускается
			
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			oli.serviceName = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
		
			oli.amount = Utils.ByteaToFloat(inBuffer,ofs);
			ofs += 4;
			
			oli.isBorderOrder = inBuffer[ofs] == 1?true:false;
			ofs++;
			
			oli.isPrizeOrder = inBuffer[ofs] == 1?true:false;
			ofs++;
			
			oli.isPrior = inBuffer[ofs] == 1?true:false;
			ofs++;
			
			oli.isPersonalOrder = inBuffer[ofs] == 1?true:false;
			ofs++;
			
			len = inBuffer[ofs] & 0xFF;
			ofs++;
			
			String comment = Utils.Bytea1251ToString(inBuffer,ofs,len);
			ofs += len;
			
			// отделяем от коммента еще остановки
			int ind2 = comment.indexOf("\n\nОстановки: "); // \n\nОстановки: 
			if( ind2 != -1 ) {
				oli.comments = "";
				if( ind2 > 0 ) {
					oli.comments = comment.substring(0, ind2 - 1);
				}
				
				oli.stops = "";
				if( (ind2 + 13) < (comment.length() - 1) ) {
					oli.stops = comment.substring(ind2 + 13, comment.length() - 2);
				}
			} else {
				oli.comments = comment;
				oli.stops = "";
			}
			
			oli.preTime = "";
			
			ordersHistoryList.add(oli);
			if (oli.systemState == 2) // в сумму идут только заказы со статусом 2
				totalOrderHistorySum += oli.amount;
		}
	}
	
	public void recvOrdersHistory2() {
		int ofs = 0;
		int count = inBuffer[ofs];
		ofs++;
		
		for (int i = 0; i < count; i++) {
			int id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			byte clientType = inBuffer[ofs];
			ofs++;
			
			boolean cashPayment = (inBuffer[ofs] == 1);
			ofs++;
			
			// Ищем этот заказ в списке и записываем тип клиента и тип оплаты
			for (int j = 0; j < ordersHistoryList.size(); j++)
				if (ordersHistoryList.get(j).id == id) {
					ordersHistoryList.get(j).clientType = clientType;
					ordersHistoryList.get(j).cashPayment = cashPayment;
					break;
				}
		}
		
		Message m = Message.obtain(recvDataHandler);
		m.what = 38;
		Bundle b = new Bundle();
		b.putInt("time", ordersHistoryTime);
		b.putFloat("sum", totalOrderHistorySum);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
    private void recvOldCityRanges() throws IOException{
		readBuffer(inBuffer,8);
		
		int ofs = 0;
		ofs += 4; // ид версии
		
		int pointsCount = Utils.ByteaToInt(inBuffer, ofs); // кол точек
		if (pointsCount < 0 || pointsCount > Integer.MAX_VALUE / (4 * 2))
			throw new IOException("Invalid points count: " + pointsCount);
		int len = pointsCount * 4 * 2; // 4 байта на координаты * 2 (для точек)
		adjustInBuffer(len);
		readBuffer(inBuffer,len);
    }
    
    // Обработка информации обо всех городах
    private void recvAllCitiesInfo() {
		citiesList.clear();
		int ofs = 0;
		
		// Ид версии
		int cityVersion = Utils.ByteaToInt(inBuffer, ofs);
		ofs += 4;
		
		// Количество городов
		int citiesCount = Utils.ByteaToInt(inBuffer, ofs);
		ofs += 4;
		
		for (int i = 0; i < citiesCount; i++) {
			CityRanges.City city = new CityRanges.City();
			
			// ID
			city.id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			// Длина названия
			int nameLenght = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			// Само название
			city.name = Utils.Bytea1251ToString(inBuffer, ofs, nameLenght);
			ofs += nameLenght;
			
			// Количество точек этого города
			int pointsCount = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			for (int j = 0; j < pointsCount; j++) {
				Utils.MapPoint p = new Utils.MapPoint();
				// Широта
				p.lat = Utils.ByteaToFloat(inBuffer, ofs);
				ofs += 4;
				// Долгота
				p.lon = Utils.ByteaToFloat(inBuffer, ofs);
				ofs += 4;
				
				city.points.add(p);
			}
			
			// Добавляем город в список если в нем больше двух точек
			if (pointsCount > 2)
				citiesList.add(city);
		}
		
		Message msg = Message.obtain(recvDataHandler);
		msg.what = 39;
		Bundle b = new Bundle();
		b.putInt("version", cityVersion);
		msg.setData(b);
		recvDataHandler.sendMessage(msg);
    }
	
	private void recvOrderTariffs() throws IOException{
		int len, count;
		
		// получить ид версии, кол тарифов
		readBuffer(inBuffer,8);
		count = Utils.ByteaToInt(inBuffer,0);
		if (count < 0 || count > Integer.MAX_VALUE / 47)
			throw new IOException("Invalid tariffs count: " + count);
		// прочитать массив инфы по всем тарифам
		len = count* 47;
		adjustInBuffer(len);
		readBuffer(inBuffer,len);
		
		// для каждого тарифа получить размер данных и сами данные
		for( int i = 0;i<count;i++){
			readBuffer(inBuffer,4);
			len = Utils.ByteaToInt(inBuffer, 0);
			if (len < 0)
				throw new IOException("Invalid tariff data length: " + len);
			
			adjustInBuffer(len);
			readBuffer(inBuffer,len);				
		}
	}
	
	private void recvOrderExtraInfoList1() {
		// Частный приватный заказ (1 байт, boolean)
		// Ид тарифа (4 байта, int)
		
		int ofs = 0;
		int count = Utils.ByteaToShort(inBuffer, ofs);
		ofs += 2;
		
		for(int i = 0; i < count; i++) {
			int id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			boolean isPersonalOrder = inBuffer[ofs] == 1 ? true : false;
			ofs += 1;
			
			int tariffID = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			ofs += 1; // этот байт пропускается
			
			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for( int j = 0;j<parkingOrders.size();j++){
					OrderListItem oi = parkingOrders.get(j);
					if( oi.id != id ) continue;
					
					oi.isPersonalOrder = isPersonalOrder;
					oi.tariffID = tariffID;
					break;
				}
			} else { 
				if ((currentOrder != null) && (currentOrder.id == id)){
					currentOrder.isPersonalOrder = isPersonalOrder;
					currentOrder.tariffID = tariffID;
				}
			}
		}
	}
	
	private void recvOrderExtraInfoList2() {
		// Тариф клиента (1 байт, boolean)
		// Призовой заказ (1 байт, boolean)
		
		int ofs = 0;
		int count = Utils.ByteaToShort(inBuffer, ofs);
		ofs += 2;
		
		for(int i = 0; i < count; i++) {
			int id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			boolean clientTariff = inBuffer[ofs] == 1 ? true : false;
			ofs += 1;
			
			boolean isPrizeOrder = inBuffer[ofs] == 1 ? true : false;
			ofs += 1;
			
			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for( int j = 0;j<parkingOrders.size();j++){
					OrderListItem oi = parkingOrders.get(j);
					if( oi.id != id ) continue;
					
					oi.clientTariff = clientTariff;
					oi.isPrizeOrder = isPrizeOrder;
					break;
				}
			} else if ((currentOrder != null) && (currentOrder.id == id)){
				currentOrder.clientTariff = clientTariff;
				currentOrder.isPrizeOrder = isPrizeOrder;
			}
		}
	}
	
	private void recvOrderExtraInfoList3() {
		// Сумма пересечения зон (4 байта, float)
		
		int ofs = 0;
		int count = Utils.ByteaToShort(inBuffer, ofs);
		ofs += 2;
		
		for(int i = 0; i < count; i++) {
			int id = Utils.ByteaToInt(inBuffer, ofs);
			ofs += 4;
			
			float taximeterZonesSum = Utils.ByteaToFloat(inBuffer, ofs);
			ofs += 4;
			
			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for (int j = 0; j < parkingOrders.size(); j++) {
					OrderListItem oi = parkingOrders.get(j);
					if (oi.id != id)
						continue;
					oi.taximeterZonesSum = taximeterZonesSum;
					break;
				}
			} else if ((currentOrder != null) && (currentOrder.id == id)) {
				currentOrder.taximeterZonesSum = taximeterZonesSum;
			}
		}
	}
}
