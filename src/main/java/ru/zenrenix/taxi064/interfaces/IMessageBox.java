/*
 * Contract for a queue of byte messages pushed with a screen type and id, then pulled by screen
 * type.
 */
package ru.zenrenix.taxi064.interfaces;

import ru.zenrenix.taxi064.utils.MessageBox;

public interface IMessageBox
{
	void push(byte[] pData, int pScreenType, int pId);
	MessageBox.CacheMessage pull(int pScreenType);
	int getSize();
	void removeMsg(int pId);
	boolean isEmpty();
}
