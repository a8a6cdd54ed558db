/*
 * Plain holder of free-order notification settings: every flag starts false, both periods zero and
 * the text empty.
 */
package ru.zenrenix.taxi064;

class NotifyFreeOrdersOptions
{
	public boolean useFreeOrdersNotification = false;
	public boolean freeCurOrdersNotify = false;
	public boolean freePriorOrdersNotify = false;
	public int freeCurOrdersNotifyPeriod = 0;
	public int freePriorOrdersNotifyPeriod = 0;
	public boolean notifyFreeCurOrdersIfOnOrder = false;
	public boolean notifyFreePriorOrdersIfOnOrder = false;
	public String newOrdersNotification = "";
}
