package ru.zenrenix.taxi064;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import ru.zenrenix.taxi064.misc.MarketTariff;
import ru.zenrenix.taxi064.misc.MarketTariffParam;
import ru.zenrenix.taxi064.misc.TaxiMarketTariffs;
import ru.zenrenix.taxi064.utils.Base64;
import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.OrderStorage;
import ru.zenrenix.taxi064.utils.Utils;

// Handlers that parse incoming order extra info, market tariffs and zones from the receive
// buffer and update the orders.
public class Network {
    /**
     * Static, so the zone list is shared by every Network instance and replaced in place by
     * recvZones.
     */
    private static ArrayList<Zone> zones = new ArrayList<>();
    private int curOrderShowDelay;
    private byte curOrderState;
    private OrderListItem currentOrder;
    private OrderStorage mOrderStorage;
    /**
     * All parsers read records from index 0 of this fixed 8192-byte array, and inBounds measures
     * against the array's full length.
     */
    private byte[] inBuffer = new byte[8192];
    Handler recvDataHandler;
    private MeetOrderExtraInfoFor meetOrderExtraInfoFor;
    private ArrayList<OrderListItem> parkingOrders;
    ArrayList<TaxiMarketTariffs> newFullMarketTariffsList;

    /**
     * Selects which orders the extra-info records are written to. PARKING_ORDERS writes to entries
     * of parkingOrders, while the other values mostly write only to currentOrder.
     */
    private enum MeetOrderExtraInfoFor {
        PARKING_ORDERS,
        INCOMING_ORDER,
        CHANGED_ORDER
    }

    /**
     * Checks that len bytes starting at offset lie inside inBuffer. It is written as len <= length
     * - offset so a large len cannot overflow offset + len. A negative offset or len, or a
     * negative length read from the buffer, fails the check. Example: offset 8190 with len 4 gives
     * 4 <= 2, which is false.
     */
    private boolean inBounds(int offset, int len) {
        return offset >= 0 && len >= 0 && len <= this.inBuffer.length - offset;
    }

    private void recvOrderExtraInfoList4() {
        int offset = 0;
        // The record count is a 2-byte value at index 0, with records starting at offset 2. A
        // record that does not fit stops the loop, and later records are ignored.
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            int offset2;
            // 13 bytes per record: 4 for the order id, 1 for the priority flag and 4 for each of
            // the two discount floats.
            if (!inBounds(offset, 13)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            boolean isPrior = this.inBuffer[offset2] == 1;
            offset = offset2 + 1;
            float totalAbsDisc = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            float totalRelDisc = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            // Only the first entry with a matching id is updated, because the loop breaks after
            // it. Ids not in the list are skipped silently.
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.isPrior = isPrior;
                        oi.totalAbsDisc = totalAbsDisc;
                        oi.totalRelDisc = totalRelDisc;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID)) {
                this.currentOrder.isPrior = isPrior;
                this.currentOrder.totalAbsDisc = totalAbsDisc;
                this.currentOrder.totalRelDisc = totalRelDisc;
            }
        }
        // The notification below is sent even when the loop stopped early on a short buffer.
        switch (this.meetOrderExtraInfoFor) {
            case PARKING_ORDERS:
                sendDataHandler(8, null);
                return;
            case INCOMING_ORDER:
                Bundle b = new Bundle();
                // Created lazily because orderExists is needed only here.
                if (this.mOrderStorage == null) {
                    this.mOrderStorage = new OrderStorage(Core.getMainContext());
                }
                // The real state is sent only when all of these hold: this order is not the same
                // non-None current order, the current state is not Border, and the current order
                // is not already in storage. Otherwise -1 is sent.
                if ((this.currentOrder == null || Orders.getCurrentOrder() == null || this.currentOrder.id != Orders.getCurrentOrder().id || Orders.getCurrentOrderState() == Core.OrderState.None) && Orders.getCurrentOrderState() != Core.OrderState.Border && (Orders.getCurrentOrder() == null || !this.mOrderStorage.orderExists(Orders.getCurrentOrder().id))) {
                    b.putByte("state", this.curOrderState);
                } else {
                    b.putByte("state", (byte) -1);
                }
                b.putInt("timeout", this.curOrderShowDelay);
                sendDataHandler(14, b);
                return;
            case CHANGED_ORDER:
                sendDataHandler(51, null);
                return;
            default:
                return;
        }
    }

    private void recvOrderExtraInfoList5() {
        int offset = 0;
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            int offset2;
            // 8 bytes for the order id and the service-name length prefix.
            if (!inBounds(offset, 8)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            int serviceNameLen = Utils.ByteaToInt(this.inBuffer, offset2);
            offset = offset2 + 4;
            // The name must fit, and so must the two 4-byte floats after it. Example: offset 10
            // with length 6 needs bytes 10 to 23.
            if (!inBounds(offset, serviceNameLen) || !inBounds(offset + serviceNameLen, 8)) {
                break;
            }
            String serviceNameStr = Utils.Bytea1251ToString(this.inBuffer, offset, serviceNameLen);
            offset += serviceNameLen;
            float serviceSum = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            float servicePercent = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.serviceName = serviceNameStr;
                        oi.serviceSum = serviceSum;
                        oi.servicePercent = servicePercent;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID)) {
                this.currentOrder.serviceName = serviceNameStr;
                this.currentOrder.serviceSum = serviceSum;
                this.currentOrder.servicePercent = servicePercent;
            }
        }
    }

    private void recvOrderExtraInfoList6() {
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        int offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            // 5 bytes for the order id and the back-way flag byte.
            if (!inBounds(offset, 5)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            boolean backWay = this.inBuffer[offset] == 1;
            offset++;
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.backWay = backWay;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID)) {
                this.currentOrder.backWay = backWay;
            }
        }
    }

    private void recvOrderExtraInfoList7() {
        int offset = 0;
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            int offset2;
            if (!inBounds(offset, 8)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            int sourcePointDescriptionLen = Utils.ByteaToInt(this.inBuffer, offset2);
            offset = offset2 + 4;
            // The 4 extra bytes are the destination-description length prefix that follows the
            // source string.
            if (!inBounds(offset, sourcePointDescriptionLen) || !inBounds(offset + sourcePointDescriptionLen, 4)) {
                break;
            }
            String sourcePointDescription = Utils.Bytea1251ToString(this.inBuffer, offset, sourcePointDescriptionLen);
            offset += sourcePointDescriptionLen;
            int destPointDescriptionLen = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            if (!inBounds(offset, destPointDescriptionLen)) {
                break;
            }
            String destPointDescription = Utils.Bytea1251ToString(this.inBuffer, offset, destPointDescriptionLen);
            offset += destPointDescriptionLen;
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.sourcePointDescription = sourcePointDescription;
                        oi.destPointDescription = destPointDescription;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID)) {
                this.currentOrder.sourcePointDescription = sourcePointDescription;
                this.currentOrder.destPointDescription = destPointDescription;
            }
        }
    }

    private void recvOrderExtraInfoList8() {
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        int offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            // 8 bytes for the order id and the out-of-city float.
            if (!inBounds(offset, 8)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            float sourceOutOfCity = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.sourceOutOfCity = sourceOutOfCity;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID)) {
                this.currentOrder.sourceOutOfCity = sourceOutOfCity;
            }
        }
    }

    private void recvOrderExtraInfoList9() {
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        int offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            // 6 bytes for the order id, the client-type byte and the cash flag byte.
            if (!inBounds(offset, 6)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            byte clientType = this.inBuffer[offset];
            offset++;
            boolean cashPayment = this.inBuffer[offset] == 1;
            offset++;
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.clientType = clientType;
                        oi.cashPayment = cashPayment;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID)) {
                this.currentOrder.clientType = clientType;
                this.currentOrder.cashPayment = cashPayment;
            }
        }
    }

    private void recvOrderExtraInfoList10() {
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        int offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            // 10 bytes for the order id, two flag bytes and the distance float.
            if (!inBounds(offset, 10)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            boolean isCountry = this.inBuffer[offset] == 1;
            offset++;
            boolean isHourly = this.inBuffer[offset] == 1;
            offset++;
            float distFromCrew = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            // Records are applied only in PARKING_ORDERS mode. In the other modes this method
            // changes nothing.
            if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                // The current order gets the two flags only when they differ. The distance is kept
                // only on the parking-list entry.
                if (this.currentOrder != null && this.currentOrder.id == orderID && (this.currentOrder.isCountry != isCountry || this.currentOrder.isHourly != isHourly)) {
                    this.currentOrder.isCountry = isCountry;
                    this.currentOrder.isHourly = isHourly;
                }
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.isCountry = isCountry;
                        oi.isHourly = isHourly;
                        oi.mDistFromCrew = distFromCrew;
                        break;
                    }
                }
            }
        }
        // Sort by distance only when at least one order has a known distance
        if (this.meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS && Orders.sOrdersSortType == Orders.OrdersSortType.ByDistance && Core.getOrdersListParkId() >= -1) {
            // Stops at the first order whose distance is above -1, then sorts once with an
            // OrderListItem as the comparator and returns.
            Iterator<OrderListItem> iterator = this.parkingOrders.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().mDistFromCrew > -1.0f) {
                    Collections.sort(this.parkingOrders, new OrderListItem());
                    return;
                }
            }
        }
    }

    private void recvOrderExtraInfoList11() {
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        int offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            int offset2;
            // 13 bytes: order id, virtual-market flag, creator market id and the market-name
            // length prefix.
            if (!inBounds(offset, 13)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            boolean virtualMarketOrder = this.inBuffer[offset] == 1;
            offset2 = offset + 1;
            int creatorTaxiMarketId = Utils.ByteaToInt(this.inBuffer, offset2);
            offset2 += 4;
            int creatorTaxiMarketNameLen = Utils.ByteaToInt(this.inBuffer, offset2);
            offset = offset2 + 4;
            // 12 bytes after the name: market type, taxi id and the taxi-name length prefix.
            if (!inBounds(offset, creatorTaxiMarketNameLen) || !inBounds(offset + creatorTaxiMarketNameLen, 12)) {
                break;
            }
            String creatorTaxiMarketName = Utils.Bytea1251ToString(this.inBuffer, offset, creatorTaxiMarketNameLen);
            offset += creatorTaxiMarketNameLen;
            int creatorTaxiMarketType = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            int creatorTaxiId = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            int creatorTaxiNameLen = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            if (!inBounds(offset2, creatorTaxiNameLen)) {
                break;
            }
            String creatorTaxiName = Utils.Bytea1251ToString(this.inBuffer, offset2, creatorTaxiNameLen);
            offset = offset2 + creatorTaxiNameLen;
            // Unlike the earlier lists, CHANGED_ORDER also writes to parkingOrders here. Only
            // INCOMING_ORDER writes to currentOrder.
            if (this.meetOrderExtraInfoFor != MeetOrderExtraInfoFor.INCOMING_ORDER) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.virtualMarketOrder = virtualMarketOrder;
                        oi.creatorTaxiMarketId = creatorTaxiMarketId;
                        oi.creatorTaxiMarketName = creatorTaxiMarketName;
                        oi.creatorTaxiMarketType = creatorTaxiMarketType;
                        oi.creatorTaxiId = creatorTaxiId;
                        oi.creatorTaxiName = creatorTaxiName;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID || (this.currentOrder.virtualMarketOrder == virtualMarketOrder && this.currentOrder.creatorTaxiMarketId == creatorTaxiMarketId && this.currentOrder.creatorTaxiMarketName == creatorTaxiMarketName && this.currentOrder.creatorTaxiMarketType == creatorTaxiMarketType && this.currentOrder.creatorTaxiId == creatorTaxiId && this.currentOrder.creatorTaxiName == creatorTaxiName))) {
                this.currentOrder.virtualMarketOrder = virtualMarketOrder;
                this.currentOrder.creatorTaxiMarketId = creatorTaxiMarketId;
                this.currentOrder.creatorTaxiMarketName = creatorTaxiMarketName;
                this.currentOrder.creatorTaxiMarketType = creatorTaxiMarketType;
                this.currentOrder.creatorTaxiId = creatorTaxiId;
                this.currentOrder.creatorTaxiName = creatorTaxiName;
            }
        }
    }

    private void recvOrderExtraInfoList12() {
        int count = Utils.ByteaToShort(this.inBuffer, 0);
        int offset = 0 + 2;
        for (int i = 0; i < count; i++) {
            int offset2;
            if (!inBounds(offset, 8)) {
                break;
            }
            int orderID = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            int marketOrderIdLen = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            // 12 bytes after the id string: the fixed-sum float, the tariff id and the params
            // length prefix.
            if (!inBounds(offset2, marketOrderIdLen) || !inBounds(offset2 + marketOrderIdLen, 12)) {
                break;
            }
            String marketOrderId = Utils.Bytea1251ToString(this.inBuffer, offset2, marketOrderIdLen);
            offset = offset2 + marketOrderIdLen;
            float marketFixedSum = Utils.ByteaToFloat(this.inBuffer, offset);
            offset += 4;
            int marketTariffId = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            int marketTariffParamsLen = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            if (!inBounds(offset2, marketTariffParamsLen)) {
                break;
            }
            String marketTariffParams = Utils.Bytea1251ToString(this.inBuffer, offset2, marketTariffParamsLen);
            offset = offset2 + marketTariffParamsLen;
            // As in recvOrderExtraInfoList11, only INCOMING_ORDER writes to currentOrder.
            if (this.meetOrderExtraInfoFor != MeetOrderExtraInfoFor.INCOMING_ORDER) {
                for (int j = 0; j < this.parkingOrders.size(); j++) {
                    OrderListItem oi = this.parkingOrders.get(j);
                    if (oi.id == orderID) {
                        oi.marketOrderId = marketOrderId;
                        oi.marketFixedSum = marketFixedSum;
                        oi.marketTariffId = marketTariffId;
                        oi.marketTariffParams = marketTariffParams;
                        break;
                    }
                }
            } else if (!(this.currentOrder == null || this.currentOrder.id != orderID || (this.currentOrder.marketOrderId == marketOrderId && this.currentOrder.marketFixedSum == marketFixedSum && this.currentOrder.marketTariffId == marketTariffId && this.currentOrder.marketTariffParams == marketTariffParams))) {
                this.currentOrder.marketOrderId = marketOrderId;
                this.currentOrder.marketFixedSum = marketFixedSum;
                this.currentOrder.marketTariffId = marketTariffId;
                this.currentOrder.marketTariffParams = marketTariffParams;
            }
        }
    }

    private void recvMarketTariffs() {
        // Byte 0 is the flag that says whether full tariffs follow, and the 4-byte market count
        // starts at offset 1.
        int offset = 0 + 1;
        boolean notOnlyVersions = this.inBuffer[0] == 1;
        int taxiMarketsCount = Utils.ByteaToInt(this.inBuffer, offset);
        offset += 4;
        // Cleared before parsing. Any early return below leaves a partly filled list and skips the
        // version comparison at the end.
        this.newFullMarketTariffsList.clear();
        for (int i = 0; i < taxiMarketsCount; i++) {
            int offset2;
            // 8 bytes for the market id and the tariffs version.
            if (!inBounds(offset, 8)) {
                return;
            }
            TaxiMarketTariffs tmt = new TaxiMarketTariffs();
            tmt.taxiMarketId = Utils.ByteaToInt(this.inBuffer, offset);
            offset2 = offset + 4;
            tmt.marketTariffsVersion = Utils.ByteaToInt(this.inBuffer, offset2);
            offset = offset2 + 4;
            if (notOnlyVersions) {
                if (!inBounds(offset, 4)) {
                    return;
                }
                int marketTariffsCount = Utils.ByteaToInt(this.inBuffer, offset);
                offset2 = offset + 4;
                tmt.marketTariffs.clear();
                for (int j = 0; j < marketTariffsCount; j++) {
                    int strLen;
                    int len;
                    // 8 bytes for the tariff id and the name length prefix.
                    if (!inBounds(offset2, 8)) {
                        return;
                    }
                    MarketTariff mt = new MarketTariff();
                    mt.id = Utils.ByteaToInt(this.inBuffer, offset2);
                    offset2 += 4;
                    strLen = Utils.ByteaToInt(this.inBuffer, offset2);
                    offset = offset2 + 4;
                    // The 4 extra bytes are the length prefix of the base64 exec string.
                    if (!inBounds(offset, strLen) || !inBounds(offset + strLen, 4)) {
                        return;
                    }
                    mt.name = Utils.Bytea1251ToString(this.inBuffer, offset, strLen);
                    offset += strLen;
                    strLen = Utils.ByteaToInt(this.inBuffer, offset);
                    offset2 = offset + 4;
                    // The 4 extra bytes are the tariff-parameter count that follows the exec
                    // string.
                    if (!inBounds(offset2, strLen) || !inBounds(offset2 + strLen, 4)) {
                        return;
                    }
                    String execBase64 = Utils.Bytea1251ToString(this.inBuffer, offset2, strLen);
                    offset = offset2 + strLen;
                    len = execBase64.length() / 2;
                    mt.exec = new byte[len];
                    try {
                        // If decoding fails, the error is logged, exec is left null and parsing
                        // goes on. The offset is already past the string either way.
                        mt.exec = Base64.decode(execBase64);
                        offset2 = offset;
                    } catch (IOException e) {
                        Logger.error("recvMarketTariffs " + e.toString());
                        mt.exec = null;
                        offset2 = offset;
                    }
                    // The parameter count is read without its own check, because the check on the
                    // exec string already covered these 4 bytes.
                    len = Utils.ByteaToInt(this.inBuffer, offset2);
                    offset = offset2 + 4;
                    mt.tariffParams.clear();
                    int k = 0;
                    offset2 = offset;
                    // Each parameter holds a length-prefixed code, a length-prefixed description,
                    // a type byte and a length-prefixed default value.
                    while (k < len) {
                        if (!inBounds(offset2, 4)) {
                            return;
                        }
                        MarketTariffParam mtp = new MarketTariffParam();
                        strLen = Utils.ByteaToInt(this.inBuffer, offset2);
                        offset = offset2 + 4;
                        if (!inBounds(offset, strLen) || !inBounds(offset + strLen, 4)) {
                            return;
                        }
                        mtp.сode = Utils.Bytea1251ToString(this.inBuffer, offset, strLen);
                        offset += strLen;
                        strLen = Utils.ByteaToInt(this.inBuffer, offset);
                        offset2 = offset + 4;
                        // The 5 extra bytes are the type byte and the default-value length prefix.
                        if (!inBounds(offset2, strLen) || !inBounds(offset2 + strLen, 5)) {
                            return;
                        }
                        mtp.descr = Utils.Bytea1251ToString(this.inBuffer, offset2, strLen);
                        offset = offset2 + strLen;
                        // The type byte is signed, so raw values above 127 become negative and are
                        // rejected. Any out-of-range index aborts the whole parse.
                        int typeIndex = this.inBuffer[offset];
                        TariffStorage.MarketTariffParamType[] paramTypes = TariffStorage.MarketTariffParamType.values();
                        if (typeIndex < 0 || typeIndex >= paramTypes.length) {
                            return;
                        }
                        mtp.type = paramTypes[typeIndex];
                        offset++;
                        strLen = Utils.ByteaToInt(this.inBuffer, offset);
                        offset2 = offset + 4;
                        if (!inBounds(offset2, strLen)) {
                            return;
                        }
                        mtp.defaultValue = Utils.Bytea1251ToString(this.inBuffer, offset2, strLen);
                        offset = offset2 + strLen;
                        mt.tariffParams.add(mtp);
                        k++;
                        offset2 = offset;
                    }
                    tmt.marketTariffs.add(mt);
                }
                // offset2 points past the last tariff of this market, or past the count when the
                // market has no tariffs. Parsing resumes there for the next market.
                offset = offset2;
            }
            this.newFullMarketTariffsList.add(tmt);
        }
        // Only versions were received: request full tariffs if any market is new or outdated
        if (!notOnlyVersions) {
            boolean needGetNewMarketTariffs = false;
            int taxiMarketId = 0;
            // Stops at the first market that is new or has a different version, so a single
            // request is sent at most.
            while (taxiMarketId < this.newFullMarketTariffsList.size()) {
                boolean taximarket_tariffs_exist = false;
                // When no tariffs are stored yet, every market counts as new and a full request
                // follows.
                if (TariffStorage.getMarketTariffs() != null) {
                    int oldTaxiMarketId = 0;
                    while (oldTaxiMarketId < TariffStorage.getMarketTariffs().size()) {
                        // Markets are matched by taxiMarketId, and only the first stored match is
                        // compared.
                        if (this.newFullMarketTariffsList.get(taxiMarketId).taxiMarketId == ((TaxiMarketTariffs) TariffStorage.getMarketTariffs().get(oldTaxiMarketId)).taxiMarketId) {
                            taximarket_tariffs_exist = true;
                            needGetNewMarketTariffs = this.newFullMarketTariffsList.get(taxiMarketId).marketTariffsVersion != ((TaxiMarketTariffs) TariffStorage.getMarketTariffs().get(oldTaxiMarketId)).marketTariffsVersion;
                            break;
                        }
                        oldTaxiMarketId++;
                    }
                }
                if (!taximarket_tariffs_exist) {
                    needGetNewMarketTariffs = true;
                }
                if (!needGetNewMarketTariffs) {
                    taxiMarketId++;
                } else {
                    break;
                }
            }
            if (needGetNewMarketTariffs) {
                SendMarketTariffsReq();
                return;
            }
            return;
        }
    }

    private void recvZones() {
        boolean notOnlyVersion = true;
        int offset = 0;
        int version = Utils.ByteaToInt(this.inBuffer, 0);
        offset = 0 + 4;
        // Layout: a 4-byte version, then a flag byte. Any value other than 1 means only the
        // version was sent.
        if (this.inBuffer[offset] != (byte) 1) {
            notOnlyVersion = false;
        }
        offset++;
        if (notOnlyVersion) {
            int offset2;
            // Zone layout: id, a length-prefixed name, three cost floats, a point count, then
            // lat/lon float pairs.
            int count = Utils.ByteaToInt(this.inBuffer, offset);
            offset += 4;
            // The shared list is cleared before parsing. A truncated buffer leaves it partly
            // filled and returns without sending message 69.
            zones.clear();
            for (int i = 0; i < count; i++) {
                int coordsCount;
                int j;
                if (!inBounds(offset, 8)) {
                    return;
                }
                Zone z = new Zone();
                z.id = Utils.ByteaToInt(this.inBuffer, offset);
                offset += 4;
                int nameLen = Utils.ByteaToInt(this.inBuffer, offset);
                offset += 4;
                // 16 bytes for the in, out and stop cost floats and the point count.
                if (!inBounds(offset, nameLen) || !inBounds(offset + nameLen, 16)) {
                    return;
                }
                z.name = Utils.Bytea1251ToString(this.inBuffer, offset, nameLen);
                offset += nameLen;
                z.inCost = Utils.ByteaToFloat(this.inBuffer, offset);
                offset += 4;
                z.outCost = Utils.ByteaToFloat(this.inBuffer, offset);
                offset += 4;
                z.stopCost = Utils.ByteaToFloat(this.inBuffer, offset);
                offset += 4;
                coordsCount = Utils.ByteaToInt(this.inBuffer, offset);
                offset2 = offset + 4;
                z.coords.clear();
                for (j = 0; j < coordsCount; j++) {
                    // 8 bytes per point: latitude and longitude floats.
                    if (!inBounds(offset2, 8)) {
                        return;
                    }
                    Utils.MapPoint mp = new Utils.MapPoint();
                    mp.lat = Utils.ByteaToFloat(this.inBuffer, offset2);
                    offset2 += 4;
                    mp.lon = Utils.ByteaToFloat(this.inBuffer, offset2);
                    offset2 += 4;
                    z.coords.add(mp);
                }
                offset = offset2;
                zones.add(z);
            }
            // Sent only after every zone has been parsed. It carries the version so the receiver
            // can record it.
            Message m = Message.obtain(this.recvDataHandler);
            m.what = 69;
            Bundle b = new Bundle();
            b.putInt("version", version);
            m.setData(b);
            this.recvDataHandler.sendMessage(m);
            return;
        }
        // With only a version received, the full zone list is requested when that version differs
        // from the stored one.
        if (version != ZonesStorage.getZonesVersion()) {
            sendZonesReq();
        }
    }
}
