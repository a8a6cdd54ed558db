/*
 * Collects request parameters as two parallel lists of names and values in insertion order and
 * renders them as a URL-encoded query string. add appends a pair and returns this for chaining,
 * and the same index in both lists refers to one pair. toString feeds each pair through the inner
 * QueryString builder, which UTF-8 encodes both sides and joins the pairs with &.
 */
package ru.zenrenix.taxi064.misc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import ru.zenrenix.taxi064.utils.Logger;

public class QueryParams
{
	class QueryString
	{
		private StringBuilder query = new StringBuilder();

		public QueryString()
		{
		}

		public QueryString add(Object name, Object value) throws UnsupportedEncodingException
		{	    		
			// The separator is added only once the builder already holds text, so two pairs give
			// n1=v1&n2=v2 with no leading &.
			if(!query.toString().trim().equals("")) { query.append("&"); }
			query.append(URLEncoder.encode(name.toString(), "UTF-8"));
			query.append("=");
			query.append(URLEncoder.encode(value.toString(), "UTF-8"));

			return this; 	
		}

		@Override
		public String toString() { return query.toString(); }
	}

	private ArrayList<Object> names = new ArrayList<Object>();
	private ArrayList<Object> values = new ArrayList<Object>();

	/*
	 * Перегруженный метод toString
	 */
	@Override
	public String toString()
	{
		try
		{
			QueryString q = new QueryString();
			for(int i = 0; i < names.size(); i++)
			{
				q.add(names.get(i), values.get(i));    			
			}    	
			return q.toString();
		}
		catch(UnsupportedEncodingException e)
		{
			Logger.error("QueryParams.toString: " + e.toString());

		}
		// Reached only when UTF-8 encoding fails; the caller then gets this text instead of a
		// query.
		return "Unknow error";
	}

	/*
	 * Размер
	 */
	public int size()
	{
		return names.size();
	}

	/*
	 * Возвращает значение по параметру
	 */
	public Object getValue(Object name)
	{
		// Linear scan using equals; with duplicate names the first pair added wins, and an unknown
		// name yields null.
		for(int i = 0; i < names.size(); i++)
		{
			if(names.get(i).equals(name))
			{
				return values.get(i);
			}
		}
		return null;
	}

	/*
	 * Возвращает имя по номеру
	 * Одна единица списка
	 */
	public String getName(int index) throws NullPointerException
	{
		// An index at or beyond size yields ""; a negative index reaches ArrayList.get and throws
		// IndexOutOfBoundsException.
		if(index < names.size()) 
		{ 
			return names.get(index).toString();
		}
		else
		{
			new NullPointerException("QueryParams: getName: not actual param index > values.size()");
		}

		return "";
	}

	public String getValue(int index) throws NullPointerException
	{
		// Same bounds handling as getName: "" past the end, and ArrayList.get throws for a
		// negative index.
		if(index < values.size()) 
		{ 
			return values.get(index).toString();
		}
		else
		{
			new NullPointerException("QueryParams: getValue: not actual param index > values.size()");
		}

		return "";
		
	}

	public QueryParams add(Object name, Object value) throws UnsupportedEncodingException
	{
		if(name == null || value == null)
		{
			new UnsupportedEncodingException("QueryParams: add: not actual param");
		}
		names.add(name);
		values.add(value);

		return this;
	}
}
