/*
 * Groups a taxi market's id with its tariff list and the version number of that list.
 */
package ru.zenrenix.taxi064.misc;

import java.util.ArrayList;
import java.util.List;

public class TaxiMarketTariffs
{
	public List<MarketTariff> marketTariffs = new ArrayList<MarketTariff>();
	public int taxiMarketId;
	public int marketTariffsVersion;	
}
