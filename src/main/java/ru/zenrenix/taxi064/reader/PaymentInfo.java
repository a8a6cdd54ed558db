/*
 * Holds the data of one card payment: card track, cashless sum, auth code, payment, last card
 * digits, card type, client phone and whether a signature must be sent. The constructor and
 * clear() reset these to empty strings, zeros, false and card type 100. Two getters fill blank
 * values lazily, the sum from the taximeter and the phone from the current order.
 */
package ru.zenrenix.taxi064.reader;

import ru.zenrenix.taxi064.Orders;
import ru.zenrenix.taxi064.TaximeterData;
import ru.zenrenix.taxi064.utils.Logger;

public class PaymentInfo {
    private int OrderId;
    private String confirmTrack;
    private int cashLessSumm;
    private String phoneClient;
    private String authCode;
    private int payment;
    private String lastFourDigits;
    private int cardType;

    public int getId() {
	return OrderId;
    }

    public void setId(int OrderId) {
	this.OrderId = OrderId;
    }

    public String getConfirmTrack() {
	return confirmTrack;
    }

    public void setConfirmTrack(String confirmTrack) {
	this.confirmTrack = confirmTrack;
    }

    public int getCashLessSumm() {
	// Zero counts as unset, so the first read parses the taximeter sum string and caches it. A
	// non-numeric string throws NumberFormatException here, and a sum that really is 0 is parsed
	// again on every call.
	if (cashLessSumm == 0)
	    cashLessSumm = Integer.valueOf(TaximeterData.getSumStr());

	return cashLessSumm;
    }

    public void setCashLessSumm(int cashLessSumm) {
	this.cashLessSumm = cashLessSumm;
    }

    public String getPhoneClient() {
	String res = "";
	// An empty phone is replaced by the current order's client phone and kept. Any exception, such
	// as a null phone or no current order, is logged and an empty string is returned instead.
	try {
	    if (phoneClient.equals("")) {
		phoneClient = Orders.getCurrentOrder().clientPhone;
	    }

	    return phoneClient;
	} catch (Exception ex) {
	    Logger.error("PaymentInfo: getPhoneClient() " + ex.toString());
	}
	return res;
    }

    public void setPhoneClient(String phoneClient) {
	this.phoneClient = phoneClient;
    }

    public String getAuthCode() {
	return authCode;
    }

    public void setAuthCode(String authCode) {
	this.authCode = authCode;
    }

    public int getPayment() {
	return payment;
    }

    public void setPayment(int payment) {
	this.payment = payment;
    }

    public String getLastFourDigits() {
	return lastFourDigits;
    }

    public void setLastFourDigits(String lastFourDigits) {
	this.lastFourDigits = lastFourDigits;
    }

    public int getCardType() {
	return cardType;
    }

    public void setCardType(int cardType) {
	this.cardType = cardType;
    }

    // need or not need send the sign
    private boolean isSendSign = false;

    public boolean isSendSign() {
	return isSendSign;
    }

    public void setSendSign(boolean isSendSign) {
	this.isSendSign = isSendSign;
    }

    public PaymentInfo() {
	clear();
    }

    public void clear() {
	confirmTrack = "";
	cashLessSumm = 0;
	phoneClient = "";
	authCode = "";
	payment = 0;
	lastFourDigits = "";
	// OrderId is not touched, so clear() keeps the order id of the previous payment.
	cardType = 100;
	isSendSign = false;
    }
}
