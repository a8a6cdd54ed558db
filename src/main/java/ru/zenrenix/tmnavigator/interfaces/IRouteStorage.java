/*
 * Defines how to keep two point lists per order, the route and the start route, each saved and
 * loaded by order id. It also keeps integer version counters per order that are read and updated
 * separately from the points.
 */
package ru.zenrenix.tmnavigator.interfaces;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * Storage of the routes built for orders (points in microdegrees, x = latitude, y = longitude)
 * and of the versions: the route points' version and the versions they were built for.
 */
public interface IRouteStorage {

  /**
   * Paired with loadRouteById; start-route lists use the separate saveNewRouteStart and
   * loadRouteStartById pair.
   */
  void saveNewRoute(int pOrderId, ArrayList<Point> pPointsList);

  ArrayList<Point> loadRouteById(int pOrderId);

  void deleteOldRoutes(int pExceptOrderId);

  int loadVersionRouteStart(int pOrderId);

  void updateVersionRouteStart(int pOrderId, int pPointVersion);

  int loadVersionRoute(int pOrderId);

  void updateVersionRoute(int pOrderId, int pPointVersion);

  int loadVersionPoints(int pOrderId);

  void updateVersionPoints(int pOrderId, int pNewVersion);

  void saveNewRouteStart(int pOrderId, ArrayList<Point> pPointsList);

  ArrayList<Point> loadRouteStartById(int pOrderId);
}
