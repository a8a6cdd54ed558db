/*
 * Wraps one JSONObject and reads typed values from it, or from a nested object one level down,
 * each time with a default supplied by the caller. In every getter, any failure (missing key,
 * wrong type, unparsable text or no object at all) is caught, logged through Logger.error and
 * turned into that default, so callers get no exception.
 */
package ru.zenrenix.taxi064.utils;

import org.json.JSONObject;

/**
 * По JSON массиву позволяет выбрать обычный массив json
 *
 */
public class JSONParser
{
	private JSONObject jsonObject;

	public JSONParser()
	{
		jsonObject = null;
	}

	public JSONParser(String text)
	{
		parse(text);
	}

	public JSONParser(JSONObject jsonObject)
	{
		this.jsonObject = jsonObject;
	}

	public JSONObject getJSON()
	{
		return jsonObject;
	}

	public boolean parse(String text)
	{
		boolean res;

		try
		{
			// Cleared first so a failed parse leaves no earlier object behind; later getters then
			// hit a null object and return their defaults.
			jsonObject = null;
			jsonObject = new JSONObject(text);
			res = true;
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: parse: " + e.toString());
			res = false;
		}

		return res;
	}

	public JSONObject getCatJSON(JSONObject json, String arrayKey)
	{
		JSONObject res;

		try
		{
			// The nested value is read as text and parsed again into a new object, so it works
			// whether the field holds an object or a JSON string of one.
			res = new JSONObject(json.getString(arrayKey));
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getCatJSON: arrayKey: " + arrayKey +
					" error: " + e.toString());
			res = null;
		}

		return res;
	}

	public String getString(String key, String defValue)
	{
		String res = defValue;

		try
		{
			res = Utils.StrDef(jsonObject.getString(key), defValue);
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getString: key: " + key +
					" error: " + e.toString());
		}

		return res;
	}

	public int getInt(String key, int defValue)
	{
		int res = defValue;

		try
		{
			res = jsonObject.getInt(key);
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getInt: key: " + key +
					" error: " + e.toString());
		}

		return res;
	}

	/**
	 * On failure returns the boxed default, which is null if the caller passed null.
	 */
	public Double getDouble(String key, Double defValue)
	{
		Double res = defValue;

		try
		{
			res = jsonObject.getDouble(key);
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getFloat: key: " + key +
					" error: " + e.toString());
		}

		return res;
	}

	public String getString(String arrayKey, String key,
			String defValue)
	{
		String res = defValue;

		try
		{
			// getCatJSON returns null when arrayKey is missing or not an object, so the next call
			// throws and is caught here, yielding the default.
			res = Utils.StrDef(getCatJSON(jsonObject, arrayKey).
					getString(key), defValue);
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getString: arrayKey: " + arrayKey + " key: " + key +
					" error: " + e.toString());
		}

		return res;
	}

	public int getInt(String arrayKey, String key, int defValue)
	{
		int res = defValue;

		try
		{
			res = getCatJSON(jsonObject, arrayKey).
					getInt(key);
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getInt: arrayKey: " + arrayKey + " key: " + key +
					" error: " + e.toString());
		}

		return res;
	}

	public Double getDouble(String arrayKey, String key, Double defValue)
	{
		Double res = defValue;

		try
		{
			res = getCatJSON(jsonObject, arrayKey).
					getDouble(key);
		}
		catch(Exception e)
		{
			Logger.error("JSONParser: getFloat: arrayKey: " + arrayKey + " key: " + key +
					" error: " + e.toString());
		}

		return res;
	}
}
