package ru.zenrenix.taxi064;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.tmnavigator.ui.MapActivity;

public class OrderViewAct extends Activity
{
	/**
	 * Values of the "view" intent extra choosing which layout update() builds.
	 */
	public static final int VIEW_TYPE_GET_ORDER = 1;
	public static final int VIEW_TYPE_CURRENT_ORDER = 2;
	public static final int VIEW_TYPE_TAKE_PRE_ORDER = 3;
	public static final int VIEW_TYPE_MY_PRE_ORDER = 4;
	public static final int VIEW_TYPE_INSIDE_ORDER = 5;

	/**
	 * Snapshot of the current-order state taken when the current-order view was built.
	 */
	private Core.OrderState orderState;
	private int viewType = VIEW_TYPE_GET_ORDER;
	private OrderListItem thisOrder;

	private Activity context;
	private boolean isMinutesVisible = false;
	private View minutesPopupPanel;
	boolean vertical;

	private View.OnClickListener minutesOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (viewType)
			{

				case VIEW_TYPE_GET_ORDER:
					// Button text is the minutes value and must parse as a byte. Only buttons with
					// non-empty text get this listener.
					getOrder(Byte.decode((String) ((Button) v).getText()));
					break;
				case VIEW_TYPE_CURRENT_ORDER:
					confirmOrder(Byte.decode((String) ((Button) v).getText()));
					break;
			}
		}
	};

	/**
	 * Selects which countdown the shared per-second timer computes and displays.
	 */
	private final int TYPE_TIMER_CONFIRM = 0;
	private final int TYPE_TIMER_ACCEPT = 1;
	private final int TYPE_TIMER_AT_PLACE = 2;

	private int typeTimer;

	private EverySecTimer timer = new EverySecTimer()
	{

		@Override
		public void onTick()
		{
			int t = 0;
			switch (typeTimer)
			{
				case TYPE_TIMER_CONFIRM:
					t = calcConfirmTimer();
					break;
				case TYPE_TIMER_ACCEPT:
					t = calcAcceptTimer();
					break;
				case TYPE_TIMER_AT_PLACE:
					t = calcAtPlaceTimer();
					break;
			}

			switch (typeTimer)
			{
				case TYPE_TIMER_CONFIRM:
					updateTimeoutText(t);
					// When the confirm countdown reaches zero, the unanswered order is dropped:
					// the current order and state are cleared and the screen closes.
					if (t <= 0)
					{
						stop();
						Orders.setCurrentOrder(null);
						Orders.setCurrentOrderState(Core.OrderState.None);
						OrderViewAct.this.finish();
					}
					break;
				case TYPE_TIMER_ACCEPT:
					((TextView) findViewById(R.id.timerText)).setText(createTimerText(t));
					// Accept and at-place countdowns keep running past zero, so the text turns red
					// to show overtime.
					if (t < 0)
					{
						((TextView) findViewById(R.id.timerText)).setTextColor(Color.RED);
					}
					break;
				case TYPE_TIMER_AT_PLACE:
					((TextView) findViewById(R.id.timerText)).setText(createTimerText(t));
					if (t < 0)
					{
						((TextView) findViewById(R.id.timerText)).setTextColor(Color.RED);
					}
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle)
	{
		setTheme(Preferences.getTheme());
		super.onCreate(icicle);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (Preferences.getNoScreenTimeout())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		context = this;

		Core.setOrderViewActivity(this);

		// Only rotation 0 counts as vertical; every other rotation uses the horizontal text
		// layout.
		vertical = this.getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0;

		// On recreation, a loading dialog that is still showing is moved onto this new activity
		// instance.
		if (icicle != null)
		{
			if (LoadingDialog.getInstance(0).isShowing())
			{
				LoadingDialog.getInstance(0).replaceContext(context);
			}
		}
		Network.getInstance().setMarketOrderHandler(orderMarketHandler);
	}

	/**
	 * Rebuilds the whole screen from the current intent's "view" and "index" extras; it runs on
	 * every resume and new intent. A missing "view" extra falls through to the default branch and
	 * closes the screen.
	 */
	private void update()
	{
		// Reset so a missing "view" extra cannot reuse the previous type.
		viewType = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			viewType = extras.getInt("view", 0);
			// Current and inside views show the current order; the other views take an entry from
			// the orders list. An out-of-range index leaves thisOrder unchanged.
			if (viewType == VIEW_TYPE_CURRENT_ORDER || viewType == VIEW_TYPE_INSIDE_ORDER)
			{
				thisOrder = Orders.getCurrentOrder();
			}
			else
			{
				int indexOfList = extras.getInt("index", 0);
				if (indexOfList >= 0 && indexOfList < Core.getOrdersList().size())
					thisOrder = Core.getOrdersList().get(indexOfList);
			}
			if (thisOrder == null)
			{
				finish();
			}
			else
				switch (viewType)
				{
				// Выбор одного заказа для
				// вставки/замещения.
					case VIEW_TYPE_GET_ORDER:
					{
						setContentView(R.layout.order_get);
						addOtherControl();

						minutesPopupPanel = findViewById(R.id.popupPanel);
						minutesPopupPanel.setVisibility(View.GONE);
						isMinutesVisible = false;

						View queueButton = findViewById(R.id.btnQueue);


						queueButton.setEnabled(false);
						// Queueing another order is offered only when the queue has room and the
						// driver is already past the NewOrder and Confirmed states.
						if (Orders.instance.queueOrdersCount > 0)


							if (Orders.getCurrentOrderState() != Core.OrderState.None && Orders.getCurrentOrderState() != Core.OrderState.Confirmed
								&& Orders.getCurrentOrderState() != Core.OrderState.NewOrder)
							{
								queueButton.setEnabled(true);

								queueButton.setOnClickListener(new View.OnClickListener()
								{

									public void onClick(View v)
									{
										Network.getInstance().setQueueOrdersHandler(ordersQueueHandler);
										Network.getInstance().sendSetOrderInQueue(thisOrder);
										findViewById(R.id.btnQueue).setEnabled(false);
									}
								});

							}
						TextView orderText = (TextView) findViewById(R.id.orderText);
						orderText.setText(Orders.getText(thisOrder, this, vertical, Core.OrderState.NewOrder, false));

						if (!thisOrder.isPrior)
						{
							findViewById(R.id.byTimeButton).setEnabled(false);
							View minutesButton = findViewById(R.id.minutesButton);
							minutesButton.setEnabled(false);
							// Taking an order is possible only when the driver has no current
							// order.
							if (Orders.getCurrentOrderState() == Core.OrderState.None && Orders.getCurrentOrder() == null)
							{
								minutesButton.setEnabled(true);
								minutesButton.setOnClickListener(new View.OnClickListener()
								{
									public void onClick(View v)
									{
										showOrHideMinutes();
									}
								});
							}
						}
						else
						{
							findViewById(R.id.minutesButton).setEnabled(false);
							View byTimeButton = findViewById(R.id.byTimeButton);
							byTimeButton.setEnabled(false);
							if (Orders.getCurrentOrderState() == Core.OrderState.None && Orders.getCurrentOrder() == null)
							{
								byTimeButton.setEnabled(true);
								byTimeButton.setOnClickListener(new View.OnClickListener()
								{
									public void onClick(View v)
									{
										// Prior orders are taken "by time" with minutes -1 rather
										// than a minute count.
										getOrder((byte) -1);
									}
								});
							}
						}

						break;
					}
					// Просмотр текущего заказа
					case VIEW_TYPE_CURRENT_ORDER:
					{
						orderState = Orders.getCurrentOrderState();
						switch (orderState)
						{
							case NewOrder:
							{
								// Новый заказ, ещё
								// не принятый
								setContentView(R.layout.order_in);
								addOtherControl();

								minutesPopupPanel = findViewById(R.id.popupPanel);
								minutesPopupPanel.setVisibility(View.GONE);
								isMinutesVisible = false;

								TextView orderText = (TextView) findViewById(R.id.orderText);
								orderText.setText(Orders.getText(thisOrder, this, vertical, orderState, true));

								if (!thisOrder.isPrior)
								{
									findViewById(R.id.byTimeButton).setEnabled(false);
									View minutesButton = findViewById(R.id.minutesButton);
									minutesButton.setEnabled(false);
									// Enabled while the order is still new or when no current
									// order exists.
									if (Orders.getCurrentOrder() != null && Orders.getCurrentOrderState() == Core.OrderState.NewOrder || Orders.getCurrentOrder() == null)
									{
										minutesButton.setEnabled(true);
									}

									minutesButton.setOnClickListener(new View.OnClickListener()
									{
										public void onClick(View v)
										{
											showOrHideMinutes();
										}
									});
								}
								else
								{
									findViewById(R.id.minutesButton).setEnabled(false);
									View byTimeButton = findViewById(R.id.byTimeButton);
									if (Orders.getCurrentOrderState() == Core.OrderState.None && Orders.getCurrentOrder() != null)
									{
										byTimeButton.setEnabled(false);
									}
									byTimeButton.setOnClickListener(new View.OnClickListener()
									{

										public void onClick(View v)
										{
											// Prior orders are confirmed "by time" with minutes
											// -1.
											confirmOrder((byte) -1);
										}
									});
								}
								// A timeout of 0 means no answer countdown, and the refuse button
								// keeps its plain label.
								if (Orders.getTimeoutNewOrder() != 0)
								{
									updateTimeoutText(calcConfirmTimer());
									typeTimer = TYPE_TIMER_CONFIRM;
									timer.start();
								}
								else
								{
									((Button)findViewById(R.id.refuseButton)).setText("Отказ");
								}

								prepareRefuseButton(true);
								break;
							}
							case Confirmed:
							{
								// Подтверждённый
								// (принятый) заказ
								setContentView(R.layout.order_proc);
								addOtherControl();

								findViewById(R.id.waitingSumText).setVisibility(View.INVISIBLE);
								findViewById(R.id.clientAbsentBtn).setVisibility(View.GONE);

								findViewById(R.id.insideButton).setVisibility(View.GONE);
								findViewById(R.id.routeButton).setVisibility(View.GONE);
								findViewById(R.id.atPlaceButton).setEnabled(false);
								findViewById(R.id.refuseButton).setEnabled(false);
								findViewById(R.id.makeCallButton).setEnabled(false);

								findViewById(R.id.alarmBtn).setOnClickListener(new View.OnClickListener()
								{
									public void onClick(View v)
									{
										Core.alarm();
									}
								});

								TextView orderText = (TextView) findViewById(R.id.orderText);
								orderText.setText(Orders.getText(thisOrder, this, vertical, orderState, true));

								TextView timerText = (TextView) findViewById(R.id.timerText);
								if (Orders.getLastConfirmOrderMinutes(thisOrder.id) != -1)
								{
									timerText.setText(createTimerText(Orders.getLastConfirmOrderMinutes(thisOrder.id) * 60));
								}
								else
									timerText.setVisibility(View.INVISIBLE);

								break;
							}
							case Accepted:
							{
								// "Новый заказ"
								// подтверждён, но
								// ещё не на месте
								setContentView(R.layout.order_proc);
								addOtherControl();

								((TextView) findViewById(R.id.waitingSumText)).setVisibility(View.INVISIBLE);
								findViewById(R.id.clientAbsentBtn).setVisibility(View.GONE);

								ImgButton in_car = (ImgButton) findViewById(R.id.insideButton);
								in_car.setVisibility(View.VISIBLE);
								in_car.setEnabled(false);

								createRouteButton();

								findViewById(R.id.alarmBtn).setOnClickListener(new View.OnClickListener()
								{
									public void onClick(View v)
									{
										Core.alarm();
									}
								});

								TextView orderText = (TextView) findViewById(R.id.orderText);
								orderText.setText(Orders.getText(thisOrder, this, vertical, orderState, true));

								final View atPlaceButton = findViewById(R.id.atPlaceButton);
								View.OnClickListener onClickListener = new View.OnClickListener()
								{

									public void onClick(View v)
									{
										Network.getInstance().sendAtPlace();
										if (Orders.getCurrentOrder() != null)
										{
											// The previous state is read before overwriting it, so
											// the current-order screen is reopened only on a real
											// transition to AtPlace.
											Core.OrderState prevState = Orders.getCurrentOrderState();
											Orders.setCurrentOrderState(Core.OrderState.AtPlace);
											Orders.setLastAtPlaceOrderTime(Orders.getCurrentOrder().id);
											if (TaximeterData.getState() == TaximeterData.TaximeterState.None)
												TaximeterData.reset();

											if (prevState != Core.OrderState.AtPlace)
												Core.showCurrentOrder();
										}

										refreshCurrentOrderView();
									}
								};
								atPlaceButton.setOnClickListener(onClickListener);
								// Zero minutes to arrive means the driver is already at the place
								if (Orders.getLastConfirmOrderMinutes(thisOrder.id) == 0)
								{
									onClickListener.onClick(atPlaceButton);
								}

								prepareMakeCallButton();
								prepareRefuseButton(Orders.getEnableRefuseAfterConfirm());

								TextView timerText = (TextView) findViewById(R.id.timerText);
								if ((Orders.getLastConfirmOrderMinutes(thisOrder.id) != -1) && Orders.getLastAcceptOrderTime(thisOrder.id) != 0 || thisOrder.isPrior)
								{
									timerText.setText(createTimerText(calcAcceptTimer()));
									typeTimer = TYPE_TIMER_ACCEPT;
									timer.start();
								}
								else
									timerText.setVisibility(View.INVISIBLE);

								break;
							}
							case AtPlace:
							{
								// "Новый заказ" на
								// метке
								setContentView(R.layout.order_proc);
								addOtherControl();

								findViewById(R.id.waitingSumText).setVisibility(View.INVISIBLE);
								findViewById(R.id.atPlaceButton).setVisibility(View.GONE);

								findViewById(R.id.alarmBtn).setOnClickListener(new View.OnClickListener()
								{
									public void onClick(View v)
									{
										Core.alarm();
									}
								});

								TextView orderText = (TextView) findViewById(R.id.orderText);
								orderText.setText(Orders.getText(thisOrder, this, vertical, orderState, true));

								createRouteButton();

								final View insideButton = findViewById(R.id.insideButton);
								insideButton.setEnabled(true);
								insideButton.setOnClickListener(new View.OnClickListener()
								{

									public void onClick(View view)
									{
										Network.getInstance().sendInside();
										Orders.setCurrentOrderState(Core.OrderState.Inside);

										// A taximeter already running, for example from at-place
										// waiting, has its waiting stopped before init; otherwise
										// it is reset first.
										if (TaximeterData.getState() == TaximeterData.TaximeterState.None)
										{
											TaximeterData.reset();
											TaximeterData.init();
										}
										else
										{
											TaximeterData.stopWaiting();
											TaximeterData.init();
										}

										Core.showTaximeter();
										finish();
									}
								});

								prepareMakeCallButton();
								prepareRefuseButton(Orders.getEnableRefuseAfterConfirm());

								final View btn = findViewById(R.id.clientAbsentBtn);
								if (Orders.getCurrentOrder().clientAbsent)
								{
									btn.setEnabled(false);
								}
								else
								{
									btn.setOnClickListener(new View.OnClickListener()
									{

										public void onClick(View v)
										{
											Handler h = new Handler()
											{
												@Override
												public void handleMessage(Message msg)
												{
													// After the reply, a visible client phone rebuilds
													// the screen so the call button becomes enabled.
													LoadingDialog.getInstance(0).close();
													if (Orders.isPhoneVisible(Orders.getCurrentOrderState(), true))
													{
														Core.showToast("Телефон клиента получен");
														update();
													}
													else
													{
														Core.showToast("Клиент не выходит, диспетчер уведомлён.");
													}
												}
											};
											Network.getInstance().sendClientAbsent(h);
											findViewById(R.id.clientAbsentBtn).setEnabled(false);
										}
									});

								}
								TextView timerText = (TextView) findViewById(R.id.timerText);
								if ((Orders.getLastConfirmOrderMinutes(thisOrder.id) != -1) && Orders.getLastAcceptOrderTime(thisOrder.id) != 0 || thisOrder.preTimeMsec != 0)
								{
									timerText.setText(createTimerText(calcAtPlaceTimer()));
									typeTimer = TYPE_TIMER_AT_PLACE;
									timer.start();
								}
								else
									timerText.setVisibility(View.INVISIBLE);

								break;
							}
						}
						break;
					}
					// Просмотр предзаказа для
					// принятия
					case VIEW_TYPE_TAKE_PRE_ORDER:
					{
						setContentView(R.layout.order_pre);
						addOtherControl();

						TextView tv = (TextView) findViewById(R.id.orderText);
						tv.setText(Orders.getText(thisOrder, this, vertical, Core.OrderState.NewOrder, false));

						View getButton = findViewById(R.id.getButton);
						getButton.setEnabled(true);
						getButton.setOnClickListener(new View.OnClickListener()
						{

							public void onClick(View v)
							{
								Network.getInstance().sendGetPreOrder(thisOrder.id);
								finish();
							}
						});
						break;
					}
					// Просмотр предзаказа для
					// отказа
					case VIEW_TYPE_MY_PRE_ORDER:
					{
						setContentView(R.layout.order_my_pre);
						addOtherControl();

						TextView tv = (TextView) findViewById(R.id.orderText);
						tv.setText(Orders.getText(thisOrder, this, vertical, Core.OrderState.NewOrder, false));
						View refuseButton = findViewById(R.id.refuseButton);
						((ImgButton) refuseButton).setAnimView((AnimLongClickView) findViewById(R.id.topmostView));

						if (Orders.instance.getCanRefusePreOrder())
						{
							refuseButton.setVisibility(View.VISIBLE);
						}
						else
							refuseButton.setVisibility(View.GONE);


						refuseButton.setOnLongClickListener(new View.OnLongClickListener()
						{
							public boolean onLongClick(View v)
							{
								findViewById(R.id.refuseButton).setEnabled(false);

								if (Network.getInstance().getConnectionServerState() == 1)
								{
									Core.showToastLong(OrderViewAct.this.getString(R.string.s_say_disp_notif), 0);
								}

								// The handler is registered before sending, so a fast reply is not lost. It is
								// cleared in onPause only when finishing.
								Network.getInstance().setPriorOrderCancelDrvHandler(new Handler()
								{
									@Override
									public void handleMessage(Message msg)
									{
										Core.showToastLong(OrderViewAct.this.getString(R.string.order_pre_cancel), 0);
										finish();
									}
								});
								Network.getInstance().sendPriorOrderCancelDrv(thisOrder.id);
								return true;
							}

						});
						break;
					}

					case VIEW_TYPE_INSIDE_ORDER:
					{
						setContentView(R.layout.order_release);
						addOtherControl();

						TextView tv = (TextView) findViewById(R.id.orderText);
						tv.setText(Orders.getText(thisOrder, this, vertical, Core.OrderState.NewOrder, false));

						findViewById(R.id.alarmBtn).setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								Core.alarm();

							}
						});

						createRouteButton();

						findViewById(R.id.btnTaxometr).setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								finish();

							}
						});

						View btnRelease = findViewById(R.id.btnRelease);
						if (Core.getUseDriverRelease())
						{
							btnRelease.setVisibility(View.VISIBLE);
							btnRelease.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									startActivity(new Intent(OrderViewAct.this, DriverReleaseTimeAct.class));
								}
							});
						}
						else
							btnRelease.setVisibility(View.GONE);
						break;
					}

					default:
						finish();
						break;
				}
		}

	}

	private void addOtherControl()
	{
		final TextView text_order_id = (TextView) findViewById(R.id.text_order_id);
		// Layouts without an order-id field skip this step.
		if ((text_order_id != null) && (thisOrder != null))
		{
			text_order_id.setText(getString(R.string.s_order));
			// The number is appended only for positive ids; otherwise just the label is shown.
			if (thisOrder.id > 0)
				text_order_id.setText(getString(R.string.s_order) + " " + thisOrder.id);
		}

		createOECButton();
	}

	private void createOECButton()
	{
		View oecButton = findViewById(R.id.btnMarketTariff);
		if (oecButton != null)
		{
			// Shown only for market-created orders that have a fixed sum or a market tariff.
			if (thisOrder.creatorTaxiMarketId > 0 && (thisOrder.marketFixedSum > 0 || thisOrder.marketTariffId > 0))
			{
				oecButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent i = new Intent(context, MarketTariffAct.class);
						i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						i.putExtra("orderid", thisOrder.id);
						startActivity(i);
					}
				});
				oecButton.setVisibility(View.VISIBLE);
			}
			else
			{
				oecButton.setVisibility(View.GONE);
			}
		}
	}

	private void createRouteButton()
	{
		if (Preferences.getUseExportShturmann() || Preferences.getUseTMNavigator() || Preferences.getUseCityGuide())
		{
			ImgButton route_btn = (ImgButton) findViewById(R.id.routeButton);
			route_btn.setVisibility(View.VISIBLE);
			route_btn.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					// Shturmann and CityGuide export take precedence over the built-in map.
					if (Preferences.getUseExportShturmann() || Preferences.getUseCityGuide())
					{
						Orders.startNavigator(false);
					}
					else if (Preferences.getUseTMNavigator())
					{
						startActivity(new Intent(OrderViewAct.this, MapActivity.class));
					}

				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The camera key is consumed to raise an alarm instead of its default action.
		if (keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			Core.alarm();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		update();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		timer.stop();

		// The timer is stopped on every pause, but handlers and the activity registration are
		// released only when finishing, so a configuration change keeps them.
		if (isFinishing())
		{
			Network.getInstance().setPriorOrderCancelDrvHandler(null);
			LoadingDialog.getInstance(0).close();
			Core.setOrderViewActivity(null);
		}

	}

	private void showOrHideMinutes()
	{
		if (!isMinutesVisible)
		{
			isMinutesVisible = true;

			Button atPlaceButton = (Button) findViewById(R.id.atPlaceButton);
			// The at-place button doubles as the "0 minutes" choice while the popup is open.
			atPlaceButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					switch (viewType)
					{

						case VIEW_TYPE_GET_ORDER:
							getOrder((byte) 0);
							break;
						case VIEW_TYPE_CURRENT_ORDER:
							confirmOrder((byte) 0);
							break;
					}
				}
			});

			// The popup holds up to eight buttons tagged min0..min7 in rows of four. With no
			// templates, the layout's own texts stay as they are.
			for (int i = 0; i < 8; i++)
			{
				Button b = (Button) minutesPopupPanel.findViewWithTag("min" + i);
				if (Orders.getMinutesTemplates().length > 0)
				{
					if (i < Orders.getMinutesTemplates().length)
					{
						b.setText("" + Orders.getMinutesTemplates()[i]);
					}
					else
					{
						b.setVisibility(View.INVISIBLE);
						if (i == 0)
						{
							((TableRow) findViewById(R.id.minutes1Row)).setVisibility(View.GONE);
						}
						else if (i == 4)
						{
							((TableRow) findViewById(R.id.minutes2Row)).setVisibility(View.GONE);
						}
					}
				}
				if (!b.getText().equals(""))
					b.setOnClickListener(minutesOnClickListener);
				else
					b.setOnClickListener(null);
			}

			try
			{
				minutesPopupPanel.startAnimation(Core.getInPopupBottomAnimation());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			minutesPopupPanel.setVisibility(View.VISIBLE);

		}
		else
		{
			try
			{
				minutesPopupPanel.startAnimation(Core.getOutPopupBottomAnimation());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			minutesPopupPanel.setVisibility(View.GONE);

			isMinutesVisible = false;
		}

	}

	private void getOrder(byte minutes)
	{
		LoadingDialog.getInstance(0).show(context);
		Network.getInstance().setOrderGetedHandler(new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				LoadingDialog.getInstance(0).close();
				// Only a what of 0 marks the order as taken; any other reply closes the screen.
				if (msg.what == 0)
				{
					Orders.setCurrentOrder(thisOrder);
					Orders.setCurrentOrderState(Core.OrderState.Confirmed);
					Core.closeOrdersListActivity();
					refreshCurrentOrderView();
				}
				else
					finish();

			}
		});
		Network.getInstance().sendGetOrder(thisOrder, minutes);
	}

	private void confirmOrder(byte minutes)
	{
		Network.getInstance().sendConfirmIncomingOrder(thisOrder, minutes);
		// The state becomes Confirmed locally without waiting for a server reply. The view is then
		// rebuilt for that state.
		Orders.setCurrentOrderState(Core.OrderState.Confirmed);
		refreshCurrentOrderView();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		update();
	}

	private void refreshCurrentOrderView()
	{
		// REORDER_TO_FRONT brings this same instance forward, so onNewIntent runs update() and
		// rebuilds the layout for the new state.
		Intent intent = new Intent(context, OrderViewAct.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("view", VIEW_TYPE_CURRENT_ORDER);
		context.startActivity(intent);
	}

	private void updateTimeoutText(int t)
	{
		// Non-positive values are shown as 0 so the label never goes negative.
		if (t > 0)
		{
			((Button) findViewById(R.id.refuseButton)).setText("(" + t + ") Отказ");
		}
		else
		{
			((Button) findViewById(R.id.refuseButton)).setText("(0) Отказ");
		}
	}

	private String clientPhone;

	private void prepareMakeCallButton()
	{
		View b = findViewById(R.id.makeCallButton);
		// The phone is captured once here; a later state change needs another call to this method
		// to update it.
		clientPhone = thisOrder.getClientPhone(Orders.getCurrentOrderState(), true);
		// An empty phone leaves the call button disabled.
		b.setEnabled(!clientPhone.equals(""));
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Core.makeCall(clientPhone, context);
			}
		});
	}

	private boolean wasMinus = false;

	private void prepareRefuseButton(boolean visible)
	{
		View b = findViewById(R.id.refuseButton);
		((ImgButton) b).setAnimView((AnimLongClickView) findViewById(R.id.topmostView));

		// A hidden refuse button still gets its long-click listener.
		if (!visible)
		{
			b.setVisibility(View.GONE);
		}
		// Core.sDriverCancelOrder is static. A refusal sent from any instance keeps the refuse
		// button disabled until the refuse handler clears the flag.
		if (Core.sDriverCancelOrder)
			b.setEnabled(false);
		else
			b.setEnabled(true);
		b.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				findViewById(R.id.refuseButton).setEnabled(false);

				// The flag is set before sending, so a screen rebuilt meanwhile shows refuse as
				// disabled.
				Core.sDriverCancelOrder = true;

				if (Network.getInstance().getConnectionServerState() == 1)
				{
					Core.showToastLong(OrderViewAct.this.getString(R.string.s_say_disp_notif), 0);
				}
				Network.getInstance().sendCancelOrder(thisOrder.id);
				Network.getInstance().setOrderRefuseHandler(new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						if (this != null)
						{
							finish();
						}
						Core.sDriverCancelOrder = false;
					}
				});

				return true;
			}

		});
	}

	/**
	 * Formats signed seconds as [h:]mm:ss. Hours appear only when non-zero and are not padded, and
	 * the sign is applied to the whole string: 125 gives "02:05", -3725 gives "-1:02:05".
	 */
	private String createTimerText(int seconds)
	{
		String min = "";
		String sec = "";
		String hour = "";

		int h = Math.abs(seconds) / 3600;
		if (h != 0)
			hour += h;

		int m = Math.abs(seconds) % 3600 / 60;
		min += m;
		if (min.length() == 1)
			min = "0" + min;

		int s = Math.abs(seconds) % 60;
		sec += s;
		if (sec.length() == 1)
			sec = "0" + sec;

		String r;
		if (hour.equals(""))
			r = min + ":" + sec;
		else
			r = hour + ":" + min + ":" + sec;

		if (seconds < 0)
			r = "-" + r;

		return r;
	}

	private int calcConfirmTimer()
	{
		// Remaining seconds to answer a new order; a timeout of 30 with 12 s elapsed gives 18.
		int t = (int) (System.currentTimeMillis() - Orders.getNewOrderTime()) / 1000;
		return Orders.getTimeoutNewOrder() - t;
	}

	private int calcAcceptTimer()
	{
		int t;
		if (!thisOrder.isPrior)
		{
			// Seconds elapsed since acceptance, corrected by the server time delta. That is
			// subtracted from the promised minutes, so 5 minutes with 90 s elapsed gives 300 - 90
			// = 210; a negative result means the driver is late.
			t = (int) (System.currentTimeMillis() - Orders.getLastAcceptOrderTime(thisOrder.id) - Core.getServerTimeDelta()) / 1000;
			t = Orders.getLastConfirmOrderMinutes(thisOrder.id) * 60 - t;
		}
		else
		{
			// Prior orders count down to the pre-order time instead, in whole seconds.
			t = (int) (thisOrder.preTimeMsec - System.currentTimeMillis()) / 1000;
		}
		return t;
	}

	private int calcAtPlaceTimer()
	{
		int t;
		if (!thisOrder.isPrior)
		{
			t = (int) (System.currentTimeMillis() - Orders.getLastAcceptOrderTime(thisOrder.id) - Core.getServerTimeDelta()) / 1000;
			t = Orders.getLastConfirmOrderMinutes(thisOrder.id) * 60 - t;
		}
		else
		{
			t = (int) (thisOrder.preTimeMsec - System.currentTimeMillis()) / 1000;
		}

		// The first negative tick starts taximeter waiting exactly once per activity instance,
		// guarded by wasMinus; later negative ticks only refresh the waiting sum.
		if (t < 0)
		{
			if (!wasMinus)
			{
				wasMinus = true;
				TaximeterData.startWaiting();
			}

			// The waiting sum is shown only when it is non-zero and the order has neither a
			// blocked amount nor a hand-entered sum.
			if (TaximeterData.getSum() != 0 && !TaximeterData.getOrderData().getBlockAmount() && !TaximeterData.getOrderData().getHandSum())
			{
				TextView tv = ((TextView) findViewById(R.id.waitingSumText));

				tv.setVisibility(View.VISIBLE);
				tv.setText("Ожидание " + TaximeterData.getSumStr() + " р.");
			}
		}
		return t;
	}

	private Handler ordersQueueHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Results 0, 1 and 2 map to toasts; any other value shows nothing.
			switch (Orders.instance.setOrderInQueueResult)
			{
				case 0:
					Core.showToast(getString(R.string.order_added));
					break;
				case 1:
					Core.showToast(getString(R.string.order_failed));
					break;
				case 2:
					Core.showToast(getString(R.string.order_failed2));
					break;
			}
		}
	};

	/**
	 * Registered in onCreate; any market reply closes this screen.
	 */
	private Handler orderMarketHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Core.showToast(getString(R.string.market_response));
			LoadingDialog.getInstance(0).close();
			finish();
		}
	};

	@Override
	protected void onStart()
	{
		// With no main context set, the whole process exits before the activity starts.
		if (Core.getMainContext() == null)
			System.exit(0);

		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
