/*
 * Keeps the list of tariff shift scripts, saves it as XML in the private file tariffShifts.dat,
 * and runs a chosen shift in ScriptManager. setShifts replaces the list and version and saves
 * immediately; load rebuilds the list from the file. loadShiftAndRun finds a shift by id, loads
 * its bytecode, installs TariffShiftExtReadWriter and starts the SelectTariff entry. All state is
 * static and shared across callers.
 */
package ru.zenrenix.taxi064;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.content.Context;

import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.Utils;

public class TariffShifts {
	/**
	 * Written as the root element's version attribute. load keeps the previous value if the
	 * attribute is missing or not numeric.
	 */
	private static int version;
	private static ArrayList<TariffShift> shiftsList = new ArrayList<TariffShift>();
	private static TariffShiftExtReadWriter extReadWriter = new TariffShiftExtReadWriter();
	/**
	 * When set, shift-script reads describe this order-list item instead of the running order.
	 */
	public static OrderListItem orderForSelectTariff = null;

	public static int getVersion() {
		return version;
	}

	public static void setShifts(ArrayList<TariffShift> list, int ver) {
		version = ver;
		// The caller's list is kept by reference, so later changes to it appear here but reach the
		// file only on the next save.
		shiftsList = list;

		save();
	}

	private static void save() {
		if (shiftsList != null) {
			OutputStreamWriter streamWriter = null;
			try {
				StringBuilder sb = new StringBuilder();

				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
				sb.append("<tariffShiftsList version=\"" + version + "\">");
				for (int i = 0; i < shiftsList.size(); i++) {
					TariffShift t = shiftsList.get(i);

					// The name is escaped with Utils.textToXml and the bytecode becomes text
					// through exec2String; load turns that text back into bytes two characters at
					// a time.
					sb.append("<shift id=\"" + t.id + "\" name=\"" + Utils.textToXml(t.name) + "\" exec=\""
							+ Utils.exec2String(t.exec) + "\"/>");
				}
				sb.append("</tariffShiftsList>");
				streamWriter = new OutputStreamWriter(Core.getMainContext().openFileOutput("tariffShifts.dat", Context.MODE_PRIVATE));
				// The XML is passed through Utils.XorString before writing. load applies the same
				// call with the same key before parsing, so the two must change together.
				streamWriter.write(Utils.XorString(sb.toString(), ""));
			} catch (Exception e) {
				Logger.error("saveShiftTariff: " + e.toString());
				e.printStackTrace();
			} finally {
				try {
					if (streamWriter != null) streamWriter.close();
				} catch (Exception e) {
					Logger.error("saveShiftTariff: " + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	public static void load() {
		// The list is emptied first, so a missing or unreadable file leaves an empty list rather
		// than stale entries.
		if (shiftsList == null) shiftsList = new ArrayList<TariffShift>();
		else
			shiftsList.clear();
		try {
			InputStream fis = null;
			try {
				fis = Core.getMainContext().openFileInput("tariffShifts.dat");
			} catch (FileNotFoundException e) {
				// A missing file is only logged; fis stays null and the parsing is skipped.
				Logger.error("load tariffShift " + e.toString());
			}
			if (fis != null) {
				String content = Utils.convertStreamToString(fis);

				content = Utils.XorString(content, "");

				InputStream is = new ByteArrayInputStream(content.getBytes());

				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(is);
				is.close();

				try {
					// A non-numeric version attribute leaves the stored version unchanged.
					version = Integer.parseInt(doc.getDocumentElement().getAttribute("version"));
				} catch (NumberFormatException e) {}
				NodeList list = doc.getElementsByTagName("shift");

				for (int i = 0; i < list.getLength(); i++) {
					Element elem = (Element) list.item(i);
					TariffShift t = new TariffShift();
					try {
						t.id = Integer.parseInt(elem.getAttribute("id"));
						t.name = elem.getAttribute("name");
						String s = elem.getAttribute("exec");
						// Each two characters give one byte via Utils.hexChars2Byte. A 6-character
						// attribute yields 3 bytes; with 7 characters the last one is ignored.
						int len = s.length() / 2;
						t.exec = new byte[len];
						for (int j = 0; j < len; j++)
							t.exec[j] = Utils.hexChars2Byte(s.charAt(j * 2), s.charAt(j * 2 + 1));
					} catch (NumberFormatException e) {}
					shiftsList.add(t);
				}
				fis.close();
			}
		} catch (Exception e) {
			Logger.error("loadShiftTariff: " + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadShiftAndRun(int id) {
		if (shiftsList != null) {
			TariffShift ts = null;
			// The first shift with a matching id wins; an unknown id does nothing.
			for (int i = 0; i < shiftsList.size(); i++)
				if (shiftsList.get(i).id == id) {
					ts = shiftsList.get(i);
					break;
				}
			if (ts != null) {
				// An empty script shows a toast instead of running.
				if (ts.exec.length != 0) {
					ScriptManager.loadScript(ts.exec);
					// The reader is installed after the script is loaded and before the run, so
					// SelectTariff reads through TariffShiftExtReadWriter.
					ScriptManager.SetExtReadWriter(extReadWriter);
					ScriptManager.runVM("SelectTariff");
				} else
					Core.showToast("Отсутствует скрипт смены тарифа");
			}
		}
	}

	public static class TariffShift {
		public int id;
		public String name = "";
		public byte exec[];
	}
}
