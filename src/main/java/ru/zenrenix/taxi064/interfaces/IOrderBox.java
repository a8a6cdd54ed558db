/*
 * Contract for a mutable order record: its id, amount, success flag and bill extra text, a border
 * flag and tariff, trip distance and time, and a message id, each with a getter and a setter.
 */
package ru.zenrenix.taxi064.interfaces;

public interface IOrderBox
{
    /**
     * Sets the id, amount, success flag and bill extra in a single call.
     */
    void fillOrderBox(int pId, float pAmount, boolean pOrderSuccess, String pExtraParams);
    void setOrderId(int pOrderId);
    void setOrderAmount(float pOrderAmount);
    void setOrderSuccess(boolean pOrderSuccess);
    void setOrderBillExtra(String pXML);
    int getOrderId();
    int getOrderMsgId();
    float getOrderAmount();
    boolean getOrderSuccess();		
    String getOrderBillExtra();
    void setBorderAspect(boolean border);
    boolean isBorder();
    void setOrderTripDistance(double dist);
    void setOrderTripTime(long time);		
    double getOrderTripDistance();
    long getOrderTripTime();	
    void setBorderTariff(int pTariff);
    int getBorderTariff();
    void setOrderMsgId(int pMsgId);
}
