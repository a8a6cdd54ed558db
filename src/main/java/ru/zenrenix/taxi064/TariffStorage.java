/*
 * Stores the taximeter's tariffs and serves them. There are regular tariffs (id, name and script
 * bytes) and market tariffs grouped by taxi market, each with typed parameters and city point
 * ranges. Both sets live in static fields. They are saved as XML, passed through Utils.XorString,
 * to the private files Tariffs.dat and MarketTariffs.dat. An older plain .xml file is read once,
 * rewritten as .dat and deleted. prepareTariff picks the tariff for the current order through a
 * fixed priority chain. loadTariff(int,int,int) then finds that tariff's script bytes and hands
 * them to ScriptManager. getMarketTariffs loads the market list from storage on first use.
 */
package ru.zenrenix.taxi064;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import android.content.Context;

import ru.zenrenix.taxi064.misc.MarketTariff;
import ru.zenrenix.taxi064.misc.MarketTariffParam;
import ru.zenrenix.taxi064.misc.TaxiMarketTariffs;
import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.taxi064.utils.Utils;

public class TariffStorage {

    /**
     * Null until getMarketTariffs, loadMarketTariffsFromStorage or loadMarketTariffs creates it.
     * parseMarketTariffParamsValues and loadTariff(int,int,int) check for null and stop early.
     */
    private static ArrayList<TaxiMarketTariffs> fullMarketTariffsList;

    /**
     * Result slot for getTariffShifts. It is reset to -1 before TariffShifts.loadShiftAndRun, and
     * -1 afterwards means no shift chose a tariff.
     */
    private static int tariffByShift;
    /**
     * Stays -1 until setTariffs or setVersion sets it, or loadTariff() reads a parsable
     * TariffVersion attribute. saveTariff writes it back as is, -1 included.
     */
    private static int version = -1;
    public static int getVersion() {
        return version;
    }
    public static void setVersion(int ver) {
        version = ver;
    }

    /**
     * Name of the tariff last chosen by loadTariff(int,int,int). It is emptied on every call, so a
     * failed lookup leaves it empty.
     */
    private static String tariffName = "";

    public static String getTariffName() {
        return tariffName;
    }

    /**
     * Keeps the given list object itself rather than a copy and saves it to Tariffs.dat at once.
     * Later changes to that list show here, but reach the file only on the next saveTariff.
     */
    public static void setTariffs(ArrayList<Tariff> list, int ver) {
        version = ver;
        tariffsList = list;

        saveTariff();
    }

    /**
     * exec holds the tariff script. It is rebuilt from the hex text of the exec attribute on load
     * and turned back into text by Utils.exec2String on save.
     */
    public static class Tariff {
        public int id;
        public String name = "";
        public byte[] exec;
    }

    /**
     * loadMarketTariffs maps the Type text to these constants, ignoring case, and
     * saveMarketTariffs writes the constant's name back. parseMarketTariffParamsValues switches on
     * the type to decide how a supplied value is taken.
     */
    public static enum MarketTariffParamType {
        Unknown,
        Currency,
        Boolean,
        Integer,
        Float,
        String;
    }

    /**
     * Filled by setTariffs or loadTariff(). getTariffById scans it in order and returns the first
     * matching id.
     */
    private static ArrayList<Tariff> tariffsList = new ArrayList<Tariff>();
    /**
     * Default tariff of the crew group. prepareTariff falls back to it, and so does
     * getTariffShifts when no shift picked a tariff.
     */
    private static int myTariffId = -1;
    
    /**
     * Id of the tariff shift schedule. prepareTariff consults getTariffShifts only when this value
     * is positive.
     */
    private static int sTariffShiftId = -1;

    /**
     * One shared instance, attached to ScriptManager after each script that loads without an
     * exception.
     */
    private static TariffExtReadWriter extReadWriter = new TariffExtReadWriter();

    /**
     * Always starts from a new empty list for loadMarketTariffs to fill. With no file on disk it
     * returns that empty list, not null. If parsing fails midway, it returns whatever was added
     * before the failure.
     */
    protected static ArrayList<TaxiMarketTariffs> loadMarketTariffsFromStorage() {
        fullMarketTariffsList = new ArrayList<TaxiMarketTariffs>();
        loadMarketTariffs();
        return fullMarketTariffsList;
    }

    /**
     * The old list is emptied in place before the reference is swapped. Any list obtained earlier
     * from getMarketTariffs therefore becomes empty. The new list is saved to MarketTariffs.dat
     * straight away.
     */
    public static void setFullMarketTariffsList(ArrayList<TaxiMarketTariffs> newFullMarketTariffsList) {
        fullMarketTariffsList.clear();
        fullMarketTariffsList = newFullMarketTariffsList;
        saveMarketTariffs();
    }

    /**
     * Only the first call touches storage. Later calls return the same list object, even if it
     * came back empty.
     */
    public static ArrayList<TaxiMarketTariffs> getMarketTariffs() {
        if (fullMarketTariffsList == null) {
            fullMarketTariffsList = loadMarketTariffsFromStorage();
        }
        return fullMarketTariffsList;
    }

    /**
     * Linear scan that returns the first tariff with the id, or null. loadTariff(int,int,int)
     * treats null as "nothing to load" and returns quietly.
     */
    public static Tariff getTariffById(int tariffId) {
        for (int i=0; i<tariffsList.size(); i++) {
            if(tariffsList.get(i).id==tariffId) {
                return tariffsList.get(i);
            }
        }
        return null;
    }

    public static int getMyTariffId() {
        return myTariffId;
    }

    public static void setMyTariffId(int id) {
        myTariffId = id;
    }
    
    public static void setMyTariffShiftId(int id) {
        sTariffShiftId = id;
    }
    
    public static int getMyTariffShiftId() {
        return sTariffShiftId;
    }
    
    public static void setTariffByShift(int t) {
        tariffByShift = t;
    }
    
    /**
     * The order reaches the shift logic only through the static TariffShifts.orderForSelectTariff.
     * If nothing calls setTariffByShift before loadShiftAndRun returns, the -1 reset makes this
     * return myTariffId.
     */
    public static int getTariffShifts(OrderListItem oli) {
        TariffShifts.orderForSelectTariff = oli;
        tariffByShift = -1;
        TariffShifts.loadShiftAndRun(sTariffShiftId);

        return (tariffByShift != -1) ? tariffByShift : myTariffId;
    }


    /**
     * Prefers Tariffs.dat and falls back to the legacy Tariffs.xml. If neither file exists, it
     * only logs, and the list and version keep their current values.
     */
    public static void loadTariff() {
        if(tariffsList == null) tariffsList = new ArrayList<Tariff>();
        InputStream fis;
        boolean isOldFile = false;
        fis = null;
        try {
            fis = Core.getMainContext().openFileInput("Tariffs.dat");
        } catch(FileNotFoundException e1) {
            try {
                fis = Core.getMainContext().openFileInput("Tariffs.xml");
                isOldFile = true;
            } catch(FileNotFoundException e2) {
                Logger.error("loadTariff: FileNotFoundException ");
            }
        }
        if(fis != null){
            try {
                Document doc = null;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder         db = dbf.newDocumentBuilder();
                // The .dat text is read whole and run through the same Utils.XorString call that
                // saveTariff uses. It is then parsed from bytes in the platform default charset,
                // the same charset saveTariff's writer uses.
                if(!isOldFile) {
                    String containerTxt = Utils.convertStreamToString(fis);
                    containerTxt = Utils.XorString(containerTxt, "");
    
                    InputStream is = new ByteArrayInputStream(containerTxt.getBytes());
                    doc = db.parse(is);
                    is.close();
                } else {
                    // A legacy file holds plain XML, so it is parsed straight from the stream.
                    doc = db.parse(fis, null);
                }
                if (doc != null) {
                    NodeList list = doc.getElementsByTagName("TariffVersion");
                    // The version changes only when the element exists and its v attribute is an
                    // integer. Otherwise the value in memory is kept.
                    if (list.getLength() > 0) {
                        Element elem = (Element) list.item(0);
                        try {
                            version = Integer.parseInt(elem.getAttribute("v"));
                        } catch (NumberFormatException e) {
                            Logger.error("loadMarketTariffs: NumberFormatException version");
                            e.getStackTrace();
                        }
                    }
                    list = doc.getElementsByTagName("Tariffs");
                    // The list is cleared only when a Tariffs element exists, so a file without
                    // one leaves the tariffs in memory untouched. Only Tariff elements under the
                    // first Tariffs element are read.
                    if (list.getLength() > 0) {
                        tariffsList.clear();
                        list = ((Element) list.item(0)).getElementsByTagName("Tariff");
                        for (int i = 0; i < list.getLength(); i++) {
                            Element elem = (Element) list.item(i);
                            Tariff t = new Tariff();
                            // A non-numeric id throws, and the outer catch ends the whole load.
                            // Tariffs added before it stay in the list.
                            t.id = Integer.parseInt(elem.getAttribute("id"));
                            t.name = elem.getAttribute("name");
                            String s = "";
                            try {
                                s = elem.getAttribute("exec");
                            } catch(Exception e) {
                                Logger.error("loadTariff: exec == " + e.toString());
                            }
                            // Each two hex characters give one byte, and an odd trailing character
                            // is dropped. For example "0A1F" has length 4, so len is 2 and bytes
                            // are built from ('0','A') and ('1','F'). A missing attribute reads as
                            // an empty string and gives a zero-length script.
                            int len = s.length()/2;
                            t.exec = new byte[len];
                            for(int j=0; j<len; j++) {
                                t.exec[j] = Utils.hexChars2Byte(s.charAt(j*2), s.charAt(j*2+1));
                            }
                            tariffsList.add(t);
                        }
                    }
                }
                
                if(fis != null)
                    fis.close();
                // Migration step. The tariffs are written to Tariffs.dat and the legacy file is
                // deleted, so the next load takes the .dat path. saveTariff catches its own
                // errors, so the delete runs whether or not the write succeeded.
                if(isOldFile) {
                    TariffStorage.saveTariff();
                    File oldFile = new File(Core.getMainContext().getFilesDir(), "Tariffs.xml");
                    if (oldFile.exists()) {
                        if (!oldFile.delete()) Logger.error("Could not delete file: Tariffs.xml");
                    }
                }
            } catch (Exception e) {
                Logger.error("loadTariff " + e.toString());
                e.printStackTrace();
            }
            
        }
    }

    /**
     * Builds the whole document in memory, with one Tariff element per list entry. Names are
     * escaped by Utils.textToXml and scripts are turned into text by Utils.exec2String. The result
     * overwrites Tariffs.dat in MODE_PRIVATE. Errors are logged, never thrown.
     */
    public static void saveTariff()
    {
        OutputStreamWriter streamWriter = null;
        try {
            StringBuilder writer = new StringBuilder();
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            writer.append("<TMDriverAndroid>");
            writer.append("<TariffVersion v=\"" + (version) + "\"/>");
            
            writer.append("<Tariffs>");
            
            Tariff t;
            for(int i=0; i<tariffsList.size(); i++) {
                t = tariffsList.get(i);
                writer.append("<Tariff id=\"" + (t.id) + "\" name=\"" + Utils.textToXml(t.name) + "\" exec=\""+Utils.exec2String(t.exec)+"\"/>");
            }
            
            writer.append("</Tariffs>");
            
            writer.append("</TMDriverAndroid>");
            // OutputStreamWriter without a charset uses the platform default, which is what
            // loadTariff() relies on when it calls getBytes().
            streamWriter = new OutputStreamWriter(Core.getMainContext().openFileOutput("Tariffs.dat", Context.MODE_PRIVATE));
            streamWriter.write(Utils.XorString(writer.toString(), ""));
        } catch (Exception e) {
            Logger.error("saveTariff: " + e.toString());
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file even when building or writing throws. A failure
            // to close is logged on its own.
            try
            {
                if (streamWriter != null) {
                    streamWriter.close();
                }
            }
            catch (Exception e) {
                Logger.error("saveTariff: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same .dat-then-.xml lookup as loadTariff(). The list is cleared only after the
     * document parses, so an unreadable file leaves the previous entries in place.
     */
    public static void loadMarketTariffs() {
        if(fullMarketTariffsList == null) fullMarketTariffsList = new ArrayList<TaxiMarketTariffs>();
        InputStream fis;
        boolean isOldFile = false;
        fis = null;
        try {
            fis = Core.getMainContext().openFileInput("MarketTariffs.dat");
        } catch(FileNotFoundException e1) {
            try {
                fis = Core.getMainContext().openFileInput("MarketTariffs.xml");
                isOldFile = true;
            } catch(FileNotFoundException e2) {
                Logger.error("loadMarketTariffs: FileNotFoundException ");
            }
        }

        if(fis == null) return;

        try {
            Document doc = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder           db = dbf.newDocumentBuilder();
            if(!isOldFile) {
                String containerTxt = Utils.convertStreamToString(fis);
                containerTxt = Utils.XorString(containerTxt, "");

                InputStream is = new ByteArrayInputStream(containerTxt.getBytes());
                doc = db.parse(is);
            } else {
                doc = db.parse(fis, null);
            }

            if(doc != null) {
                if(fullMarketTariffsList != null) fullMarketTariffsList.clear();
                else fullMarketTariffsList = new ArrayList<TaxiMarketTariffs>();

                // getElementsByTagName returns every TaxiMarket in document order. TaxiMarketId
                // and MarketTariffsVersion must be integers, or NumberFormatException ends the
                // whole load in the outer catch.
                NodeList list = doc.getElementsByTagName("TaxiMarket");
                for(int i=0; i<list.getLength(); i++) {
                    Node elem = list.item(i);
                    if(elem.getNodeType() == Node.ELEMENT_NODE) {
                        TaxiMarketTariffs tmt = new TaxiMarketTariffs();
                        tmt.taxiMarketId = Integer.parseInt(Utils.readElementByTag(elem,"TaxiMarketId"));
                        tmt.marketTariffsVersion = Integer.parseInt(Utils.readElementByTag(elem,"MarketTariffsVersion"));

                        // Only the first MarketTariffs element is read. The code expects
                        // MarketTariffs under each TaxiMarket, Params and Cities under each
                        // MarketTariff, and Ranges under each City. If one is missing, item(0) is
                        // null, the call on it throws, and the load stops there.
                        NodeList listMarketTariff = ((Element) elem).getElementsByTagName("MarketTariffs");
                        listMarketTariff = ((Element) listMarketTariff.item(0)).getElementsByTagName("MarketTariff");
                        for(int j=0; j<listMarketTariff.getLength(); j++) {
                            // elem now points at the current MarketTariff. The TaxiMarket node is
                            // no longer needed, because its MarketTariff list was already fetched.
                            elem = listMarketTariff.item(j);
                            MarketTariff mt = new MarketTariff();
                            mt.id = Integer.parseInt(Utils.readElementByTag(elem,"TariffId"));
                            mt.name = Utils.readElementByTag(elem,"Name");
                            // Any exception while reading or decoding Exec is ignored, so the
                            // tariff is still added. Its script is then whatever mt.exec held at
                            // that moment.
                            try {
                                String s = Utils.readElementByTag(elem,"Exec");
                                int len = s.length()/2;
                                mt.exec = new byte[len];
                                for(int m=0; m<len; m++) {
                                    mt.exec[m] = Utils.hexChars2Byte(s.charAt(m*2), s.charAt(m*2+1));
                                }
                            } catch(Exception ex) {

                            }
                            NodeList listParam = ((Element) elem).getElementsByTagName("Params");
                            listParam = ((Element) listParam.item(0)).getElementsByTagName("Param");
                            for(int k=0; k<listParam.getLength(); k++) {
                                MarketTariffParam mtp = new MarketTariffParam();
                                mtp.code = Utils.readElementByTag(listParam.item(k), "Code");
                                mtp.descr = Utils.readElementByTag(listParam.item(k), "Descr");
                                String typeStr = Utils.readElementByTag(listParam.item(k), "Type");
                                // Matching ignores case, so "currency" gives Currency. Any other
                                // text, including an empty one, gives Unknown.
                                if (typeStr.equalsIgnoreCase("Currency")) {
                                    mtp.type = MarketTariffParamType.Currency;
                                } else if (typeStr.equalsIgnoreCase("Boolean")) {
                                    mtp.type = MarketTariffParamType.Boolean;
                                } else if (typeStr.equalsIgnoreCase("Integer")) {
                                    mtp.type = MarketTariffParamType.Integer;
                                } else if (typeStr.equalsIgnoreCase("Float")) {
                                    mtp.type = MarketTariffParamType.Float;
                                } else if (typeStr.equalsIgnoreCase("String")) {
                                    mtp.type = MarketTariffParamType.String;
                                } else {
                                    mtp.type = MarketTariffParamType.Unknown;
                                }
                                mtp.defaultValue = Utils.readElementByTag(listParam.item(k), "DefaultValue");
                                mt.tariffParams.add(mtp);
                            }

                            // listParam is reused here to hold the City nodes of the current
                            // tariff.
                            listParam = ((Element) elem).getElementsByTagName("Cities");
                            listParam = ((Element) listParam.item(0)).getElementsByTagName("City");
                            for(int k=0; k<listParam.getLength(); k++) {
                                CityRanges.City city = new CityRanges.City();
                                city.id = Integer.parseInt(Utils.readElementByTag(listParam.item(k), "Id"));
                                city.name = Utils.readElementByTag(listParam.item(k), "Name");
                                NodeList listRanges = ((Element) listParam.item(k)).getElementsByTagName("Ranges");
                                listRanges = ((Element) listRanges.item(0)).getElementsByTagName("Point");
                                for (int m=0; m<listRanges.getLength(); m++) {
                                    Utils.MapPoint mp = new Utils.MapPoint();
                                    Element elemRanges = (Element) listRanges.item(m);
                                    // getAttribute returns an empty string for a missing
                                    // attribute, and Float.parseFloat then throws, ending the
                                    // load.
                                    mp.lat=Float.parseFloat(elemRanges.getAttribute("lat"));
                                    mp.lon=Float.parseFloat(elemRanges.getAttribute("lon"));
                                    city.points.add(mp);
                                }
                                mt.cities.add(city);
                            }
                            tmt.marketTariffs.add(mt);
                        }
                        fullMarketTariffsList.add(tmt);
                    }
                }
            }
            
            if(fis != null)
                fis.close();
            // Same migration as in loadTariff(). The data is rewritten as MarketTariffs.dat and
            // the legacy MarketTariffs.xml is removed.
            if(isOldFile) {
                TariffStorage.saveMarketTariffs();
                File oldFile = new File(Core.getMainContext().getFilesDir(), "MarketTariffs.xml");
                if (oldFile.exists()) {
                    if (!oldFile.delete()) Logger.error("Could not delete file: MarketTariffs.xml");
                }
            }

        } catch (Exception e) {
            Logger.error("loadMarketTariffs: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Writes the same element layout that loadMarketTariffs reads. A save followed by a load keeps
     * markets, versions, tariffs, params, cities and points. Failures here are only printed as
     * stack traces, not sent to Logger.
     */
    public static void saveMarketTariffs() {
        OutputStreamWriter streamWriter = null;
        try {
            StringBuilder writer = new StringBuilder();
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            writer.append("<TMDriverAndroid>");
            for(int i=0; i < fullMarketTariffsList.size(); i++) {
                TaxiMarketTariffs tmt = fullMarketTariffsList.get(i);
                writer.append("<TaxiMarket>");
                writer.append("<TaxiMarketId>"+tmt.taxiMarketId+"</TaxiMarketId>");
                writer.append("<MarketTariffsVersion>"+tmt.marketTariffsVersion+"</MarketTariffsVersion>");
                writer.append("<MarketTariffs>");
                for(int j=0; j<tmt.marketTariffs.size(); j++) {
                    MarketTariff mt = tmt.marketTariffs.get(j);
                    writer.append("<MarketTariff>");
                    writer.append("<TariffId>"+mt.id+"</TariffId>");
                    writer.append("<Name>"+Utils.textToXml(mt.name)+"</Name>");
                    writer.append("<Exec>"+Utils.exec2String(mt.exec)+"</Exec>");
                    writer.append("<Params>");
                    for(int k=0; k<mt.tariffParams.size(); k++) {
                        MarketTariffParam mtp = mt.tariffParams.get(k);
                        writer.append("<Param>");
                        writer.append("<Code>"+Utils.textToXml(mtp.code)+"</Code>");
                        writer.append("<Descr>"+Utils.textToXml(mtp.descr)+"</Descr>");
                        // Writes the constant name, which loadMarketTariffs maps back to the same
                        // constant. The default branch covers Unknown.
                        switch(mtp.type) {
                            case Currency:
                                writer.append("<Type>Currency</Type>");
                                break;
                            case Boolean:
                                writer.append("<Type>Boolean</Type>");
                                break;
                            case Integer:
                                writer.append("<Type>Integer</Type>");
                                break;
                            case Float:
                                writer.append("<Type>Float</Type>");
                                break;
                            case String:
                                writer.append("<Type>String</Type>");
                                break;
                            default:
                                writer.append("<Type>Unknown</Type>");
                                break;
                        }
                        writer.append("<DefaultValue>"+Utils.textToXml(mtp.defaultValue)+"</DefaultValue>");
                        writer.append("</Param>");
                    }
                    writer.append("</Params>");

                    writer.append("<Cities>");
                    for(int k=0; k<mt.cities.size(); k++) {
                        CityRanges.City city = mt.cities.get(k);
                        writer.append("<City>");
                        writer.append("<Id>"+city.id+"</Id>");
                        writer.append("<Name>"+Utils.textToXml(city.name)+"</Name>");
                        writer.append("<Ranges>");
                        for(int m = 0; m < city.points.size(); m++) {
                            // The floats are turned into text by string concatenation, and
                            // Float.parseFloat reads that text back on load.
                            writer.append("<Point lat=\""+city.points.get(m).lat+"\" lon=\""+city.points.get(m).lon+"\"/>");
                        }
                        writer.append("</Ranges>");
                        writer.append("</City>");
                    }
                    writer.append("</Cities>");

                    writer.append("</MarketTariff>");
                }
                writer.append("</MarketTariffs>");
                writer.append("</TaxiMarket>");
            }
            writer.append("</TMDriverAndroid>");
            streamWriter = new OutputStreamWriter(Core.getMainContext().openFileOutput("MarketTariffs.dat", Context.MODE_PRIVATE));
            streamWriter.write(Utils.XorString(writer.toString(), ""));
        } catch (Exception e) {
            e.printStackTrace();  
        } finally {
            try
            {
                if (streamWriter != null) {
                    streamWriter.close(); 
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the market, then the tariff within it. Returns a new MarketTariff whose params are
     * fresh copies with value set to defaultValue. It then overlays values from an XML string of
     * Param elements that carry Code and Value children. Returns null if the market list is not
     * loaded or either id is not found.
     */
    public static MarketTariff parseMarketTariffParamsValues(int taxiMarketId, int marketTariffId, String marketTariffParams) {
        if (fullMarketTariffsList != null) {
            int i;
            TaxiMarketTariffs taxiMarketTariffs = null;
            for (i = 0; i < fullMarketTariffsList.size(); i++) {
                if (fullMarketTariffsList.get(i).taxiMarketId == taxiMarketId) {
                    taxiMarketTariffs = fullMarketTariffsList.get(i);
                    break;
                }
            }
            if (taxiMarketTariffs == null) {
                Logger.append("parseMarketTariffParamsValues Taxi market id=" + String.valueOf(taxiMarketId) + " not found");
                return null;
            }
            MarketTariff marketTariff = null;
            for (i=0; i<taxiMarketTariffs.marketTariffs.size(); i++) {
                if (taxiMarketTariffs.marketTariffs.get(i).id == marketTariffId) {
                    marketTariff = taxiMarketTariffs.marketTariffs.get(i);
                    break;
                }
            }
            if (marketTariff == null) {
                Logger.append("parseMarketTariffParamsValues Market tariff id=" + String.valueOf(marketTariffId) + " for taxi market id=" + String.valueOf(taxiMarketId)  + " not found");
                return null;
            }
            // The new object shares name and the exec array with the stored tariff. Its params are
            // new objects, so setting values here leaves the stored defaults unchanged.
            MarketTariff newTariff = new MarketTariff();
            newTariff.id = marketTariff.id;
            newTariff.name = marketTariff.name;
            newTariff.exec = marketTariff.exec;
            newTariff.tariffParams.clear();
            for (i=0; i < marketTariff.tariffParams.size(); i++) {
                MarketTariffParam param = new MarketTariffParam();
                param.code = marketTariff.tariffParams.get(i).code;
                param.descr = marketTariff.tariffParams.get(i).descr;
                param.type = marketTariff.tariffParams.get(i).type;
                param.defaultValue = marketTariff.tariffParams.get(i).defaultValue;
                param.value = param.defaultValue;
                newTariff.tariffParams.add(param);
            }
            try{
                Document doc = null;

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                // If marketTariffParams is null or not well-formed XML, the catch below logs it.
                // The tariff is still returned with default values plus any overrides applied
                // before the failure.
                InputStream is = new ByteArrayInputStream(marketTariffParams.getBytes());
                doc = db.parse(is);
                NodeList list = doc.getDocumentElement().getElementsByTagName("Param");
                for(int j = 0; j<list.getLength(); j++) {
                    Node elem = list.item(j);
                    if(elem.getNodeType() == Node.ELEMENT_NODE) {
                        NodeList xmlTaglist = ((Element) elem).getElementsByTagName("Code");
                        // Code and Value are taken as the first child node of the first matching
                        // element. A Param missing either one, or with an empty element, throws
                        // and ends the overlay loop.
                        String code = ((Element) xmlTaglist.item(0)).getChildNodes().item(0).getNodeValue();
                        xmlTaglist = ((Element) elem).getElementsByTagName("Value");
                        String value = ((Element) xmlTaglist.item(0)).getChildNodes().item(0).getNodeValue();
                        // The loop reuses i because the earlier lookups are finished. Only the
                        // first param whose code matches, ignoring case, is updated. Codes with no
                        // matching param are skipped.
                        for (i=0; i < newTariff.tariffParams.size(); i++) {
                            if (newTariff.tariffParams.get(i).code.equalsIgnoreCase(code)) {
                                switch (newTariff.tariffParams.get(i).type) {
                                    case Boolean:
                                        // Only true or false are accepted, ignoring case, and are
                                        // stored in lower case. For example "TRUE" becomes "true",
                                        // while "yes" leaves the default value.
                                        if (value.equalsIgnoreCase("true")) {
                                            newTariff.tariffParams.get(i).value = "true";
                                        } else if (value.equalsIgnoreCase("false")) {
                                            newTariff.tariffParams.get(i).value = "false";
                                        }
                                        break;
                                    // Currency, Float and Integer values are stored as the given
                                    // text. No number parsing happens here.
                                    case Currency:
                                    case Float:
                                        try {
                                            newTariff.tariffParams.get(i).value = value;
                                        } catch(NumberFormatException ex) {
                                            Logger.error("parse Float");
                                        }
                                        break;
                                    case Integer:
                                        try {
                                            newTariff.tariffParams.get(i).value = value;
                                        } catch(NumberFormatException ex) {
                                            Logger.error("parse Integer");
                                        }
                                        break;
                                    // String and Unknown params take the supplied text unchanged.
                                    default:
                                        newTariff.tariffParams.get(i).value = value;
                                        break;
                                }
                                break;
                            }
                        }
                    }
                }
                return newTariff;
            }catch(Exception e) {
                Logger.error(e.toString());
                e.printStackTrace();
            }
            return newTariff;
        } else {
            Logger.append("parseMarketTariffParamsValues: fullMarketTariffsList = null");
        }
        return null;
    }

// only for the current order
    public static void prepareTariff() {
        // Priority order: first the current order's market tariff, needing both ids positive. Then
        // the order's tariffID, then the market ids restored from saved taximeter state, then the
        // restored tariff id, then the shift schedule. For example, an order with tariffID 7 and
        // no market ids ends in loadTariff(7, -1, -1).
        int tariff = -1;
        int taxiMarketId = -1;
        int marketTariffId = -1;
        if (Orders.getCurrentOrder() != null && Orders.getCurrentOrder().creatorTaxiMarketId > 0 && Orders.getCurrentOrder().marketTariffId > 0) {
            taxiMarketId = Orders.getCurrentOrder().creatorTaxiMarketId;
            marketTariffId = Orders.getCurrentOrder().marketTariffId;
        } else if (Orders.getCurrentOrder() != null && Orders.getCurrentOrder().tariffID > 0) {
            Logger.debug("У заказа задан определенный тариф.");
            tariff = Orders.getCurrentOrder().tariffID;
        } else if (TaximeterData.getOrderData().getCreatorTaxiMarketId() > 0 &&
                TaximeterData.getOrderData().getMarketTariffId() > 0) {
            Logger.debug("После восстановления сохраненного состояния таксометра. Биржевой");
            taxiMarketId = TaximeterData.getOrderData().getCreatorTaxiMarketId();
            marketTariffId = TaximeterData.getOrderData().getMarketTariffId();
        } else if (TaximeterData.getOrderData().getTariffId() > 0) {
            Logger.debug("После восстановления сохраненного состояния таксометра. Обычный");
            tariff = TaximeterData.getOrderData().getTariffId();
        } else if (sTariffShiftId > 0) {
            Logger.debug("У группы экипажей задана смена тарифов.");
            tariff = getTariffShifts(null);
        }

        // Also applies when getTariffShifts returned a value that is not positive. That can happen
        // if myTariffId itself is -1, which this line then assigns again.
        if (tariff <= 0 && taxiMarketId <= 0 && marketTariffId <= 0) {
            Logger.debug("Тариф по умолчанию для группы экипажей.");
            tariff = myTariffId;
        }
        // When a market tariff was chosen, tariff is still -1 at this point, so -1 is what gets
        // stored as the regular tariff id.
        TaximeterData.getOrderData().setTariffId(tariff);
        loadTariff(tariff, taxiMarketId, marketTariffId);
    }

    /**
     * The market branch needs both ids positive. The search stops at the first market with a
     * matching id, even if that market lacks the tariff. Every failed lookup returns early: market
     * failures show a toast, while a missing regular tariff returns quietly.
     */
    public static void loadTariff(int tariffId, int taxiMarketId, int marketTariffId) {
        byte[] exec;
        tariffName = "";
        // Runs before any lookup, so it happens even when the method returns early below.
        ScriptManager.clearInfo();
        if (taxiMarketId > 0 && marketTariffId > 0) {
            if (fullMarketTariffsList == null) {
                Core.showToast("Отсутствуют биржевые тарифы");
                return;
            }
            MarketTariff mt = null;
            for (int i=0; i<fullMarketTariffsList.size(); i++) {
                if (fullMarketTariffsList.get(i).taxiMarketId == taxiMarketId) {
                    for (int j=0; j<fullMarketTariffsList.get(i).marketTariffs.size(); j++) {
                        if (fullMarketTariffsList.get(i).marketTariffs.get(j).id == marketTariffId) {
                            mt = fullMarketTariffsList.get(i).marketTariffs.get(j);
                            break;
                        }
                    }
                    break;
                }
            }
            if (mt == null) {
                Core.showToast("Биржевой тариф не найден");
                return;
            }
            tariffName = mt.name;
            exec = mt.exec;
        } else {
            Tariff t = getTariffById(tariffId);
            if (t == null)
                return;
            tariffName = t.name;
            exec = t.exec;
        }
        // A zero-length script only raises a toast. If loadScript throws, SetExtReadWriter is
        // skipped and the exception message is appended to the toast text.
        if (exec.length == 0) {
            Core.showToast("Отсутствует скрипт тарифа");
        } else {
            try {
                ScriptManager.loadScript(exec);
                ScriptManager.SetExtReadWriter(extReadWriter);
            } catch (Exception e) {
                Core.showToast("Ошибка загрузки скрипта тарифа по смещению "+e.getMessage());
            }
        }
    }

}
