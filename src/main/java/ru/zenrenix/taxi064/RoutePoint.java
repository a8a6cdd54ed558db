/*
 * Plain mutable holder for a named point with float longitude and latitude.
 */
package ru.zenrenix.taxi064;

class RoutePoint {

    public String name;
    public float lon;
    public float lat;
}
