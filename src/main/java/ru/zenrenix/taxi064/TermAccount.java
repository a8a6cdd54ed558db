package ru.zenrenix.taxi064;

/**
 * Класс «Терминальный счет»
 * 
 */
class TermAccount {
	public String paySystem; // имя платежной системы
	public String account; // номер счета
}
