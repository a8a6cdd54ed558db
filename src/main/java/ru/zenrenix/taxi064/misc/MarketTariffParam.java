package ru.zenrenix.taxi064.misc;

import ru.zenrenix.taxi064.TariffStorage;

/**
 * One tariff parameter. The first letter of the code field is a non-Latin character, so it must be
 * spelled exactly as declared.
 */
public class MarketTariffParam
{
	public String сode;
	public String value;
	public String descr;
	public String defaultValue;
	public TariffStorage.MarketTariffParamType type;
}
