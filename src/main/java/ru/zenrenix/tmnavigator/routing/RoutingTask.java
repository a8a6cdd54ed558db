/*
 * Runs a route request off the main thread and puts the result on the map. doInBackground calls
 * RoutePath.showDirections with the first list passed in; on failure it sets mFailed and
 * broadcasts routefailed. onPostExecute then does nothing after a failure, shows a toast when
 * there is no map view, or adds the overlay, redraws the map and broadcasts routecomplete.
 */
package ru.zenrenix.tmnavigator.routing;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.osmdroid.views.MapView;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.tmnavigator.misc.RoutePoints;

public class RoutingTask extends AsyncTask<ArrayList<RoutePoints>, Void, MapView>{

    private RoutePath mRoutePath;
    private MapView mMapView;
    /**
     * Set only in the background thread and read in onPostExecute to suppress everything that
     * follows a failure.
     */
    private boolean mFailed;
    
    public RoutingTask(RoutePath routePath, MapView mapview){
            mRoutePath = routePath;
            mMapView = mapview;
    }
    
    protected MapView doInBackground(ArrayList<RoutePoints>... route) {	
            
            
            try{
                    
                    // Only the first list given to execute is used.
                    mRoutePath.showDirections(route[0]);
                    
            } catch (Exception e) {
                    e.printStackTrace();
                    // Failure is announced by broadcast; the map view is still returned below, but
                    // onPostExecute then attaches nothing and announces nothing more.
                    mFailed = true;
                    Core.getMainContext().sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.routefailed"));     
            }

            if (isCancelled()){
                    
                    Core.showToast("Запрос отменен");
                    
            }
            
            return mMapView;
    }
    
    protected void onPostExecute(MapView mapView) {
    	if (mFailed)
    		return;
    	// With no map view there is nothing to draw; any storing of the route already happened
    	// during parsing.
    	if (mapView == null) {
    		Core.showToast("Маршрут сохранен");
		} else if(isCancelled()){
            Core.showToast("Запрос отменен");
    	} else {
	    	// The overlay is attached here on the UI thread, and invalidate then redraws the map
	    	// with it.
	    	mapView.getOverlays().add(mRoutePath);
	    	
	    	// заставляем карту обновиться
	    	mapView.invalidate(); 
	     
	        Core.getMainContext().sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.routecomplete"));
    	}
    
    }
    
}
