/*
 * Plain mutable holder with public fields; the empty constructor leaves lat and lon at 0, the "not
 * set" value, and name at null.
 */
package ru.zenrenix.tmnavigator.misc;

/**
 * A point of the route in degrees (0 means "not set") with its address.
 */
public class RoutePoints {

  public double lat;
  public double lon;
  public String name;

  public RoutePoints() {
  }

  public RoutePoints(double pLat, double pLon, String pName) {
    lat = pLat;
    lon = pLon;
    name = pName;
  }
}
