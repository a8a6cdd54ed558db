/*
 * Keeps fare zones (polygons with in, out and stop costs) and zone-to-zone path costs in static
 * lists shared by the whole process, each with its own version number. load() rebuilds the lists
 * from a private app file, and save() writes them back to it. The file holds XML that is passed
 * through Utils.XorString on both sides. The lookup methods scan the current lists in order, so
 * the first match wins. The versions stay -1 until load() or a setter supplies a value.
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

import ru.zenrenix.taxi064.consts.Consts;
import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.Utils;

public class ZonesStorage
{
	/**
	 * -1 until set or loaded; load only overwrites it when a ZonesVersion element's value
	 * attribute parses as an int.
	 */
	private static int zonesVersion = -1;
	private static int zonePathsVersion = -1;
	/**
	 * The getters return this same list object, so changes made by a caller change the stored
	 * zones; the setters swap in the caller's list, which may be null.
	 */
	private static ArrayList<Zone> zones = new ArrayList<Zone>();
	private static ArrayList<ZonePath> zonePaths = new ArrayList<ZonePath>();

	public static int getZonesVersion()
	{
		return zonesVersion;
	}

	public static void setZonesVersion(int pVersion)
	{
		zonesVersion = pVersion;
	}

	public static int getZonePathsVersion()
	{
		return zonePathsVersion;
	}

	public static void setZonePathsVersion(int pVersion)
	{
		zonePathsVersion = pVersion;
	}

	public static ArrayList<Zone> getZones()
	{
		return zones;
	}

	public static void setZones(ArrayList<Zone> pZones)
	{
		zones = pZones;
	}

	public static ArrayList<ZonePath> getZonePaths()
	{
		return zonePaths;
	}

	public static void setZonePaths(ArrayList<ZonePath> pZonePaths)
	{
		zonePaths = pZonePaths;
	}

	/**
	 * Linear scan; with duplicate ids the earliest zone in the list is returned, and null covers
	 * both no match and a null list.
	 */
	public static Zone getZoneById(int id)
	{
		if (zones != null)
		{
			for (int i = 0; i < zones.size(); i++)
			{
				if (zones.get(i).id == id)
				{
					return zones.get(i);
				}
			}
		} else
		{
			return null;
		}
		return null;
	}

	/**
	 * Matching is directional: a stored path 1→2 does not answer a query for 2→1. A missing path
	 * returns 0.0f, which callers cannot tell apart from a stored cost of 0.
	 */
	public static float getZonePathCost(int fromZone, int toZone)
	{
		if (zones != null)
		{
			for (int i = 0; i < zonePaths.size(); i++)
			{
				ZonePath zp = zonePaths.get(i);
				if (zp.fromZone == fromZone && zp.toZone == toZone)
				{
					return zp.cost;
				}
			}
		} else
		{
			return 0.0f;
		}
		return 0.0f;
	}

	/**
	 * Zones are tested in list order, so for overlapping polygons the first containing zone wins;
	 * null when the point lies in none.
	 */
	public static Zone checkPointInZone(Double lat, Double lon)
	{
		if (zones != null)
		{
			for (int i = 0; i < zones.size(); i++)
			{
				Zone z = zones.get(i);
				if (Utils.isPointInPolygon(z.coords, lat, lon))
				{
					return z;
				}
			}
		} else
		{
			return null;
		}
		return null;
	}

	public static void load()
	{
		InputStream streamReader;

		// zones can be null here after setZones(null), so a fresh list is made instead of
		// clearing.
		if (zones == null)
		{
			zones = new ArrayList<Zone>();
		} else
		{
			zones.clear();
		}
		streamReader = null;
		try
		{
			// A missing file is only logged, leaving streamReader null; the method then ends with
			// zones emptied and zonePaths and both versions unchanged.
			streamReader = Core.getMainContext().openFileInput(Consts.FILE_NAME_ZONES);
		} catch (FileNotFoundException e)
		{
			Logger.error("loadTaxometr: FileNotFoundException");
		}
		if (streamReader != null)
		{
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc;
				// The whole file is read into one string and run through the same XorString call
				// that save applies, then parsed from that string's bytes.
				String content = Utils.XorString(Utils.convertStreamToString(streamReader), "");
				InputStream is = new ByteArrayInputStream(content.getBytes());
				doc = builder.parse(is);
				is.close();
				streamReader.close();
				if (doc == null)
					return;
				NodeList list;
				Element element;
				Element elem;
				Zone z;
				// getElementsByTagName searches all descendants; only the first Zones element
				// found is used.
				list = doc.getDocumentElement().getElementsByTagName("Zones");
				if (list.getLength() > 0)
				{
					zones.clear();
					list = ((Element) list.item(0)).getElementsByTagName("Zone");
					for (int i = 0; i < list.getLength(); i++)
					{
						elem = (Element) list.item(i);
						z = new Zone();
						// A missing or non-numeric Id or cost field throws to the outer catch.
						// Zones added before it stay in the list, and the later sections (versions
						// and paths) are not read.
						z.id = Integer.parseInt(Utils.readElementByTag(elem, "Id"));
						z.name = Utils.readElementByTag(elem, "Name");
						z.inCost = Float.parseFloat(Utils.readElementByTag(elem, "InCost"));
						z.outCost = Float.parseFloat(Utils.readElementByTag(elem, "OutCost"));
						z.stopCost = Float.parseFloat(Utils.readElementByTag(elem, "StopCost"));
						// Each Zone needs a Coords child; without one item(0) is null and the
						// cast-and-call fails into the outer catch.
						NodeList listCoords = ((Element) elem.getElementsByTagName("Coords").item(0)).getElementsByTagName("Coord");
						for (int j = 0; j < listCoords.getLength(); j++)
						{
							Utils.MapPoint mp = new Utils.MapPoint();
							Element elem1 = (Element) listCoords.item(j);
							mp.lat = Float.parseFloat(elem1.getAttribute("lat"));
							mp.lon = Float.parseFloat(elem1.getAttribute("lon"));
							z.coords.add(mp);
						}

						zones.add(z);
					}
				}

				list = doc.getDocumentElement().getElementsByTagName("ZonesVersion");
				if (list.getLength() > 0)
				{
					element = (Element) list.item(0);
					try
					{
						// A bad value is ignored and the previous version is kept.
						zonesVersion = Integer.parseInt(element.getAttribute("value"));
					} catch (Exception e)
					{ }
				}
				list = doc.getDocumentElement().getElementsByTagName("ZonePaths");
				if (list.getLength() > 0)
				{
					// Paths are replaced only when the file has a ZonePaths element; otherwise the
					// in-memory paths survive the load.
					zonePaths.clear();
					list = ((Element) list.item(0)).getElementsByTagName("ZonePath");
					for (int i = 0; i < list.getLength(); i++)
					{
						elem = (Element) list.item(i);
						ZonePath zp = new ZonePath();
						zp.id = Integer.parseInt(elem.getAttribute("id"));
						zp.fromZone = Integer.parseInt(elem.getAttribute("fromZone"));
						zp.toZone = Integer.parseInt(elem.getAttribute("toZone"));
						zp.cost = Float.parseFloat(elem.getAttribute("cost"));
						zonePaths.add(zp);
					}
				}
				list = doc.getDocumentElement().getElementsByTagName("ZonePathsVersion");
				if (list.getLength() > 0)
				{
					element = (Element) list.item(0);
					try
					{
						zonePathsVersion = Integer.parseInt(element.getAttribute("value"));
					} catch (Exception e)
					{}
				}
			} catch (Exception e)
			{
				Logger.error("LoadZones: " + e.toString());
			}
		}
	}

	/**
	 * Builds the same layout that load reads: Zone fields as child elements, Coord and ZonePath
	 * values as attributes, and each version as a value attribute. Names are inserted as-is.
	 */
	public static void save()
	{
		try
		{
			// With zones null nothing is written, and the existing file is left as it was.
			if (zones != null)
			{
				StringBuilder writer = new StringBuilder();
				writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
				writer.append("<TMDriverAndroid>");
				writer.append("<Zones>");
				for (int i = 0; i < zones.size(); i++)
				{
					writer.append("<Zone>");
					Zone z = zones.get(i);
					writer.append("<Id>" + z.id + "</Id>");
					writer.append("<Name>" + z.name + "</Name>");
					writer.append("<InCost>" + z.inCost + "</InCost>");
					writer.append("<OutCost>" + z.outCost + "</OutCost>");
					writer.append("<StopCost>" + z.stopCost + "</StopCost>");
					writer.append("<Coords>");
					for (int j = 0; j < z.coords.size(); j++)
					{
						// Floats are written with Float.toString; for example 51.5f becomes
						// "51.5", which Float.parseFloat reads back in load.
						writer.append("<Coord lat=\"" + z.coords.get(j).lat + "\" lon=\"" + z.coords.get(j).lon + "\"/>");
					}
					writer.append("</Coords>");
					writer.append("</Zone>");
				}
				writer.append("</Zones>");
				writer.append("<ZonesVersion value=\"" + zonesVersion + "\"/>");
				writer.append("<ZonePaths>");
				for (int i = 0; i < zonePaths.size(); i++)
				{
					writer.append("<ZonePath id=\"" + zonePaths.get(i).id + "\" fromZone=\"" + zonePaths.get(i).fromZone + "\" toZone=\"" + zonePaths.get(i).toZone + "\" cost=\"" + zonePaths.get(i).cost + "\"/>");
				}
				writer.append("</ZonePaths>");
				writer.append("<ZonePathsVersion value=\"" + zonePathsVersion + "\"/>");
				writer.append("</TMDriverAndroid>");

				// MODE_PRIVATE replaces any existing file content rather than appending to it.
				OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().openFileOutput(Consts.FILE_NAME_ZONES, Context.MODE_PRIVATE));

				out.write(Utils.XorString(writer.toString(), ""));
				out.close();
			}
		} catch (Exception e)
		{
			// Failures are only logged; the in-memory lists are untouched either way.
			Logger.error("SaveZones: " + e.toString());
		}
	}
}
