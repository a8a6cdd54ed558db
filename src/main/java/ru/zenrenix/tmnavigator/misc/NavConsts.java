/*
 * Shared constants for map source names, a tile size and Yandex zoom limit, activity request
 * codes, and the string keys used for intent extras.
 */
package ru.zenrenix.tmnavigator.misc;

/**
 * Navigator constants.
 */
public class NavConsts {

  public static final String YANDEX_MAP = "Яндекс";
  public static final String GOOGLE_MAP = "Google";
  public static final String MAPNIK_MAP = "Mapnik";

  public static final int TILE_SIZE = 256;
  public static final int MAX_ZOOM_LVL_YANDEX_MAP = 17;

  /**
   * Each request code is distinct, so a result handler can tell which request a returned result
   * answers.
   */
  public static final int REQUEST_CODE_GEONAMES = 1;
  public static final int REQUEST_CODE_ORDER = 2;
  public static final int REQUEST_CODE_ROUTE = 3;

  /**
   * A sender and its receiver must use the same key constant for the extra to be found.
   */
  public static final String EXTRA_ORDERINFO = "extraorderinfo";
  public static final String EXTRA_ROUTEINFO = "extrarouteinfo";
  public static final String EXTRA_TERMINATE_NAV = "terminatenav";
  public static final String EXTRA_GEONAMES = "extrageonames";

}
