/*
 * Keeps the news in an in-memory list that mirrors news.xml in private storage and is loaded
 * lazily on first use. setNewsList receives the server's id and version list, prunes stored items
 * the server no longer lists, and asks Network for items that are missing or changed. setNewsItem
 * stores an item, keeps the list sorted newest change first, and saves it. After each change, the
 * registered NewsListAct is refreshed. getVersion can read just the list version from the file
 * without building the list.
 */
package ru.zenrenix.taxi064;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.taxi064.ui.NewsListAct;
import ru.zenrenix.taxi064.utils.Utils;

public class News
{
	public static class NewsHeaderItem
	{
		public int id;
		public int version;
		public String header;
	}

	public static class OneNews
	{
		public int id;
		public String header;
		public String body;
		public boolean isNew;
		public String lastTimeStr;
	}

	public static class NewsItem
	{
		public int id;
		public int version;
		public boolean isNew;
		public long createTimeSec;
		public long changeTimeSec;
		public String header;
		public String body;
	}

	/**
	 * Set by load once the file has been read, found missing or failed, so each method that calls
	 * load does so only the first time.
	 */
	private static boolean loaded = false;

	// Список новостей.
	private static ArrayList<NewsItem> fullNewsArray = new ArrayList<NewsItem>();

	// Версия всей библиотеки новостей которая хранится.
	private static int version = -1;

	private static boolean versionLoaded = false;

	private static NewsListAct newsListActivity = null;

	/**
	 * Saves the pruned list and refreshes the screen before requesting any items. If nothing was
	 * received, every stored item is removed and sayCheckNews is not called.
	 */
	public static void setNewsList(ArrayList<NewsHeaderItem> arr, int v)
	{
		if (!loaded)
			load();

		// Версия списка последних новостей.
		version = v;

		// Удаляем те новости которых нет в принятом списке "последних"
		for (int i = 0; i < fullNewsArray.size();) {
			boolean found = false;

			for (int j = 0; j < arr.size(); j++)
				if (arr.get(j).id == fullNewsArray.get(i).id)
					found = true;

			// Advancing i only when an item is kept matters because remove shifts the rest left.
			// Stored ids 3, 7 and 9 against received 7, 9 and 12 drop 3 and keep 7 and 9.
			if (!found)
				fullNewsArray.remove(i);
			else
				i++;
		}

		save();

		if (newsListActivity != null)
			newsListActivity.update();

		// Проверяем какие новости нужно запросить.
		for (int i = 0; i < arr.size(); i++) {
			// In the example, a request goes out for 12 and for 7 or 9 only if the stored version
			// differs from the received one.
			boolean found = false;
			boolean versionDiffers = false;

			for (int j = 0; j < fullNewsArray.size(); j++) {
				if (fullNewsArray.get(j).id == arr.get(i).id) {
					found = true;
					if (fullNewsArray.get(j).version != arr.get(i).version)
						versionDiffers = true;
				}
			}

			// Если новости нет, либо она пришла с отличающейся версией - запросить.
			if (!found || versionDiffers)
				Network.getInstance().sendNewsItemReq(arr.get(i).id);
		}

		if (arr.size() > 0)
			Core.getInstance().sayCheckNews();
	}

	/**
	 * Writes the list version and every item as one XML document to news.xml, replacing the old
	 * file. Header and body go through Utils.textToXml, isNew is written only when true, and
	 * createTimeSec is not written. Any exception is printed and swallowed.
	 */
	private static void save()
	{
		try {
			OutputStreamWriter out =
				 new OutputStreamWriter(Core.getMainContext().openFileOutput("news.xml", Context.MODE_PRIVATE));
			StringBuilder sb = new StringBuilder();

			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

			sb.append("<newsList version=\"" + version + "\">");

			for (int i = 0; i < fullNewsArray.size(); i++) {
				NewsItem n = fullNewsArray.get(i);

				sb.append("<news " + "id=\"" + n.id + "\" " + "version=\"" + n.version + "\" "
					 + "changeTimeSec=\"" + n.changeTimeSec + "\" " + "head=\"" + Utils.textToXml(n.header)
					 + "\" " + "body=\"" + Utils.textToXml(n.body) + "\" ");
				if (n.isNew)
					sb.append("isNew=\"true\" />");
				else
					sb.append("/>");
			}

			sb.append("</newsList>");

			out.write(sb.toString());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses news.xml only for the root version attribute and leaves the list untouched. A missing
	 * file or a non-numeric attribute keeps the current version, which is -1 if nothing was read.
	 */
	private static void loadOnlyVersion()
	{
		try {
			InputStream fis = null;
			try {
				fis = Core.getMainContext().openFileInput("news.xml");
			} catch (FileNotFoundException e) {
			}
			if (fis != null) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(fis, null);

				// <newslist
				try {
					version = Integer.parseInt(doc.getDocumentElement().getAttribute("version"));
				} catch (NumberFormatException e) {
				}
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the list from news.xml. Missing numeric attributes stay 0, an absent isNew reads as
	 * false, and createTimeSec stays 0 because save does not store it. A missing or unparsable
	 * file leaves the list empty, and loaded is set either way, so a failed read is not retried.
	 */
	private static void load()
	{
		fullNewsArray.clear();
		try {
			InputStream fis = null;
			try {
				fis = Core.getMainContext().openFileInput("news.xml");
			} catch (FileNotFoundException e) {
			}
			if (fis != null) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(fis, null);

				// <newslist
				try {
					version = Integer.parseInt(doc.getDocumentElement().getAttribute("version"));
				} catch (NumberFormatException e) {
				}

				NodeList list = doc.getElementsByTagName("news");
				for (int i = 0; i < list.getLength(); i++) {
					Element elem = (Element)list.item(i);
					NewsItem item = new NewsItem();
					try {
						item.id = Integer.parseInt(elem.getAttribute("id"));
					} catch (NumberFormatException e) {
					}

					try {
						item.version = Integer.parseInt(elem.getAttribute("version"));
					} catch (NumberFormatException e) {
					}

					try {
						item.changeTimeSec = Long.parseLong(elem.getAttribute("changeTimeSec"));
					} catch (NumberFormatException e) {
					}

					item.header = elem.getAttribute("head");
					item.body = elem.getAttribute("body");

					item.isNew = Boolean.parseBoolean(elem.getAttribute("isNew"));
					fullNewsArray.add(item);
				}
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		loaded = true;
	}

	/**
	 * Returns fresh OneNews copies in stored order, with the change time formatted by
	 * Utils.time2Text. Changing a copy does not change the stored list.
	 */
	public static ArrayList<OneNews> getNewsList()
	{
		if (!loaded)
			load();

		ArrayList<OneNews> res = new ArrayList<OneNews>();
		for (int i = 0; i < fullNewsArray.size(); i++) {

			OneNews n = new OneNews();
			n.id = fullNewsArray.get(i).id;

			n.isNew = fullNewsArray.get(i).isNew;
			n.header = fullNewsArray.get(i).header;
			n.body = fullNewsArray.get(i).body;
			n.lastTimeStr = Utils.time2Text(fullNewsArray.get(i).changeTimeSec);

			res.add(n);
		}
		return res;
	}

	/**
	 * Updates the item with this id in place or appends a new one, marking it new either way. Both
	 * times are converted with Utils.unixTime2LocalSec, then the list is re-sorted, saved and the
	 * open list screen refreshed.
	 */
	public static void setNewsItem(int id, int version, int createTime, int changeTime, String head,
		 String body)
	{
		if (!loaded)
			load();

		boolean found = false;
		for (int i = 0; i < fullNewsArray.size(); i++) {
			if (fullNewsArray.get(i).id == id) {
				found = true;
				fullNewsArray.get(i).id = id;
				fullNewsArray.get(i).version = version;
				fullNewsArray.get(i).isNew = true;
				fullNewsArray.get(i).createTimeSec = Utils.unixTime2LocalSec(createTime);
				fullNewsArray.get(i).changeTimeSec = Utils.unixTime2LocalSec(changeTime);
				fullNewsArray.get(i).header = head;
				fullNewsArray.get(i).body = body;
			}
		}

		if (!found) {
			// Добавляем новость
			NewsItem ni = new NewsItem();
			ni.id = id;
			ni.version = version;
			ni.isNew = true;
			ni.createTimeSec = Utils.unixTime2LocalSec(createTime);
			ni.changeTimeSec = Utils.unixTime2LocalSec(changeTime);
			ni.header = head;
			ni.body = body;

			fullNewsArray.add(ni);
		}

		if (fullNewsArray.size() > 1)
			sort(0, fullNewsArray.size() - 1);

		save();

		if (newsListActivity != null)
			newsListActivity.update();
	}

	/**
	 * In-place quicksort over fullNewsArray between indexes l and r inclusive. The outer loop
	 * handles the right part instead of a second recursive call. The swap works because
	 * ArrayList.set returns the value it replaced.
	 */
	private static void sort(int l, int r)
	{
		NewsItem p;
		int i, j;

		do {
			i = l;
			j = r;
			p = fullNewsArray.get((l + r) / 2);
			do {
				while (sortCompare(fullNewsArray.get(i), p) < 0)
					i++;
				while (sortCompare(fullNewsArray.get(j), p) > 0)
					j--;
				if (i <= j) {
					fullNewsArray.set(j, fullNewsArray.set(i, fullNewsArray.get(j)));
					i++;
					j--;
				}
			} while (i <= j);
			if (l < j)
				sort(l, j);
			l = i;
		} while (i < r);
	}

	/**
	 * Orders by changeTimeSec descending: 200 against 100 gives -1, so the later change sorts
	 * first, and equal times give 0.
	 */
	private static int sortCompare(NewsItem a, NewsItem b)
	{
		return a.changeTimeSec > b.changeTimeSec ? -1
			 : (a.changeTimeSec < b.changeTimeSec ? 1 : 0);
	}

	/**
	 * Reads the version attribute from the file while versionLoaded is false. Otherwise it returns
	 * the in-memory version, which setNewsList and load also set.
	 */
	public static int getVersion()
	{
		if (!versionLoaded)
			loadOnlyVersion();
		return version;
	}

	public static void showNewsList()
	{
		Intent i = new Intent(Core.getMainContext(), NewsListAct.class);
		Core.getMainContext().startActivity(i);
	}

	/**
	 * The registered screen gets update() after each change; passing null stops that.
	 */
	public static void setNewsListActivity(NewsListAct a)
	{
		newsListActivity = a;
	}

	/**
	 * Clears isNew on the matching item, then saves and refreshes even when no id matches.
	 */
	public static void setIsReaded(int id)
	{
		if (!loaded)
			load();

		for (int i = 0; i < fullNewsArray.size(); i++) {
			if (fullNewsArray.get(i).id == id) {
				fullNewsArray.get(i).isNew = false;
			}
		}

		save();

		if (newsListActivity != null)
			newsListActivity.update();
	}
}
