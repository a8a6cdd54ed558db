package ru.zenrenix.taxi064;

//Базовый класс, хранящий id и name объекта
//Используется для элементов списков
public class ListItem
{
	//Идентификатор объекта
	public int id = -1;
	
	//Название объекта
	protected String name;

	public ListItem()
	{
	}
	public ListItem(int ID, String name)
	{
		this.id = ID;
		this.name = name;
	}

	/**
	 * Capital T: this does not override Object.toString().
	 */
	public String ToString()
	{
		return name;
	}

}
