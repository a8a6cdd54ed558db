/*
 * Holds the city boundary polygons and their version in a static list and keeps them in the app's
 * private storage. setCityRanges replaces the list and writes it out. loadCities reads it back,
 * preferring cities.dat, whose XML passes through Utils.XorString. If that file is absent it falls
 * back to a plain cities.xml, which is then rewritten as cities.dat and deleted. pointInCity
 * returns the first city whose polygon contains a given point.
 */
package ru.zenrenix.taxi064;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.Utils;

public class CityRanges {
    /**
     * One city: a numeric id, a display name and the boundary polygon as map points in file order.
     */
    public static class City {
        public City()
        {
            points = new ArrayList<>();
        }
        public int id;
        public String name;
        public ArrayList<Utils.MapPoint> points;
    }
 
    private static ArrayList<City> citiesList = new ArrayList<>();
    private static int version;
   
    /**
     * Returns the live list, not a copy, so changes made by callers alter the stored cities until
     * the next load or set.
     */
    public static ArrayList<City> getCityRanges() {
        return citiesList;
    }
    
    public static int getVersion() {
        return version;
    }
    
    /**
     * A null list is ignored and leaves the version unchanged. Otherwise the entries are copied
     * into the existing list object and the file is rewritten.
     */
    public static void setCityRanges(ArrayList<City> list, int ver) {
    	if(list != null) {
    	    version = ver;
            citiesList.clear();
            for (int i = 0; i < list.size(); i++)
                citiesList.add(list.get(i));
            saveCities();
    	}
    }
    
    /**
     * Starts from an empty list. On any error the cities parsed so far are kept and the error is
     * only logged. If neither file exists, nothing is loaded and the version keeps its previous
     * value.
     */
    public static void loadCities() {
        if (citiesList != null)
            citiesList.clear();
        else
            citiesList = new ArrayList<>();
        
        try {
            InputStream fis = null;
            boolean oldFile = false;
            
            try {
                fis = Core.getMainContext().openFileInput("cities.dat");
            } catch (FileNotFoundException ex) {
                try {
                    fis = Core.getMainContext().openFileInput("cities.xml");
                    oldFile = true;
                } catch (FileNotFoundException ex1) {
                   Logger.error("loadCities: FileNotFoundException");
                }
            }
 
            if (fis != null) {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = null;
                
                if(!oldFile) {
                    // The newer file is run through Utils.XorString before parsing, with the same
                    // arguments saveCities uses when writing it.
                    String tariffContent = Utils.XorString(Utils.convertStreamToString(fis), ""); 
                    InputStream is = new ByteArrayInputStream(tariffContent.getBytes());
                    doc = builder.parse(is);
                    is.close();
                } else
                {
                    doc = builder.parse(fis, null);
                }
 
                if (doc != null) {
                    try {
                        // Attribute and tag names are read from string resources here, while
                        // saveCities writes literal names. Those resources must therefore equal
                        // version, city, id, name, p, lon and lat for a saved file to load again.
                        version = Integer.parseInt(doc.getDocumentElement().getAttribute(Core.getMainContext().getString(R.string.attr_version)));
                    } catch (NumberFormatException e) {}
                
                    NodeList cityList = doc.getElementsByTagName(Core.getMainContext().getString(R.string.attr_city));
                    for (int i=0; i < cityList.getLength(); i++) {
                        Element cityElem = (Element) cityList.item(i);
                        City city = new City();
                        try {
                            // A missing or malformed id leaves 0; the city is not skipped.
                            city.id = Integer.parseInt(cityElem.getAttribute(Core.getMainContext().getString(R.string.attr_id)));
                        } catch (NumberFormatException e) {}
                        
                        city.name = cityElem.getAttribute(Core.getMainContext().getString(R.string.attr_name));
                        
                        NodeList pointList = cityElem.getElementsByTagName(Core.getMainContext().getString(R.string.attr_p));
                        for(int j=0; j < pointList.getLength(); j++) {
                            Element pointElem = (Element) pointList.item(j);
                            Utils.MapPoint point = new Utils.MapPoint();
                            try {
                                // If lon fails to parse, neither coordinate is set; if only lat
                                // fails, lon is kept. The point is added either way.
                                point.lon = Float.parseFloat(pointElem.getAttribute(Core.getMainContext().getString(R.string.attr_lon)));
                                point.lat = Float.parseFloat(pointElem.getAttribute(Core.getMainContext().getString(R.string.attr_lat)));
                            } catch (NumberFormatException e) {}
                            city.points.add(point);
                        }
                        
                        citiesList.add(city);
                    }
                }
                
                // The legacy file is first rewritten in the new format and only then deleted.
                if(oldFile) {
                    saveCities();
                    
                    File oldFileIO = new File(Core.getMainContext().getFilesDir(), "cities.xml");
                    if(oldFileIO.exists()) {
                        boolean deleted = oldFileIO.delete();
                        if (!deleted)
                            Logger.error("Could not delete file: cities.xml");
                    }
                }
                fis.close();
            }
        } catch (Exception e) {
            Logger.error("loadCities: " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Serialises the whole list and overwrites cities.dat. Names are escaped with Utils.textToXml
     * and coordinates use Java's default float text. Failures are printed and otherwise ignored.
     */
    private static void saveCities() {
        try {
            if(citiesList != null) {
                OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().openFileOutput("cities.dat", Context.MODE_PRIVATE));
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
                sb.append("<citiesList version=\"" + version + "\">");
                for(int i=0; i<citiesList.size(); i++) {  
                    City c = citiesList.get(i);  
                    sb.append("<city id=\"" + c.id + "\" name=\""+ Utils.textToXml(c.name) + "\">");
                    for(int j=0; j<citiesList.get(i).points.size(); j++)
                        sb.append("<p lon=\"" + citiesList.get(i).points.get(j).lon+ "\" lat=\"" + citiesList.get(i).points.get(j).lat + "\"/>");
                    sb.append("</city>");
                }
                sb.append("</citiesList>");
                out.write(Utils.XorString(sb.toString(), ""));
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   
    /**
     * Checks the cities in list order and returns the first polygon containing the point, so where
     * ranges overlap the earlier city wins. Returns null when none match or when the list is null.
     */
    public static City pointInCity(double lat, double lon, ArrayList<City> pCitiesList) {
        if(pCitiesList!=null){
	        for(int i=0; i<pCitiesList.size(); i++)
	            if(Utils.isPointInPolygon(pCitiesList.get(i).points, lat, lon))
	                return pCitiesList.get(i);
	        
	        return null;
        }
        else{
        	Logger.error("pointInCity: City not found");
        	return null;
        }
    }
    
    public static boolean hasCities() {
        return citiesList.size() > 0;
    }
}
