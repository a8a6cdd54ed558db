/*
 * Dialog-styled chooser with two options: the full-route row returns 0 and the
 * route-to-start-point row returns 1, under the "extrarouteinfo" extra with RESULT_OK. Pausing the
 * screen finishes it without a result.
 */
package ru.zenrenix.tmnavigator.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import ru.zenrenix.taxi064.R;

public class RouteInfoActivity extends Activity {
	
		
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		
		setContentView(R.layout.route_info_activity);
		
		LinearLayout routeFull = ((LinearLayout)findViewById(R.id.route_full));
		routeFull.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				returnResult(0);
				
			}
		});
		
		LinearLayout routeToStartPoint = ((LinearLayout)findViewById(R.id.route_to_startpoint));
		routeToStartPoint.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				returnResult(1);
				
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		finish();
		
	}
	
	/**
	 * The result is set before finish so the caller's onActivityResult receives the choice.
	 */
	private void returnResult(int pPosition){
		Intent intent = new Intent(); 
		intent.putExtra("extrarouteinfo", pPosition);
		setResult(RESULT_OK, intent); 
		finish();
	}
}
