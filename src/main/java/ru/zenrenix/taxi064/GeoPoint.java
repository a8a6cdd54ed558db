/*
 * Plain holder for one coordinate: latitude in lat, longitude in lon.
 */
package ru.zenrenix.taxi064;

class GeoPoint
{
	@SuppressWarnings("all")//Широта
	public float lat;
	@SuppressWarnings("all")//Долгота
	public float lon;
}
