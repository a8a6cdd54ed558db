/*
 * Integer request codes and string item keys, one of each for parks and for border.
 */
package ru.zenrenix.taxi064.consts;

public class Param
{
	public static final int CM_REQUEST_PARKS = 1;
	public static final int CM_REQUEST_BORDER = 2;

	public static final String CM_ITEM_PARKS = "cm_parks";
	public static final String CM_ITEM_BORDER = "cm_border";

}
