/*
 * Holds a tariff parameter's code, its current and default string values, a description and its
 * TariffStorage type.
 */
package ru.zenrenix.taxi064.misc;

import ru.zenrenix.taxi064.TariffStorage;

/**
 * One tariff parameter.
 */
public class MarketTariffParam
{
	public String code;
	public String value;
	public String descr;
	public String defaultValue;
	public TariffStorage.MarketTariffParamType type;
}
