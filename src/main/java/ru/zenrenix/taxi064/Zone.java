package ru.zenrenix.taxi064;

import java.util.ArrayList;

import ru.zenrenix.taxi064.utils.Utils;

/**
 * Класс «Зона»
 * 
 */
class Zone {
	public int id; // идентификатор зоны
	public String name; // имя зоны
	public float inCost; // "попасть в зону"
	public float outCost; // "выехать из зоны"
	public float stopCost; // "стоять в зоне"
	public ArrayList<Utils.MapPoint> coords = new ArrayList<Utils.MapPoint>(); // координаты зоны
}
