package ru.zenrenix.taxi064;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.ArrayList;

//класс для диалога, с помощью которого блокируется работа пользователя в ожидании ответа сервера
//при этом диалог можно перенести в новый контекст при пересоздании экрана, с которого он вызывался
//также контролируется время ожидания ответа сервера, по истечению которого диалог закрывается, и алгоритм действует по пути "ответ от сервера не получен", т.е. 
//будет считать, что связь с сервером прервалась и пользователь не зависнет в приложении в ожидании бесконечного ответа
public class LoadingDialog
{
	private static final int ID_COUNT = 9;//кол-во диалогов

	public static final int ID_ORDER_VIEW = 0;//диалог загрузки для просмотра заказа
	public static final int ID_PARK_LIST = 1;//диалог загрузки для списка стоянок
	public static final int ID_ORDER_TERM = 2;//диалог загрузки для терминирования заказов/заездов
	public static final int ID_ORDER_HIST = 3;//диалог загрузки для списка истории заказов
	public static final int ID_SHIFT_PLAN = 4;//диалог загрузки для списка плана смены
	public static final int ID_SHIFT_HIST = 5;//диалог загрузки для списка истории смены
	public static final int ID_SET_CREW_STATE = 6;//диалог загрузки при смене состояния экипажа
	public static final int ID_ALARM = 7;//диалог загрузки для тревоги
	public static final int ID_TAXIMETER = 8;//диалог загрузки в таксометре
	
	private static ArrayList<LoadingDialog> dialogs = new ArrayList<LoadingDialog>();//массив всех исп-х в приложении диалогов загрузки
	
	private CrudeTimer timer;//таймер времени ожидания ответа сервера
	private ProgressDialog dialog;//диалог	
	private Context context;//контекст диалога
	
	/**
	 * id must be one of the ID_ constants, 0 to 8. All nine instances are created on the first
	 * call and reused afterwards.
	 */
	public static LoadingDialog getInstance(int id)
	{
		//создаем все диалоги при первом вызове
		if(dialogs.size() == 0)
		{
			for(int i = 0; i < ID_COUNT; i++)
			{
				LoadingDialog newDialog = new LoadingDialog(); 
				dialogs.add(newDialog);
			}
		}
		
		return dialogs.get(id);
	}
	
	public void show(Context ctx)
	{
		context = ctx;
		
		createDialog();
		
		//таймер по истечению которого считаем, что ответ от сервера не получен
		timer = new CrudeTimer(7000)
		{
			@Override
			public void onTick()
			{
				// Stopped first so the timeout acts only once.
				stop();
				if(dialog != null)
				{
					dialog.cancel();
					dialog = null;
					Core.sayNoResponse();
					//если за отведенное на ожидание время не получен ответ, то предполагаем, что соединение упало и пытаемся обновить соединение
					Network.getInstance().disconnect();
				}					
			}
		};
		timer.start();
	}
	
	private void createDialog()
	{
		// An existing dialog is reused and just shown again.
		if(dialog == null)
		{
			dialog = new ProgressDialog(context);			
	
			dialog.setCancelable(false);
			// The message is taken from the main context, not from ctx.
			dialog.setMessage(Core.getMainContext().getString(R.string.dlg_loading));
		}
		
		dialog.show();
	}
	
	public void close()
	{			
		if(dialog != null)
		{					
			dialog.cancel();
			dialog = null;
			// The timer is stopped only when a dialog exists.
			timer.stop();			
		}
	}
	
	public void replaceContext(Context ctx)
	{
		context = ctx;
		// The old dialog belongs to the previous screen; a new one is built in ctx while the
		// timeout keeps running.
		dialog = null;
		createDialog();
	}
	
	public boolean isShowing()
	{
		return dialog == null ? false : dialog.isShowing();
	}

}
