package ru.zenrenix.tmnavigator.misc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A class presents an API to reach navigator saved instance.
 * 
 */
public class NavDB {

  private static final String ZOOM = "zoom";
  private static final String LAT_DEF = "lat_def";
  private static final String LON_DEF = "lon_def";
  private static final String ORDER_ID = "order_id";
  private static final String ZOOM_DEF = "zoom_def";
  public final String LAT = "lat:";
  public final String LON = "lon:";

  private Context mContext;
  private SharedPreferences sharedPreferences;
  /**
   * One editor is shared by all save methods, so each commit also writes any puts still pending on
   * it.
   */
  private SharedPreferences.Editor sharedPreferencesEditor;

  /**
   * Initializes database 'navdata'
   * 
   * @param pContext
   *          - database accessor
   */
  public NavDB(Context pContext) {
    mContext = pContext;
    sharedPreferences = mContext.getSharedPreferences("navdata",
        Context.MODE_PRIVATE);
    sharedPreferencesEditor = sharedPreferences.edit();
  }

  /**
   * Saves map zoom
   * 
   * @param value
   *          - map zoom
   * @return true if success
   */
  public boolean saveZoom(int value) {
    // Zero is never stored, but the commit still runs; loadZoom then keeps returning the earlier
    // value, or 16 if none was saved.
    if (value != 0)
      sharedPreferencesEditor.putInt(ZOOM, value);
    return sharedPreferencesEditor.commit();
  }

  /**
   * Loads zoom
   * 
   * @return loaded value
   */
  public int loadZoom() {
    // 16 is returned until a non-zero zoom has been saved.
    return sharedPreferences.getInt(ZOOM, 16);
  }
  
  /**
   * A key written here as a float must be read with loadPreferencesFloat; SharedPreferences throws
   * ClassCastException when a key is read as another type.
   */
  public boolean savePreferences(String key, float value){
    sharedPreferencesEditor.putFloat(key, value);
    return sharedPreferencesEditor.commit();
  }
  
  /**
   * A key written here as an int must be read with loadPreferencesInteger, never with the float
   * loader.
   */
  public boolean savePreferences(String key, int value){
    sharedPreferencesEditor.putInt(key, value);
    return sharedPreferencesEditor.commit();
  }

  public float loadPreferencesFloat(String key, float defValue){
    if (sharedPreferences.contains(key))
      return sharedPreferences.getFloat(key, defValue);
    return defValue;
  }
  
  public int loadPreferencesInteger(String key, int defValue){
    if (sharedPreferences.contains(key))
      return sharedPreferences.getInt(key, defValue);
    return defValue;
  }

  /**
   * Saves default latitude for center location
   * 
   * @param value
   *          - latitude
   * @return - true if success
   */
  public boolean saveDefaultLat(int value) {
    sharedPreferencesEditor.putInt(LAT_DEF, value);
    return sharedPreferencesEditor.commit();
  }

  /**
   * Loads latitude for center location
   * 
   * @return loaded value
   */
  public int loadDefaultLat() {
    // Returned only while no default latitude has been saved.
    return sharedPreferences.getInt(LAT_DEF, 10868716);
  }

  /**
   * Saves longitude for center location
   * 
   * @param value
   *          - longitude
   * @return - true if success
   */
  public boolean saveDefaultLon(int value) {
    sharedPreferencesEditor.putInt(LON_DEF, value);
    return sharedPreferencesEditor.commit();
  }

  /**
   * Loads longitude for center location
   * 
   * @return loaded value
   */
  public int loadDefaultLon() {
    // Returned only while no default longitude has been saved.
    return sharedPreferences.getInt(LON_DEF, 5153683);
  }

  /**
   * Save order Id
   * 
   * @param value
   *          - Order ID
   * @return - true if success
   */
  public boolean saveCurrentOrderId(int value) {
    sharedPreferencesEditor.putInt(ORDER_ID, value);
    return sharedPreferencesEditor.commit();
  }

  /**
   * Loads order ID
   * 
   * @return loaded order ID
   */
  public int loadCurrentOrderId() {
    // Returns 0 both when no order ID was saved and when 0 itself was saved.
    return sharedPreferences.getInt(ORDER_ID, 0);
  }
  
  /**
   * Same rule as saveZoom: zero is skipped, and 16 stays the fallback.
   */
  public boolean saveDefZoom(int value) {
    if (value != 0)
      sharedPreferencesEditor.putInt(ZOOM_DEF, value);
    return sharedPreferencesEditor.commit();
  }
  
  public int loadDefZoom() {
    return sharedPreferences.getInt(ZOOM_DEF, 16);
  }

}
