/*
 * Describes one market tariff by id and name, with its parameter list, the cities it covers and a
 * raw byte payload.
 */
package ru.zenrenix.taxi064.misc;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxi064.CityRanges;

public class MarketTariff
{
	public int id;
	public String name;
	public List<MarketTariffParam> tariffParams = new ArrayList<MarketTariffParam>();
	public ArrayList<CityRanges.City> cities = new ArrayList<CityRanges.City>();
	public byte[] exec;
}
