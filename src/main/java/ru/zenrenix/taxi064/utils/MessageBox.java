/*
 * Keeps messages as id-tagged byte copies in arrival order; push appends, pull reads by position
 * and removeMsg deletes by id.
 */
package ru.zenrenix.taxi064.utils;

import java.util.LinkedList;

import ru.zenrenix.taxi064.interfaces.IMessageBox;

/**
 * Реализация хранилища сообщений.
 * В данной реализации сообщения хранятся в виде связного списка
 *
 */
public class MessageBox implements IMessageBox
{
	private LinkedList<CacheMessage> mMessagesArray = new LinkedList<CacheMessage>();

	/**
	 * Внутренний класс для хранения сообщений. Класс представляет внутреннее представление пакета
	 *
	 */
	public class CacheMessage
	{
		public byte[] body;
		public int id;
	}

	/* (non Javadoc)
	 * @see ru.zenrenix.taxi064.interfaces.IMessageBox#push(byte[], int, int)
	 */
	public void push(byte[] pBody, int pId, int pSize)
	{
		CacheMessage message = new CacheMessage();
		// A negative pSize throws here, before the try; a pSize larger than pBody throws an index
		// exception that the catch below does not handle.
		message.body = new byte[pSize];

		try
		{
			for(int i=0; i<pSize; i++)
				message.body[i] = pBody[i];
			message.id = pId;
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
			// A null pBody is dropped without being queued.
			return;
		}
		mMessagesArray.addLast(message);
	}

	/* (non Javadoc)
	 * @see ru.zenrenix.taxi064.interfaces.IMessageBox#pull(int)
	 */
	public CacheMessage pull(int pPos) throws NullPointerException
	{
		// pPos is a list index, not a message id; outside 0 to size-1 LinkedList throws
		// IndexOutOfBoundsException.
		return mMessagesArray.get(pPos);
	}

	/* (non Javadoc)
	 * @see ru.zenrenix.taxi064.interfaces.IMessageBox#removeMsg(int)
	 */
	public void removeMsg(int pMsgId)
	{
		CacheMessage message;

		for(int i=0; i<mMessagesArray.size(); i++)
		{
			message = mMessagesArray.get(i);
			// Only the first message with this id is removed; later duplicates stay.
			if(pMsgId == message.id)
			{
				mMessagesArray.remove(message);
				break;
			}
		}
	}

	/* (non Javadoc)
	 * @see ru.zenrenix.taxi064.interfaces.IMessageBox#isEmpty()
	 */
	public boolean isEmpty()
	{
		return (mMessagesArray.size() == 0) ? true : false;
	}

	/* (non Javadoc)
	 * @see ru.zenrenix.taxi064.interfaces.IMessageBox#getSize()
	 */
	public int getSize()
	{
		return mMessagesArray.size();
	}
}
