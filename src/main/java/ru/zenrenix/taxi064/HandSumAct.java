/*
 * Screen where the driver types the order sum by hand and then closes the current order as
 * completed or failed. The typed sum lives in TaximeterData: it is shown when the screen opens and
 * written back on pause and before closing. A tap on one button closes the order as successful; a
 * long press on the other, animated on the topmost view, closes it as failed. While it exists the
 * screen is registered with Core, and it unregisters on destroy.
 */
package ru.zenrenix.taxi064;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.taxi064.misc.OrderBox;
import ru.zenrenix.tmnavigator.ui.MapActivity;

//Экран ввода суммы заказа вручную
public class HandSumAct extends Activity
{
	
	Activity context;
	private EditText edit;
	private TextView mBtnMap;//Кнопка карты
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so that the layout is built with it.
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		context = this;

		Core.setHandSumActivity(this);

		setContentView(R.layout.hand_sum);

		mBtnMap = (TextView) findViewById(R.id.btn_map);
		if (Preferences.getUseExportShturmann() || Preferences.getUseTMNavigator()) {
			mBtnMap.setVisibility(View.VISIBLE);
			mBtnMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An external navigator takes priority: if either external-navigator
					// preference is on, Orders opens it, and MapActivity starts only otherwise.
					if (Preferences.getUseExportShturmann() || Preferences.getUseCityGuide()) {
						Orders.startNavigator(true);
					} else if (Preferences.getUseTMNavigator()) {
						Intent intent = new Intent(HandSumAct.this, MapActivity.class);
						startActivity(intent);
					}
				}
			});
		} else {
			mBtnMap.setVisibility(View.GONE);
		}

		View goodTermBtn = findViewById(R.id.goodTermBtn);
		goodTermBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				terminateOrder(true);
			}
		});

		View badTermBtn = findViewById(R.id.badTermBtn);
		((ImgButton) badTermBtn).setAnimView((AnimLongClickView) findViewById(R.id.topmostView));
		badTermBtn.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				terminateOrder(false);
				return true;
			}
		});

		edit = (EditText) findViewById(R.id.editText);
		showSum();
		
		//При пересоздании Activity переносим открытый диалог загрузки в новый контекст
		if(savedInstanceState != null)
		{
			// This is the dialog that waits for the server's reply to a termination; after
			// recreation it is rebuilt on the new activity.
			if(LoadingDialog.getInstance(LoadingDialog.ID_ORDER_TERM).isShowing())
				LoadingDialog.getInstance(LoadingDialog.ID_ORDER_TERM).replaceContext(context);
		}
	}

	@Override
	protected void onPause()
	{
		updateSum();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		Core.setHandSumActivity(null);
		super.onDestroy();
	}

	private void updateSum()
	{
		// Empty or non-numeric text leaves sum at 0, so the stored sum becomes 0.
		float sum = 0;
		try
		{
			sum = Float.parseFloat(edit.getText().toString());
		}
		catch(NumberFormatException e)
		{
		}
		TaximeterData.setCurHandSum(sum);
	}

	private void showSum()
	{
		// Zero shows an empty field; otherwise a trailing zero fraction is dropped, so 250.0
		// becomes "250" while 250.5 stays unchanged.
		if(TaximeterData.getCurHandSum() == 0)
			edit.setText("");
		else
		{
			String sumText = TaximeterData.getCurHandSum() + "";
			sumText = sumText.replaceAll("\\.0$", "");
			sumText = sumText.replaceAll(",0$", "");

			edit.setText(sumText);
		}
	}

	/**
	 * If the order state is None, or no current order exists, no branch runs and the screen stays
	 * open.
	 */
	private void terminateOrder(boolean success)
	{
		updateSum();

		// Below the order's minimum hand sum nothing is sent: with a minimum of 100 and an input
		// of 80, a toast is shown, the sum resets to 0 and the field is cleared.
		if(TaximeterData.getCurHandSum() < TaximeterData.getOrderData().getMinHandSum())
		{
			Core.showToast(getString(R.string.min_hand_sum_oper));
			TaximeterData.setCurHandSum(0);
			showSum();
		}
		else if(Orders.getCurrentOrderState() == Core.OrderState.Border)
		{
			// A border trip is sent without an order id, with its tariff and the border flag set.
			Orders.setCurrentOrderState(Core.OrderState.None);
			OrderBox ob = new OrderBox();
			ob.setOrderAmount(TaximeterData.getCurHandSum());
			ob.setOrderSuccess(success);
			ob.setBorderAspect(true);
			ob.setBorderTariff(TaximeterData.getBorderOrderTariff());
			ob.setOrderBillExtra("");
			Network.getInstance().sendTerminateBorder(ob);
			TaximeterData.off();
			finish();
		}
		else if((Orders.getCurrentOrderState() != Core.OrderState.None) && (Orders.getCurrentOrder() != null) && (Orders.getCurrentOrderState() != Core.OrderState.Border))
		{
			Orders.setCurrentOrderState(Core.OrderState.None);
			int orderId = Orders.getCurrentOrder().id;
			float amount = TaximeterData.getCurHandSum();
			// amount becomes -1 instead of the typed sum when amountModify is Never, or when it is
			// IfZero and the order already has a non-zero amount.
			if((Core.getInstance().amountModify == AmountModify.IfZero && Orders.getCurrentOrder().amount != 0) || Core.getInstance().amountModify == AmountModify.Never)
				amount = -1;
			OrderBox ob = new OrderBox();
			ob.setOrderId(orderId);
			ob.setOrderAmount(amount);
			ob.setOrderSuccess(success);
			ob.setBorderAspect(false);
			ob.setOrderBillExtra("");
			Network.getInstance().sendTerminateOrder(ob);
			TaximeterData.off();
			finish();
		}
	}

	@Override
	protected void onStart()
	{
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
