/*
 * Keeps a name-to-point map seeded with four fixed locations and a separate ordered list of the
 * same names. A picker can show names by index from the list and then look up coordinates by name
 * in the map. addGeoPoint adds to both, keeping them in step.
 */
package ru.zenrenix.tmnavigator.providers;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class LocationProvider {
  
  private ArrayList<String> mGeoNamesList;
  public HashMap<String, GeoPoint> mGeoPointStorage;
  
  public LocationProvider(Context context) {
    assignBaseGeoPoints();
    fillGeoNamesList();
  }
  
  public GeoPoint getGeoPoint(String pKey){
    // Returns a new GeoPoint built from the stored one rather than the stored instance itself.
    return new GeoPoint(mGeoPointStorage.get(pKey));
  }
  
  public ArrayList<String> getGeoPointsNames() {
    // Returns the live list, so the caller also sees names added later.
    return mGeoNamesList;
  }
  
  public String getItemName(int index) {
    return mGeoNamesList.get(index);
  }
  
  public void addGeoPoint(IGeoPoint geoPoint) {
    // Suffix is map size minus two: with the four seed points the first added point is
    // TEST_GEOPOINT_2, then 3, continuing after the seeded TEST_GEOPOINT_1.
    int tempname = mGeoPointStorage.size() - 2;
    mGeoNamesList.add("TEST_GEOPOINT_" + tempname);
    mGeoPointStorage.put("TEST_GEOPOINT_" + tempname, new GeoPoint(geoPoint.getLatitudeE6(), 
        geoPoint.getLongitudeE6()));
    Log.d("TEST", "Point added, size is " + mGeoPointStorage.size());
  }
  
  /**
   * Puts base locations to storage
   */
  private void assignBaseGeoPoints() {
    // HashMap keeps no insertion order; the name list gives the stable order used for index
    // lookups.
    mGeoPointStorage = new HashMap<String, GeoPoint>();
    mGeoPointStorage.put("Bitmaster", new GeoPoint(56.838234, 53.21735));
    mGeoPointStorage.put("Moscow", new GeoPoint(55.75027504, 37.61247981));
    mGeoPointStorage.put("Washington", new GeoPoint(38.89611, -77.032042));
    mGeoPointStorage.put("TEST_GEOPOINT_1", new GeoPoint(56.835234, 53.21735));
  }
  
  /**
   * Creates list of locations names
   */
  private void fillGeoNamesList() {
    mGeoNamesList = new ArrayList<String>();
    mGeoNamesList.add("Bitmaster");
    mGeoNamesList.add("Moscow");
    mGeoNamesList.add("Washington");
    mGeoNamesList.add("TEST_GEOPOINT_1");
  }
}
