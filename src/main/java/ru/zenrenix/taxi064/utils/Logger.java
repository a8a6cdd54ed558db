/*
 * Sends debug, info and error lines to the Android log under one fixed tag, prefixing errors with
 * "[Error]".
 */
package ru.zenrenix.taxi064.utils;

import android.util.Log;

public class Logger
{
	private static final String tag = "ru.zenrenix.taxi064" ;

	public static void debug(String pText)
	{
		Log.d(tag, pText);
	}

	public static void append(String pText)
	{
		Log.i(tag, pText);
	}

	public static void error(String pText)
	{
		Log.e(tag, "[Error]" + pText);
	}
}
