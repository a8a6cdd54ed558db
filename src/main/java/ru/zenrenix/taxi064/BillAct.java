/*
 * Shows the closing bill for the current trip and lets the driver finish the order. update fills
 * the header and adds one row per TaximeterData bill line. The buttons print the meter's check
 * text over a static Bluetooth socket, open the device picker, start cashless payment, and end the
 * order. A tap on goodTermBtn ends the order as successful and a long press on badTermBtn ends it
 * as failed; both go through terminateOrder, which reports to Network, turns the meter off and
 * closes the screen.
 */
package ru.zenrenix.taxi064;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import ru.zenrenix.taxi064.misc.OrderBox;
import ru.zenrenix.taxi064.reader.CardReaderData;

public class BillAct extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());

		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		context = this;

		setContentView(R.layout.order_term);
		
		
		mBtnPrint=(Button)findViewById(R.id.print_current_order);	    
		mBtnPrint.setOnClickListener(
				  		new View.OnClickListener() {
				    		public void onClick(View v) {
				    			
				    			if(Preferences.usePrinter()){
					    			Core.showToast(R.string.bill_print);
					    			
					    			TaximeterData.preparePrintCheck();
					    			// A check that trims to empty is reported as missing bill info
					    			// and is not sent.
					    			if(TaximeterData.getPrintCheckData().trim()!=null&&TaximeterData.getPrintCheckData().trim().equals(""))
					    				Core.showToast(R.string.error_not_bill_info);
					    			else{    
							    		// With no socket, or after an encoding or write error,
							    		// control falls through to the generic printing-failed
							    		// toast; only a successful write returns early.
							    		if(sBTSocket!=null){
							    			try {
												out = sBTSocket.getOutputStream();
											} catch (IOException e1) {
												Core.showToast(R.string.error_cre_stream );
												e1.printStackTrace();
												return;
											}
							    			try {
												// The printer receives the check text encoded as
												// windows-1251.
												out.write(TaximeterData.getPrintCheckData().getBytes("windows-1251"));
												Core.showToast(R.string.success);
												return;
											} catch (UnsupportedEncodingException e) {
												Core.showToast(R.string.error_encoding);
												e.printStackTrace();
											} catch (IOException e) {
												Core.showToast(R.string.error_write_stream);
												e.printStackTrace();
											}
							    		}
							    		
							    		Core.showToast(R.string.error_printing_failed );
					    			}
				    			}
			    			}
					});
		
		mBtnSearch=(Button)findViewById(R.id.search_printer);
		mBtnSearch.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						
						if(Preferences.usePrinter()){

							BillAct.this.startActivity(new Intent(BillAct.this, DeviceListActivity.class));
						}
					}
				});
		
		mBtnCashLess =(Button)findViewById(R.id.cash_less);
		// Cashless payment is offered only when TwoCan or LifePay is enabled; if both are enabled,
		// one tap opens both.
		if(!Preferences.getUseTwoCan()&&!Preferences.getUseLifePay())
			mBtnCashLess.setVisibility(View.GONE);
		else
			mBtnCashLess.setVisibility(View.VISIBLE);
		mBtnCashLess.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if(Preferences.getUseTwoCan())
					CardReaderData.openCardReaderAct(context);
				
				if(Preferences.getUseLifePay())
					CardReaderData.openLifePay(context);
				
			}
		});
		
		
		View goodTermBtn = findViewById(R.id.goodTermBtn);
		goodTermBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				terminateOrder(true);
			}
		});

		// The fail action needs a long press. The button is given the topmost AnimLongClickView,
		// whose ring ends by calling the button's doLongClick.
		View badTermBtn = findViewById(R.id.badTermBtn);
		((ImgButton) badTermBtn).setAnimView((AnimLongClickView) findViewById(R.id.topmostView));
		badTermBtn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				terminateOrder(false);

				return true;
			}
		});

		// After the activity is recreated, a loading dialog (instance 2) that is still showing is
		// rebound to this new activity.
		if (savedInstanceState != null) {
			if(LoadingDialog.getInstance(2).isShowing())
				LoadingDialog.getInstance(2).replaceContext(context);
		}
		update();
	}

	/**
	 * Ends the trip in one of two ways. A border order has no order id; it sends the meter sum and
	 * border tariff through sendTerminateBorder. An ordinary order needs a non-None state and a
	 * current order, and it sends its id through sendTerminateOrder. If neither holds, nothing is
	 * sent and the screen stays open. The state is reset to None before sending, and the meter is
	 * switched off afterwards.
	 */
	private void terminateOrder(boolean success){
		if (Orders.getCurrentOrderState() == Core.OrderState.Border)
		{
			Orders.setCurrentOrderState(Core.OrderState.None);

			OrderBox ob = new OrderBox();
			ob.setOrderAmount(TaximeterData.getSum());
			ob.setOrderSuccess(success);
			ob.setOrderBillExtra(TaximeterData.billToBillExtra());
			ob.setBorderAspect(true);
			ob.setBorderTariff(TaximeterData.getBorderOrderTariff());

			ob.setOrderTripDistance(TaximeterData.getTripDistance());
			ob.setOrderTripTime(TaximeterData.getTripTimeSec());

			Network.getInstance().sendTerminateBorder(ob);

			TaximeterData.off();
			this.finish();
		}
		else if (Orders.getCurrentOrderState() != Core.OrderState.None && Orders.getCurrentOrder() != null)
		{
			Orders.setCurrentOrderState(Core.OrderState.None);

			int orderId = Orders.getCurrentOrder().id;
			// The meter sum is sent unless amountModify forbids changing it. For example, with
			// IfZero and a preset order amount of 350 the server gets -1, while an order with
			// amount 0 gets the meter sum.
			float amount = TaximeterData.getSum();
            // -1: сумма со счетчика не передается, если менять ее нельзя
            if (((Core.getInstance().amountModify == AmountModify.IfZero)
                    && (Orders.getCurrentOrder().amount != 0))
                    || (Core.getInstance().amountModify == AmountModify.Never)) 
            	amount = -1;

			OrderBox ob = new OrderBox();
			ob.setOrderId(orderId);
			ob.setOrderAmount(amount);
			ob.setOrderSuccess(success);
			ob.setOrderBillExtra(TaximeterData.billToBillExtra());
			ob.setBorderAspect(false);
			ob.setOrderTripDistance(TaximeterData.getTripDistance());
			ob.setOrderTripTime(TaximeterData.getTripTimeSec());

			Network.getInstance().sendTerminateOrder(ob);

			TaximeterData.off();
			this.finish();
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		update();
	}

	/**
	 * Rebuilds the screen from Orders and TaximeterData; onCreate, onResume and onNewIntent all
	 * call it. The detail rows are removed first, so repeated calls do not stack views.
	 */
	private void update() {
		TextView _date = (TextView) findViewById(R.id.dateText);
		_date.setText("");
		_date.setText(DateFormat.format("dd.MM.yy kk:mm", System.currentTimeMillis()));

		OrderListItem order = Orders.getCurrentOrder();

		TextView _billNumberText = (TextView) findViewById(R.id.billNumberText);
		TextView _addressText = (TextView) findViewById(R.id.addressText);
		TextView _clientText = (TextView) findViewById(R.id.clientText);
		// Without a current order the header shows a generic title, and the address and client
		// lines are hidden.
		if (order != null) {
			_billNumberText.setText("");
			_billNumberText.setText(getString(R.string.bill_sharp) + order.id);

			_addressText.setText("");
			_addressText
					.setText(getString(R.string.bill_adress)
							+ order.sourceAddress);

			_clientText.setText("");
			_clientText.setText(getString(R.string.bill_client) + order.client);
		} else {
			_billNumberText.setText("");
			_billNumberText.setText(getString(R.string.bill_simple));

			_addressText.setVisibility(TextView.GONE);
			_clientText.setVisibility(TextView.GONE);
		}

		TextView _crewText = (TextView) findViewById(R.id.crewText);
		_crewText.setText("");
		_crewText.setText(getString(R.string.bill_crew)
				+ Core.getInstance().getDrvCode());

		TextView _totalAmntText = (TextView) findViewById(R.id.totalAmntText);
		_totalAmntText.setText("");
		_totalAmntText.setText(TaximeterData.getSumStr());

		LinearLayout lay = (LinearLayout) findViewById(R.id.detailsLayout);
		lay.removeAllViews();
		LayoutInflater li = getLayoutInflater();
		for (int i = 0; i< TaximeterData.getBill().size(); i++) {
			TaximeterData.BillRow billRow = TaximeterData.getBill().get(i);
			View row;
			// Rows with an empty value use the short row layout, which has no value field.
			if ("".equals(billRow.value)) {
				row = li.inflate(R.layout.bill_row_short, null);
			} else {
				row = li.inflate(R.layout.bill_row, null);
				((TextView) row.findViewById(R.id.valueText)).setText(billRow.value);
			}
			((TextView) row.findViewById(R.id.textText)).setText(billRow.text);
			((TextView) row.findViewById(R.id.sumText)).setText(billRow.sum);
			lay.addView(row);

			// When a printer is enabled, each row is also appended to the check text.
			if (Preferences.usePrinter())
				addInCheck(billRow.text,billRow.value,billRow.sum);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		update();
		// The print and printer-search buttons are hidden on every resume when no printer is used.
		if (!Preferences.usePrinter()){
			mBtnPrint.setVisibility(View.GONE);
			mBtnSearch.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The camera key raises Core.alarm and is consumed, so the default handling does not run.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			Core.alarm();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Appends one check line. With an empty value it writes name and sum; otherwise it writes
	 * name, value, two spaces, then sum. For example, ("Trip", "5 km", "120") adds "Trip 5 km
	 * 120" plus a newline. A line with an empty name gets no newline.
	 */
	private void addInCheck(String name, String value, String sum){
		
		if("".equals(value))
			mDetailsCheck+=name+" "+sum+"";
		else
			mDetailsCheck+=name+" "+value+"  "+sum+"";
		
		if(!"".equals(name))
			mDetailsCheck+="\n";
	}
	
	private String mDetailsCheck = "";
	private Activity context;
	private Button mBtnPrint,mBtnSearch,mBtnCashLess;
	private OutputStream out=null;
	/**
	 * Shared printer socket, never assigned in this class; while it is null, printing ends in the
	 * failure toast.
	 */
	public static BluetoothSocket sBTSocket;

	@Override
	protected void onStart() {
		// If there is no main context, the process exits before any other work in onStart.
		if (Core.getMainContext() == null) System.exit(0);
		super.onStart();
		SoundManager.setIsPlay(true);
		FlurryAgent.onStartSession(this, "");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
