/*
 * Implements IOrderBox as a plain in-memory record of one order that can be sorted by order id.
 * Every field starts at its Java default except the id, which starts at -1. fillOrderBox sets only
 * the four core fields, so the border flag, trip data, border tariff and message id each need
 * their own setter.
 */
package ru.zenrenix.taxi064.misc;

import ru.zenrenix.taxi064.interfaces.IOrderBox;

public class OrderBox implements IOrderBox, Comparable<OrderBox>
{
	private int mOrderId;
	private float mOrderAmount;
	private boolean orderSuccess;
	private String mOrderBillExtra;
	private boolean borderAspect;
	private double mOrderTripDist;
	private long mOrderTripTime;
	private int mBorderTariff;
	private int mMsgId;
	
	public OrderBox()
	{
		// Stays -1 until setOrderId or fillOrderBox assigns an id.
		mOrderId = -1;
	}

	public void setOrderId(int pOrderId)
	{
		mOrderId = pOrderId;		
	}

	public void setOrderAmount(float pOrderAmount)
	{
		mOrderAmount = pOrderAmount;
	}

	public void setOrderSuccess(boolean pOrderSuccess)
	{
		orderSuccess = pOrderSuccess;
	}

	public void setOrderBillExtra(String pOrderBillExtra)
	{
		// A null argument is ignored and the previous text kept; an empty string does replace it.
		if(pOrderBillExtra != null) { mOrderBillExtra = pOrderBillExtra; }
	}

	public int getOrderId()
	{
		return mOrderId;			
	}

	public float getOrderAmount()
	{
		return mOrderAmount;
	}

	public boolean getOrderSuccess()
	{
		return orderSuccess;
	}

	public String getOrderBillExtra()
	{
		// Null and empty both come back as "", so callers never get null here.
		return (mOrderBillExtra == null || mOrderBillExtra.length() == 0) ? "" : mOrderBillExtra; 
	}

	public void fillOrderBox(int pOrderId, float pOrderAmount, boolean pOrderSuccess, String pOrderBillExtra)
	{
		this.setOrderId(pOrderId);
		this.setOrderAmount(pOrderAmount);
		this.setOrderSuccess(pOrderSuccess);
		this.setOrderBillExtra(pOrderBillExtra);
	}

	public void setBorderAspect(boolean border)
	{
		borderAspect = border;
	}

	public boolean isBorder()
	{
		return borderAspect;
	}

	public void setOrderTripDistance(double pTripDist)
	{
		mOrderTripDist = pTripDist;
	}

	public void setOrderTripTime(long pTripTime)
	{
		mOrderTripTime = pTripTime;
	}

	public double getOrderTripDistance()
	{
		return mOrderTripDist;
	}

	public long getOrderTripTime()
	{
		return mOrderTripTime;
	}

	@Override
	public void setBorderTariff(int pBorderTariff)
	{
		mBorderTariff = pBorderTariff;		
	}

	@Override
	public int getBorderTariff()
	{
		return mBorderTariff;
	}

	@Override
	public void setOrderMsgId(int pMsgId)
	{
		mMsgId = pMsgId;		
	}

	public int getOrderMsgId() {
	return mMsgId;
	}
	
	@Override
	public int compareTo(OrderBox ob)
	{
		// Sorts by ascending order id; equal ids return 1, never 0, so ids 5 and 5 compare as 1 in
		// both directions.
		return this.getOrderId() < ob.getOrderId() ? -1 : 1;
	}
}
