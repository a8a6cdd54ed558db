package ru.zenrenix.taxi064;

/**
 * Класс «Путь между зонами». Цена перемещения между двумя зонами.
 * 
 */
class ZonePath {
	public int id; // идентификатор
	public int fromZone; // id зоны откуда едем
	public int toZone; // id зоны куда едем
	public float cost; // стоимость путешествия из fromZone->toZone
}
