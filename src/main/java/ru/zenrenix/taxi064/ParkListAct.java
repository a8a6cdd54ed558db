/*
 * Drives the driver's main parking screen: it fills a paged grid of parking buttons from Core's
 * parking list through FlipList, and shows exactly one of four states: blocked, not yet
 * authorised, on shift, or off shift. A pull-up menu is rebuilt from menuStrings each time it
 * opens, and each item passes visibility and enabled checks first. Most actions send a Network
 * request and register a Handler that opens the next activity or dialog when the reply arrives.
 * Core holds a refresh handler set in onCreate, and onPause clears it when the activity is
 * finishing. Pick-lists shown by ContextMenuActivity and BorderMenuActivity come back through
 * onActivityResult, and mChooseParkId carries the tapped parking across that round trip.
 */
package ru.zenrenix.taxi064;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxi064.Core.OrderState;
import ru.zenrenix.taxi064.consts.Param;
import ru.zenrenix.taxi064.ui.BorderMenuActivity;
import ru.zenrenix.taxi064.ui.ContextMenuActivity;
import ru.zenrenix.taxi064.ui.OrderHistAct;
import ru.zenrenix.taxi064.ui.PreferencesAct;
import ru.zenrenix.taxi064.utils.Utils;
import ru.zenrenix.tmnavigator.ui.MapActivity;

public class ParkListAct extends Activity
{
	/**
	 * Menu item ids are matched in the click switch and in the visibility and enabled checks;
	 * MENU_START_BORDER also serves as the request code for the border pick-list. Display order
	 * comes from menuStrings, not from these values.
	 */
	private static final int		MENU_NAVIGATION			= 1;
	private static final int		MENU_START_BORDER		= 2;
	private static final int		MENU_BALANCE			= 4;
	private static final int		MENU_SET_STATE			= 5;
	private static final int		MENU_START_SHIFT		= 6;
	private static final int		MENU_DISP_CALL			= 7;
	private static final int		MENU_MY_PRIOR_ORDERS	= 8;
	private static final int		MENU_PROFILE			= 9;
	private static final int		MENU_BUY_SHIFT			= 11;
	private static final int		MENU_SHIFTS_HIST		= 12;
	private static final int		MENU_ORDERS_HIST		= 13;
	private static final int		MENU_NEWS				= 10;
	private static final int		MENU_SETTINGS			= 14;
	private static final int		MENU_EXIT				= 15;

	/**
	 * Built in onCreate for the current orientation, then emptied and refilled by every on-shift
	 * refreshParkings call.
	 */
	FlipList						flipList;
	/**
	 * Kept so onPause can cancel the exit dialog if it is still open.
	 */
	AlertDialog						exitDialog				= null;

	private static final int		DIALOG_EXIT				= 1;

	/**
	 * Static, so it points at the loadingText view of the most recently created instance;
	 * setStatusText writes through it.
	 */
	private static TextView			sTextStatus				= null;

	/**
	 * Id of the last tapped parking, written in the button click and read later in
	 * onActivityResult; stays -1 until the first tap.
	 */
	private int						mChooseParkId			= -1;

	// buttons
	private Button					mFreeOrderBtn;
	private Button					mPriorOrderBtn;

	/**
	 * Pairs a menu id with its label; mText is mutable because isVisibleMenuItem rewrites the
	 * shift item's label.
	 */
	private class MenuText
	{
		int		mId;
		String	mText;

		public MenuText(int aId, String aText)
		{
			this.mId = aId;
			this.mText = aText;
		}
	}

	/**
	 * Array order is the order rows appear in the menu panel; each entry is also the tag of its
	 * row, so the click listener reads the id back from it.
	 */
	MenuText[]	menuStrings	= new MenuText[]
	{
		new MenuText(MENU_START_BORDER, "Бордюр"),
		new MenuText(MENU_MY_PRIOR_ORDERS, "Мои предварительные"),
		new MenuText(MENU_BALANCE, "Баланс"),
		new MenuText(MENU_NAVIGATION, "Навигация"),
		new MenuText(MENU_SET_STATE, "Установить состояние"),
		new MenuText(MENU_START_SHIFT, "Начать смену"),		
		new MenuText(MENU_DISP_CALL, "Звонок диспетчеру"),
		new MenuText(MENU_PROFILE, "Профиль"),
		new MenuText(MENU_BUY_SHIFT, "Покупка смен"),
		new MenuText(MENU_SHIFTS_HIST, "Архив смен"),
		new MenuText(MENU_ORDERS_HIST, "Архив выполненных"),
		new MenuText(MENU_NEWS, "Новости"),
		new MenuText(MENU_SETTINGS, "Настройки"),
		new MenuText(MENU_EXIT, "Выход"), };

	public ParkListAct()
	{
		super();

		// Any message whose what is not 1 opens the orders list; a message with what 1 is ignored.
		parkingOrdersHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what != 1)
				{
					Intent i = new Intent(ParkListAct.this, OrdersListAct.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}
			}
		};

		shiftsPlanHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Each reply handler closes the shared loading dialog (instance 1) before showing
				// its result, and the shift-history and order-history handlers below do the same.
				LoadingDialog.getInstance(1).close();
				Shifts.showPlan();
			}
		};

		shiftsHistHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				LoadingDialog.getInstance(1).close();
				Shifts.showHist();
			}
		};

		ordersHistoryHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				LoadingDialog.getInstance(1).close();
				Intent i = new Intent(ParkListAct.this, OrderHistAct.class);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		};

		menuClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The menu is hidden first, so every chosen action runs with the panel closed.
				openCloseMenu();

				switch (((MenuText) v.getTag()).mId)
				{
					case MENU_START_BORDER:
						// The border pick-list is offered only after the connection is confirmed;
						// otherwise only a toast is shown.
						if (!Core.getInstance().connectionConfirmed)
						{
							Core.showToast(getString(R.string.must_to_connect));
						}
						else
						{
							ArrayList<String> items = new ArrayList<String>();

							try
							{
								items.add("Тариф");

								// When city ranges exist, one combined item replaces the separate
								// city and out-of-town items, and onActivityResult handles it
								// exactly like the city item. If building the list throws,
								// whatever items were added so far are still sent.
								if (CityRanges.hasCities())
								{
									items.add("Город/загород");
								}
								else
								{
									items.add("Город");
									items.add("Загород");
								}

								items.add("Почасовой");
							}
							catch (Exception e)
							{
							}

							try
							{
								Intent intent = new Intent(ParkListAct.this, BorderMenuActivity.class);
								intent.putStringArrayListExtra("cm_border", items);
								// The request code routes the picked item to the MENU_START_BORDER
								// branch of onActivityResult.
								startActivityForResult(intent, MENU_START_BORDER);
							}
							catch (ActivityNotFoundException e)
							{
							}
						}
						break;
					case MENU_BALANCE:
						// The reply handler is registered before the request is sent; it reads the
						// float "balance" from the message data, has Core announce it, then closes
						// the loading dialog.
						Network.getInstance().setBalanceReqHandler(new Handler()
						{
							@Override
							public void handleMessage(Message pMsg)
							{
								Core.getInstance().sayBalance(pMsg.getData().getFloat("balance"));
								try
								{
									LoadingDialog.getInstance(1).close();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						});
						Network.getInstance().sendBalanceReq();
						break;
					case MENU_NAVIGATION:
						Intent startNav = new Intent(ParkListAct.this, MapActivity.class);
						startActivity(startNav);
						break;
					case MENU_SET_STATE:
						Intent i = new Intent(ParkListAct.this, SetCrewStateAct.class);
						i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(i);
						break;
					case MENU_START_SHIFT:
						// Sends the opposite of the current shift flag, so the one item both
						// starts and ends a shift.
						if (Core.getOnShift())
							Network.getInstance().sendOnShift(false);
						else
							Network.getInstance().sendOnShift(true);
						break;
					case MENU_DISP_CALL:
						Core.makeDispCall(ParkListAct.this);
						break;
					case MENU_MY_PRIOR_ORDERS:
						// Passes -3 where a parking id would go; the reply goes to
						// parkingOrdersHandler, which opens the orders list.
						Network.getInstance().sendParkingOrdersReq(-3);
						Network.getInstance().setParkingOrdersHandler(parkingOrdersHandler);
						break;
					case MENU_PROFILE:
						Core.showDriverInfo();
						break;
					case MENU_NEWS:
						News.showNewsList();
						break;
					case MENU_BUY_SHIFT:
						Network.getInstance().sendShiftPlanReq(0);
						Network.getInstance().setShiftsPlanHandler(shiftsPlanHandler);
						break;
					case MENU_SHIFTS_HIST:
						Network.getInstance().sendShiftHistReq(0);
						Network.getInstance().setShiftsHistHandler(shiftsHistHandler);
						break;
					case MENU_ORDERS_HIST:
						Network.getInstance().sendOrdersHistoryReq(0);
						Network.getInstance().setOrdersHistoryHandler(ordersHistoryHandler);
						break;
					case MENU_SETTINGS:
						// Reuses the Intent variable declared in the MENU_SET_STATE case, since
						// all cases of a switch share one scope.
						i = new Intent(ParkListAct.this, PreferencesAct.class);
						i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(i);
						break;
					case MENU_EXIT:
						// Managed dialog: onCreateDialog builds it the first time this id is
						// shown.
						showDialog(DIALOG_EXIT);
						break;
				}
			}
		};
	}

	/**
	 * Chooses one of four screen states in priority order: driver block, then missing
	 * authorisation, then on shift, then off shift. Only the on-shift state rebuilds the parking
	 * buttons and order counters. Called from onCreate, onResume and Core's refresh handler.
	 */
	private void refreshParkings()
	{
		// Индикация нажатий
		findViewById(R.id.alarmBtn).setEnabled(Core.getSuccessAuth());
		// The current-order button is enabled only while an order is active.
		findViewById(R.id.orderBtn).setEnabled(Orders.getCurrentOrderState() != OrderState.None);

		if (Core.getDriverBlock())
		{
			((TextView) findViewById(R.id.currentCrewStateLabel)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.loadingText)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.noShiftText)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.blockText)).setVisibility(View.VISIBLE);
			((TableRow) findViewById(R.id.parksList)).setVisibility(View.GONE);
			// mFreeOrderBtn and mPriorOrderBtn must already be assigned, and onCreate does that
			// before its first call here.
			mFreeOrderBtn.setVisibility(View.GONE);
			mPriorOrderBtn.setVisibility(View.GONE);
			updateBlockTimer();
		}
		else
		{
			if (!Core.getSuccessAuth())
			{
				((TextView) findViewById(R.id.currentCrewStateLabel)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.loadingText)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.noShiftText)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.blockText)).setVisibility(View.GONE);
				((TableRow) findViewById(R.id.parksList)).setVisibility(View.GONE);
				mFreeOrderBtn.setVisibility(View.GONE);
				mPriorOrderBtn.setVisibility(View.GONE);
			}
			else
			{
				if (Core.getOnShift())
				{
					((TextView) findViewById(R.id.currentCrewStateLabel)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.loadingText)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.noShiftText)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.blockText)).setVisibility(View.GONE);
					((TableRow) findViewById(R.id.parksList)).setVisibility(View.VISIBLE);
					mFreeOrderBtn.setVisibility(View.VISIBLE);
					mPriorOrderBtn.setVisibility(View.VISIBLE);

					// Each refresh creates a new ParkButton for every parking, bracketed by
					// startAdding and finishAdding.
					flipList.startAdding();

					List<ParkingItem> list = Core.getParkingList();

					// Кнопки парковок
					for (int i = 0; i < list.size(); ++i)
					{
						ParkButton pb = new ParkButton(this);
						// Builds the parking's context menu: its name, then orders, cars, and
						// either register or leave, depending on whether this is the driver's
						// current parking.
						pb.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								// Контекстное меню парковки
								ArrayList<String> items = new ArrayList<String>();

								try
								{
									Button btn = (Button) v;

									ParkingItem li = (ParkingItem) btn.getTag();
									// Saved because the result arrives later in onActivityResult
									// without any reference to the button.
									mChooseParkId = li.id;
									items.add(li.name);

									items.add(getString(R.string.btn_orders));
									items.add(getString(R.string.btn_cars));
									if (!checkButtonState(v))
									{
										items.add(getString(R.string.btn_reg));
									}
									else
									{
										items.add(getString(R.string.btn_leavefrompark));
									}
								}
								catch (Exception e)
								{
								}

								try
								{
									Intent intent = new Intent(ParkListAct.this, ContextMenuActivity.class);
									intent.putStringArrayListExtra("cm_parks", items);
									startActivityForResult(intent, Param.CM_REQUEST_PARKS);
								}
								catch (ActivityNotFoundException e)
								{
								}
							}
						});

						// The tag must be set before setButtonParking, which reads the parking
						// from it.
						pb.setTag(list.get(i));
						setButtonParking(pb);
						flipList.addButton(pb);
					}

					flipList.finishAdding();

					String s = Core.getCurrentCrewStateText();

					TextView tv = (TextView) findViewById(R.id.currentCrewStateLabel);
					tv.setText(s);

					// Each counter button gets its label, a newline and the order count in
					// brackets; with 3 orders the text ends in "\n(3)". When a parking or its
					// orders array is null, the previous text stays.
					ParkingItem ordersWOParkParking = Core.ordersWOParkParking;
					ParkingItem freePriorOrdersParking = Core.freePriorOrdersParking;
					if (ordersWOParkParking != null && mFreeOrderBtn != null)
						if (ordersWOParkParking.orders != null)
							mFreeOrderBtn.setText(getResources().getString(R.string.s_no_parks)
									+ String.format("\n(%s)", ordersWOParkParking.orders.length));

					if (freePriorOrdersParking != null && mPriorOrderBtn != null)
						if (freePriorOrdersParking.orders != null)
							mPriorOrderBtn.setText(getResources().getString(R.string.s_free_prior)
									+ String.format("\n(%s)", freePriorOrdersParking.orders.length));
				}
				else
				{
					((TextView) findViewById(R.id.currentCrewStateLabel)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.loadingText)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.noShiftText)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.blockText)).setVisibility(View.GONE);
					((TableRow) findViewById(R.id.parksList)).setVisibility(View.GONE);
					mFreeOrderBtn.setVisibility(View.GONE);
					mPriorOrderBtn.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Does nothing before any instance has run onCreate, and ignores a null text.
	 */
	public static void setStatusText(String pText)
	{
		if (sTextStatus != null)
		{
			if (pText != null)
				sTextStatus.setText(pText);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle)
	{
		// The theme is applied before super.onCreate so it covers every view inflated afterwards.
		setTheme(Preferences.getTheme());

		super.onCreate(icicle);
		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (Preferences.getNoScreenTimeout())
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		setContentView(R.layout.parks);
		// The menu panel starts hidden; openCloseMenu fills it and toggles it.
		findViewById(R.id.menuPanel).setVisibility(View.GONE);

		sTextStatus = (TextView) findViewById(R.id.loadingText);
		// A server state of 0 selects the connected text; any other value selects the
		// not-connected text.
		if (Network.getInstance().getConnectionServerState() == 0)
			setStatusText("Подключились");
		else
			setStatusText("Нет подключения");

		mFreeOrderBtn = (Button) findViewById(R.id.no_parks_btn);
		// Both counter buttons start at 0 until an on-shift refresh writes the real counts.
		mFreeOrderBtn.setText(getResources().getString(R.string.s_no_parks) + "\n(0)");
		mFreeOrderBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getFreeOrders();
			}
		});

		mPriorOrderBtn = (Button) findViewById(R.id.free_prior_btn);
		mPriorOrderBtn.setText(getResources().getString(R.string.s_free_prior) + "\n(0)");
		mPriorOrderBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getPriorOrders();
			}
		});

		// После пересоздания активити открытый диалог загрузки переносится на новый контекст.
		if (icicle != null && LoadingDialog.getInstance(1).isShowing())
			LoadingDialog.getInstance(1).replaceContext(this);

		// Обновление таймера блокировки или списка парковок
		Core.setRefreshParkingHandler(new Handler()
		{
			@Override
			public void handleMessage(Message pMsg)
			{
				if (pMsg.what == 1)
					updateBlockTimer();
				else
					refreshParkings();
			}
		});

		// В зависимости от ориентации формируются экраны парковок
		if (getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0)
		{
			flipList = new FlipList(this, (TableRow) findViewById(R.id.parksList), true, Preferences.getPortParkRows(),
					Preferences.getPortParkCols());
		}
		else
		{
			flipList = new FlipList(this, (TableRow) findViewById(R.id.parksList), false, Preferences.getLandParkRows(),
					Preferences.getLandParkCols());
		}

		// Обработчики нажатий на кнопки
		findViewById(R.id.alarmBtn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Core.alarm();
			}
		});

		findViewById(R.id.orderBtn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Repeats the enabled check, so a tap with no active order does nothing.
				if (Orders.getCurrentOrderState() != OrderState.None)
					Core.showCurrentOrder();
			}
		});

		findViewById(R.id.messagesBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DrvMessages.showMessageChains();
			}
		});

		findViewById(R.id.moreBtn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				openCloseMenu();
			}
		});

		// Runs after flipList and both counter buttons exist, because the on-shift branch uses
		// them.
		refreshParkings();

		checkPrefOnEmpty();
	}

	/**
	 * Opens settings only when all four connection fields are empty; if any one is filled, for
	 * example only the login, it returns without prompting.
	 */
	private void checkPrefOnEmpty()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String address = settings.getString("address", "");
		String port = settings.getString("port", "");
		String login = settings.getString("login", "");
		String password = settings.getString("password", "");

		if (!"".equals(address) || !"".equals(port) || !"".equals(login) || !"".equals(password))
		{
			return;
		}
		Core.showToast(getString(R.string.fill_data_for_connection));
		startActivity(new Intent(this, PreferencesAct.class));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Redraws the whole screen on return, because the state may have changed while another
		// activity was in front.
		refreshParkings();
		if (Core.getDriverBlock())
		{
			updateBlockTimer();
		}
		// Sound playback is switched back on whenever this screen resumes.
		SoundManager.setIsPlay(true);
	}

	/**
	 * Builds only the exit dialog; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) throws NullPointerException
	{
		AlertDialog.Builder builder;
		AlertDialog alert = null;

		switch (id)
		{
			case DIALOG_EXIT:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.s_exit_request));
				builder.setCancelable(true);
				builder.setPositiveButton("Да", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// The dialog is closed before the activity finishes and Core shuts the
						// application down.
						dialog.cancel();
						ParkListAct.this.finish();
						Core.closeApplication();
					}
				});
				builder.setNegativeButton("Нет", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				alert = builder.create();
				// Stored so onPause can cancel it.
				exitDialog = alert;
				break;
		}

		return alert;
	}

	@Override
	protected void onPause()
	{
		// The refresh handler is cleared only when finishing; a pause caused by another activity
		// coming to the front keeps it registered.
		if (isFinishing())
		{
			Core.setRefreshParkingHandler(null);
		}

		if (exitDialog != null && exitDialog.isShowing())
		{
			exitDialog.cancel();
		}

		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Stays true for the back, menu and camera keys, so those events are consumed here.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			View menuPanel = findViewById(R.id.menuPanel);
			// Back first closes an open menu; otherwise it shows the active order, or asks to exit
			// when there is none.
			if (menuPanel.getVisibility() == View.VISIBLE)
			{
				menuPanel.setVisibility(View.GONE);
			}
			else
			{
				if (Orders.getCurrentOrderState() != OrderState.None)
					Core.showCurrentOrder();
				else
					showDialog(DIALOG_EXIT);
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			openCloseMenu();
		}
		else if (keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			// The camera key raises the alarm, the same action as the alarm button.
			Core.alarm();
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private View.OnClickListener	menuClickListener;

	private Handler				parkingOrdersHandler;

	private Handler				shiftsPlanHandler;
	private Handler				shiftsHistHandler;
	private Handler				ordersHistoryHandler;

	/**
	 * Writes the parking name and a stat line "cars:orders". The driver's own parking gets a cyan
	 * multiply tint, the HasOrdersAndCars colour, and a leading queue position when one is known;
	 * position 2 with 5 cars and 3 orders gives "2#5:3". For other parkings, orders with no cars
	 * gives HasOrdersNoCars, orders with cars gives HasOrdersAndCars, and zero orders sets no
	 * colour.
	 */
	private void setButtonParking(ParkButton button)
	{
		ParkingItem ptag = (ParkingItem) button.getTag();

		button.setParkName(ptag.name);

		if (ptag.id == Core.getInstance().getMyCurrentParking())
		{
			button.getBackground().setColorFilter(Color.rgb(146, 249, 255), PorterDuff.Mode.MULTIPLY);

			if (Core.getInstance().getMyParkingPosition() != -1)
				button.setParkStat(String.valueOf(Core.getInstance().getMyParkingPosition()) + "#" + ptag.carsCount
						+ ":" + ptag.orders.length);
			else
				button.setParkStat(String.valueOf(ptag.carsCount) + ":" + ptag.orders.length);
			button.setParkColor(ParkColor.HasOrdersAndCars);
		}
		else
		{
			button.setParkStat(String.valueOf(ptag.carsCount) + ":" + ptag.orders.length);
			if (ptag.orders.length > 0 && ptag.carsCount == 0)
			{
				button.setParkColor(ParkColor.HasOrdersNoCars);
			}
			else if (ptag.orders.length > 0)
			{
				button.setParkColor(ParkColor.HasOrdersAndCars);
			}
		}
	}

	/**
	 * True only when the button's parking is the driver's current one, which makes the context
	 * menu offer leave instead of register.
	 */
	private boolean checkButtonState(View v)
	{
		ParkingItem ptag = (ParkingItem) v.getTag();
		if (ptag.id == Core.getInstance().getMyCurrentParking()) // Вы здесь
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Formats the remaining block seconds through Utils.timeSec2String under a fixed heading.
	 */
	private void updateBlockTimer()
	{
		((TextView) findViewById(R.id.blockText)).setText("До окончания\nблокировки\n"
				+ Utils.timeSec2String(Core.getDriverBlockRemainderSec()));
	}

	/**
	 * Opening rebuilds every row, so labels, visibility and enabled states reflect the state at
	 * that moment; closing only animates out and hides. If an animation throws, it is logged and
	 * the panel is still toggled.
	 */
	private void openCloseMenu()
	{
		LinearLayout menuPanel = (LinearLayout) findViewById(R.id.menuPanel);
		if (menuPanel.getVisibility() != View.VISIBLE)
		{
			LayoutInflater li = getLayoutInflater();
			ScrollView scroll = new ScrollView(this);
			scroll.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.FILL_PARENT));
			LinearLayout menu = new LinearLayout(this);
			menu.setOrientation(LinearLayout.VERTICAL);
			menu.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
			menuPanel.removeAllViews();
			menuPanel.addView(scroll);
			scroll.addView(menu);

			for (int i = 0; i < menuStrings.length; ++i)
			{
				if (isVisibleMenuItem(menuStrings[i]))
				{
					// A disabled row still gets the listener, but a disabled view does not deliver
					// clicks.
					boolean b = isEnabledMenuItem(menuStrings[i].mId);
					View row = li.inflate(R.layout.menu_row, null);
					((TextView) row.findViewById(R.id.text)).setText(menuStrings[i].mText);
					((TextView) row.findViewById(R.id.text)).setEnabled(b);
					row.setTag(menuStrings[i]);
					row.setEnabled(b);
					row.setOnClickListener(menuClickListener);
					menu.addView(row);
				}
			}

			try
			{
				menuPanel.startAnimation(Core.getInPopupBottomAnimation());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			menuPanel.setVisibility(View.VISIBLE);
		}
		else
		{
			try
			{
				menuPanel.startAnimation(Core.getOutPopupBottomAnimation());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			menuPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Items not listed here, such as news, settings and exit, are always enabled.
	 */
	private boolean isEnabledMenuItem(int id)
	{
		boolean result = true;
		switch (id)
		{
			case MENU_NAVIGATION:
				result = Preferences.getUseTMNavigator();
				break;
			case MENU_SHIFTS_HIST:
			case MENU_ORDERS_HIST:
			case MENU_BUY_SHIFT:
			case MENU_MY_PRIOR_ORDERS:
			case MENU_DISP_CALL:
			case MENU_BALANCE:
			case MENU_START_SHIFT:
				result = Core.getSuccessAuth() && !Core.getDriverBlock();
				break;
			case MENU_SET_STATE:
				// Setting the crew state needs all four conditions: on shift, authorised, not
				// blocked, and no active order.
				result = Core.getOnShift() && Core.getSuccessAuth() && !Core.getDriverBlock()
						&& Orders.getCurrentOrderState() == OrderState.None;
				break;
			case MENU_START_BORDER:
				result = Orders.getCurrentOrderState() == OrderState.None;
				break;
			case MENU_PROFILE:
				result = Core.getSuccessAuth();
				break;
		}
		return result;
	}

	/**
	 * Besides deciding visibility, this relabels the shift item to end or start to match the
	 * current shift flag. The item is hidden entirely when shifts begin and end automatically.
	 */
	private boolean isVisibleMenuItem(MenuText mt)
	{
		boolean result = true;
		switch (mt.mId)
		{
			case MENU_START_SHIFT:
				if (Preferences.getAutoBeginEndShift())
					result = false;
				else
				{
					if (Core.getOnShift())
						mt.mText = "Завершить смену";
					else
						mt.mText = "Начать смену";
				}
				break;
			case MENU_ORDERS_HIST:
				result = Core.getUseOrdersHistory();
				break;
			case MENU_SHIFTS_HIST:
			case MENU_BUY_SHIFT:
				result = Core.getInstance().getUseShifts();
				break;
		}

		return result;
	}

	private void getFreeOrders()
	{
		// Passes -1 in place of a parking id; the reply goes to parkingOrdersHandler, like the -2
		// request in getPriorOrders.
		Network.getInstance().sendParkingOrdersReq(-1);
		Network.getInstance().setParkingOrdersHandler(parkingOrdersHandler);
	}

	private void getPriorOrders()
	{
		Network.getInstance().sendParkingOrdersReq(-2);
		Network.getInstance().setParkingOrdersHandler(parkingOrdersHandler);
	}

	@Override
	protected void onStart()
	{
		// Без главного контекста приложение не инициализировано, поэтому процесс завершается.
		if (Core.getMainContext() == null)
		{
			System.exit(0);
		}
		super.onStart();
		// Opens an analytics session that onStop ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or a missing Intent is ignored.
		if (data != null && resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case MENU_START_BORDER:
					String item = data.getStringExtra("cm_border");

					// Each border choice runs the same sequence: set the Border state, reset the
					// taximeter with its two flags, init, show the taximeter, then send the start
					// with the tariff read after init. City uses (false, false), out-of-town
					// (false, true), and hourly (true, false).
					if (item.equals("Город/загород") || item.equals("Город"))
					{
						Orders.setCurrentOrderState(OrderState.Border);

						TaximeterData.resetAsBorder(false, false);
						TaximeterData.init();

						Core.showTaximeter();

						Network.getInstance().sendStartBorderOrder(TaximeterData.getBorderOrderTariff());
					}
					else if (item.equals("Загород"))
					{
						Orders.setCurrentOrderState(OrderState.Border);

						TaximeterData.resetAsBorder(false, true);
						TaximeterData.init();

						Core.showTaximeter();

						Network.getInstance().sendStartBorderOrder(TaximeterData.getBorderOrderTariff());
					}
					else if (item.equals("Почасовой"))
					{
						Orders.setCurrentOrderState(OrderState.Border);

						TaximeterData.resetAsBorder(true, false);
						TaximeterData.init();

						Core.showTaximeter();

						Network.getInstance().sendStartBorderOrder(TaximeterData.getBorderOrderTariff());
					}
					break;
				// Orders and cars are handled in the first chain, and register and leave in a
				// separate one; the picked label can match only one of them.
				case Param.CM_REQUEST_PARKS: // PARKS MENU
					item = data.getStringExtra("cm_parks");
					if (item.equals(getString(R.string.btn_orders)))
					{
						Network.getInstance().sendParkingOrdersReq(mChooseParkId);
						Network.getInstance().setParkingOrdersHandler(parkingOrdersHandler);
					}
					else if (item.equals(getString(R.string.btn_cars)))
					{
						Network.getInstance().sendParkInfoReq(mChooseParkId);
						// A fresh reply handler opens the crews list once the parking info
						// arrives.
						Network.getInstance().setParkingCrewsHandler(new Handler()
						{
							@Override
							public void handleMessage(Message pMsg)
							{
								Intent i = new Intent(ParkListAct.this, CrewsListAct.class);
								i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(i);
							}
						});
					}
					if (item.equals(getString(R.string.btn_reg)))
					{
						// Registers at the remembered parking; leaving sends -1 in place of a
						// parking id.
						Network.getInstance().sendParkingRegister(mChooseParkId);
					}
					else if (item.equals(getString(R.string.btn_leavefrompark)))
						Network.getInstance().sendParkingRegister(-1);
					break;
			}
		}
	}
}
