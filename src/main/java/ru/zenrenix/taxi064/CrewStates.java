/*
 * Keeps the crew status list, its version and the crew's current status id in static fields, and
 * saves the list as plain XML in crewStates.xml. setCrewStates replaces the list and saves it, and
 * load reads it back. getAvailableCrewStates uses the current status to offer only switches
 * between waiting and break.
 */
package ru.zenrenix.taxi064;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.taxi064.utils.Utils;

public class CrewStates {
	/**
	 * Stays -1 until a version is loaded or set.
	 */
	private static int				version				= -1;
	private int						currentCrewStatesVersion = -1;
	private static ArrayList<CrewState>	crewStates = new ArrayList<CrewState>();
	
	private static int curCrewState = 0;

	public static int getVersion() {
		return version;
	}
	
	public int getCurrenCrewStatesVersion() {
		return currentCrewStatesVersion;
	}
	
	public static ArrayList<CrewState> getStates() {
		return crewStates;
	}

	/**
	 * list must not be null. Its entries are copied into the existing list, so references obtained
	 * from getStates see the new contents.
	 */
	public static void setCrewStates(List<CrewState> list, int newVersion) {		
	    crewStates.clear();		
		for (int i=0; i<list.size(); i++)
		    crewStates.add(list.get(i));
		
		version = newVersion;
		save();
	}

	/**
	 * All errors are swallowed, and a file that fails mid-parse leaves the states read so far. If
	 * the version attribute is not a number, the old version is kept.
	 */
	public static void load() {		
		if (crewStates != null) {
			crewStates.clear();
		} else {
			crewStates = new ArrayList<CrewState>();
		}

		try {
			InputStream fis = null;
			try {
				fis = Core.getMainContext().openFileInput("crewStates.xml");
			} catch (FileNotFoundException e) { }

			if (fis != null) {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(fis, null);

				try {
					version = Integer.parseInt(doc.getDocumentElement().getAttribute("version"));
				} catch (NumberFormatException e) {}

				NodeList list = doc.getElementsByTagName("state");
				for (int i=0; i<list.getLength(); i++) {
					Element elem = (Element) list.item(i);
					CrewState cs = new CrewState();
					// Fields are read in order, so a bad id leaves name and the rest unset, and a
					// bad systemState leaves canSet false; the entry is still added.
					try {
						cs.id = Integer.parseInt(elem.getAttribute("id"));
						cs.name = elem.getAttribute("name");
						cs.systemState = Integer.parseInt(elem.getAttribute("systemState"));
						cs.canSet = Boolean.parseBoolean(elem.getAttribute("canSet"));
					} catch (NumberFormatException e) {
					}
					crewStates.add(cs);
				}

				fis.close();
			}
		} catch (Exception e) { }
	}

    private static void save() {
        try {
            OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().openFileOutput("crewStates.xml", Context.MODE_PRIVATE));
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            sb.append("<crewStates version=\"" + version + "\">");
            
            for (int i=0; i<crewStates.size(); i++) {
                CrewState cs = crewStates.get(i);
                sb.append("<state id=\"" + cs.id + "\" name=\"" + Utils.textToXml(cs.name) +
                        "\" systemState=\"" + cs.systemState + "\" canSet=\"" + cs.canSet +  "\"/>");
            }
            
            sb.append("</crewStates>");
            out.write(sb.toString());
            out.close();
        } catch (Exception e) {}
    }
	
	/**
	 * Finds the current state by id and returns an empty list if that id is unknown. A state
	 * qualifies only if canSet is true and its system state is the opposite of the current one:
	 * break leads to waiting, and waiting leads to break. For example, a current systemState of 3
	 * yields every settable state with systemState 0.
	 */
	public static ArrayList<CrewState> getAvailableCrewStates() {
		ArrayList<CrewState> list = new ArrayList<CrewState>();
		
		CrewState curState = null;
		
		for(int i=0; i<getStates().size(); i++)
			if(getStates().get(i).id == curCrewState){
				curState = getStates().get(i);
				break;
			}
		
		if(curState == null) return list;
		
		for(int i=0; i<getStates().size(); i++) {
		    if(getStates().get(i).canSet &&
		       (curState.systemState == CrewState.SYSTEM_STATE_ON_BREAK && getStates().get(i).systemState == CrewState.SYSTEM_STATE_WAITING ||
		        curState.systemState == CrewState.SYSTEM_STATE_WAITING && getStates().get(i).systemState == CrewState.SYSTEM_STATE_ON_BREAK))		          
	                list.add(getStates().get(i));
		}
		
		return list;
	}
	
	public static void setBorderCrewState(int crewState) {
	}
	
	/**
	 * Stores the id, and refreshes the parkings screen only while on shift.
	 */
	public static void setCurCrewState(int crewState) {
		curCrewState = crewState;
		
		if (Core.getOnShift())
		    Core.refreshParkingsAct();
	}
	
	public static int getCurCrewState(){
		return curCrewState;
	}
}
