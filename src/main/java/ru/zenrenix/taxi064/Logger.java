/*
 * Static wrappers over android.util.Log that write debug, info and error lines under one tag;
 * errors get an "[Error]" prefix.
 */
package ru.zenrenix.taxi064;

import android.util.Log;

public class Logger
{
	private static final String tag = "TMDriver";

	//Логи
	public static void debug(final String pText)
	{
        Log.d(tag, pText);
	}

	public static void append(final String pText)
	{
		Log.i(tag, pText);
	}

	public static void error(final String pText)
	{
		Log.e(tag, "[Error]" + pText);
	}
}
