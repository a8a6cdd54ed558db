/*
 * Dialog-styled screen that lists an order's addresses from the "extraorderinfo" extra, one
 * clickable row each. onCreate builds the rows with getLinearLayout and marks the first as start,
 * the middle ones as stops and the last as finish. Tapping a row returns its index to the caller
 * under the same key, with RESULT_OK. Leaving the screen closes it.
 */
package ru.zenrenix.tmnavigator.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.utils.Logger;

public class OrderInfoActivity extends Activity {
	private ArrayList<String> mOrderAddressList;
	
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		
		setContentView(R.layout.order_info_activity);
		
		mOrderAddressList = new ArrayList<String>();
		mOrderAddressList = getIntent().getStringArrayListExtra("extraorderinfo");
		
		// With no addresses there is nothing to show, so the activity closes without setting a
		// result.
		if(mOrderAddressList.size()==0){
			finish();
			return;
		}
		
		LinearLayout mainLinearLayout = ((LinearLayout)findViewById(R.id.order_info));

		// Example: with three addresses the rows return 0 (start), 1 (stop) and 2 (finish). With
		// one address the loop is skipped and two rows, start and finish, both return 0.
		mainLinearLayout.addView(getLinearLayout(mOrderAddressList.get(0),StatusPoint.start,0));
		for(int i=1;i<mOrderAddressList.size()-1; i++){
			mainLinearLayout.addView(getLinearLayout(mOrderAddressList.get(i),StatusPoint.stop,i));
		}
		mainLinearLayout.addView(getLinearLayout(mOrderAddressList.get(mOrderAddressList.size()-1),StatusPoint.finish,mOrderAddressList.size()-1));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause closes the dialog as soon as another screen covers it.
		finish();
		
	}
	
	/**
	 * pPosition is the address index that was given to the tapped row.
	 */
	private void returnResult(int pPosition){
		Intent intent = new Intent(); 
		intent.putExtra("extraorderinfo", pPosition);
		setResult(RESULT_OK, intent); 
		finish();
	}
	
	/**
	 * Builds one horizontal row holding a bold text view whose left icon depends on statusPoint.
	 * codeReturn is final so the click listener can capture it. Any failure is logged and the row
	 * is returned as far as it was built, possibly empty.
	 */
	private LinearLayout getLinearLayout(String text, StatusPoint statusPoint, final int codeReturn) {
		
		LinearLayout result = new LinearLayout(this);
		
		try {
			
			TableLayout.LayoutParams lpView = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.FILL_PARENT);
			
			result.setPadding(5, 5, 5, 5);
			result.setLayoutParams(lpView);
			result.setOrientation(LinearLayout.HORIZONTAL);
			
			result.setClickable(true);
			result.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					returnResult(codeReturn);
				}
			});

			TextView textView = new TextView(this);
			textView.setTextColor(getResources().getColor(R.color.white));
			textView.setTextAppearance(this,	android.R.style.TextAppearance_Medium);
			textView.setTypeface(null, Typeface.BOLD);
			
			textView.setLayoutParams(lpView);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setText("  " + text);
			
			Drawable img = null;
			
			switch (statusPoint) {
			case start:
				img = getResources().getDrawable(R.drawable.arrow_s);
				// setCompoundDrawables draws with the drawable's existing bounds, unlike the
				// WithIntrinsicBounds variant, so the bounds must be set first.
				img.setBounds(0, 0, 30, 50);
				textView.setCompoundDrawables(img,null,null,null);
				break;
			case stop:
				img = getResources().getDrawable(R.drawable.arrow_p);
				img.setBounds(0, 0, 30, 50);
				textView.setCompoundDrawables(img,null,null,null);
				break;
			case finish:
				img = getResources().getDrawable(R.drawable.arrow_f);
				img.setBounds(0, 0, 30, 50);
				textView.setCompoundDrawables(img,null,null,null);
				break;
			}
			
			result.addView(textView);
			
		} catch (Exception e) {
			Logger.error("getTextView" + e.toString());
		}

		return result;
	}
	
}
