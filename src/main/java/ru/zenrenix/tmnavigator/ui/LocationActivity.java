/*
 * Shows the names passed in the "extrageonames" extra as a plain list and returns the tapped name
 * to the caller under the same key, with RESULT_OK.
 */
package ru.zenrenix.tmnavigator.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class LocationActivity extends ListActivity{
	
	private ArrayList<String> mGeoNamesList;
	
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        mGeoNamesList = new ArrayList<String>();
        // The caller supplies the list, and the adapter below shows it in the given order.
        mGeoNamesList = getIntent().getStringArrayListExtra("extrageonames");
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  
				android.R.layout.simple_list_item_1, 
				mGeoNamesList);  
		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
		Intent intent = new Intent(); 
		// The tapped position indexes straight into the list the adapter shows.
		intent.putExtra("extrageonames", mGeoNamesList.get(position));
		setResult(RESULT_OK, intent); 
		finish(); 
	}

}
