/*
 * Shows an osmdroid map with a choice of three tile layers, on-screen button panels, the device
 * location and, for the current order, markers and a drawn route. onCreate builds the map, tile
 * providers, panels and location overlay, and loads the order's saved route points from NavDB only
 * when the saved order id equals the current one. onResume applies preferences through update()
 * and registers the route broadcast receiver; onPause saves the zoom and unregisters it.
 * showRouteTo either redraws a route kept in RouteStorage, when its stored version matches the
 * points version, or starts a RoutingTask. The task's broadcast then reaches routeComplete, which
 * records the version, with full_route_state and mRouteStartAsked carrying the request's kind and
 * start across.
 */
package ru.zenrenix.tmnavigator.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.Network;
import ru.zenrenix.taxi064.Orders;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.tmnavigator.MyTileSource;
import ru.zenrenix.tmnavigator.misc.MapURL;
import ru.zenrenix.tmnavigator.misc.NavConsts;
import ru.zenrenix.tmnavigator.misc.NavDB;
import ru.zenrenix.tmnavigator.misc.RoutePoints;
import ru.zenrenix.tmnavigator.overlays.ResourceProxyImpl;
import ru.zenrenix.tmnavigator.overlays.YandexTilesOverlay;
import ru.zenrenix.tmnavigator.providers.LocationProvider;
import ru.zenrenix.tmnavigator.routing.RoutePath;
import ru.zenrenix.tmnavigator.routing.RoutingTask;
import ru.zenrenix.tmnavigator.utils.RouteStorage;

/**
 * Relies on Android calling onCreate before onResume: mIntentFilter, mLocationOverlay and the tile
 * overlays that update() switches between are all created in onCreate.
 */
public class MapActivity extends Activity {

    /**
     * Static, so it is shared by every instance, and update() overwrites it from the "cacheRoute"
     * preference on each resume. While false, a route from the current location is always
     * requested anew and routeComplete records neither its version nor its start.
     */
    public static boolean sCacheRoute = true;
    // where the cached route from the current location starts, and where the pending one does
    private static GeoPoint sRouteStart;
    /**
     * Location at the moment the last route-from-location request was sent; routeComplete copies
     * it into sRouteStart only after a successful build, so a failed request leaves the cached
     * start as it was.
     */
    private GeoPoint mRouteStartAsked;
    /**
     * Pixel threshold used in ACTION_MOVE, where both the x and the y offset must exceed it: a
     * drag of 40 px right and 3 px down neither cancels the long-press timer nor shows the target
     * button.
     */
    private static final int SENSITIVITY_AREA = 5;

    /**
     * Preference value naming the active tile layer; it stays "" until update() first runs and is
     * compared by setCurrentMap and by the zoom-in button's Yandex limit.
     */
    private String mCurrentMap = "";
    private MapController mMapController;
    /**
     * Three overlay/provider pairs, all built once in createTilesProviders; setCurrentMap only
     * swaps which overlay the map's overlay manager draws, so switching maps creates no new
     * providers.
     */
    private TilesOverlay tilesOverlayMapnik;
    private MapTileProviderBasic tileProviderMapnik;
    private TilesOverlay tilesOverlayGoogle;
    private MapTileProviderBasic tileProviderGoogle;
    private YandexTilesOverlay tilesOverlayYandex;
    private MapTileProviderBasic tileProviderYandex;
    /**
     * Refers only to the marker overlay made last: every createSimpleBalun call adds a new
     * one-item overlay to the map, so earlier markers remain in the overlay list and stay drawn.
     */
    private ItemizedOverlay<OverlayItem> mItemizedIconOverlay;
    private MapView mMap;
    /**
     * Route overlay currently in use; clearRoutePath clears it before showRouteTo replaces it with
     * a new RoutePath.
     */
    private RoutePath mRoutePath;
    private ScaleBarOverlay mScaleBarOverlay;
    private MyLocationOverlay mLocationOverlay;
    /**
     * Visible exactly while the map is not following the location, because enableTargetButton and
     * disableTargetButton change visibility and follow mode together.
     */
    private ImageView mIvTarget;
    /**
     * Created only when createBottomRightPanel gets pBtnHide false; showRouteTo and the route
     * receiver hide it while a request is pending and show it again afterwards.
     */
    private ImageView mBtnRoute;
    /**
     * Filled at the end of onCreate with the two route broadcast actions and used in onResume to
     * register mRouteReceiver.
     */
    private IntentFilter mIntentFilter;
    private RoutingTask mRoutingTask;
    /**
     * Index 0 is the pickup point, the last index the destination and the entries between are
     * stops; getLastCoords fills it, and a latitude or longitude of 0 is treated as unknown.
     */
    private ArrayList<RoutePoints> mRoutePoints;
    /**
     * Created in onCreate only when an order is current at that time; it keeps, per order id, the
     * points version, the two route versions and the stored routes.
     */
    private RouteStorage mRouteStorage;
    // location provider
    private LocationProvider mLocationProvider;
    // db navigation
    private NavDB mNavDB;
    // te resource proxy provides access to the system resources from the Android project.
    private ResourceProxy mResourceProxy;
    // float value to remember the x, y of the screen
    private float mTouchX, mTouchY;

    /**
     * Read from the "gotoEndPoint" preference: when true, a finished full route moves the map to
     * the first route point, and a finished route from the current location turns location
     * following back on.
     */
    private boolean gotoEndPoint;

    /**
     * True exactly while onLongClickTimer is posted, so cancelling happens at most once per press.
     */
    private boolean timerExists = false;

    /**
     * Set by showRouteTo and read by routeComplete to decide whether the full-route version or the
     * route-from-location version is recorded.
     */
    private boolean full_route_state = false;

    // Handler for the long click timer
    private final Handler onLongClickHandler = new Handler();

    // Timer for long click on the map
    private final Runnable onLongClickTimer = new Runnable() {
        public void run() {
            // Calls the private no-argument openContextMenu below, which starts LocationActivity;
            // Activity's own openContextMenu takes a View.
            openContextMenu();
        }
    };

    /**
     * called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setting local variables
        mNavDB = new NavDB(this);
        mResourceProxy = new ResourceProxyImpl(getApplicationContext());

        // create a map view - initialize the map
        RelativeLayout rl = new RelativeLayout(this);
        // The tile size given here must match the size NavConsts.TILE_SIZE passes to each tile
        // source in createTilesProviders.
        mMap = new MapView(this, NavConsts.TILE_SIZE);/* alert - tilesize */
        mMap.setMultiTouchControls(true);
        rl.addView(mMap, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        // The panels are added to this same RelativeLayout after the map, so they are drawn on top
        // of it.
        setContentView(rl);

        // the tile providers come before the first zoom, which osmdroid's own provider follows
        createTilesProviders();

        mMapController = mMap.getController();
        // Restores the zoom that onPause stored.
        mMapController.setZoom(mNavDB.loadZoom());
        // The three stored integers are taken as world pixel X, world pixel Y and the zoom they
        // belong to, and turned into latitude/longitude; this is the same triple the menu button
        // sends to PreferencesActivity.
        mMapController.setCenter(getGeoPointFromScreenCenter(mNavDB.loadDefaultLat(),
                                                             mNavDB.loadDefaultLon(),
                                                             mNavDB.loadDefZoom()));

        // Supplies the list of place names for the search screen and maps a chosen name back to a
        // point in onActivityResult.
        mLocationProvider = new LocationProvider(this);

        // Must run before the touch listener is attached, because ACTION_MOVE calls
        // enableTargetButton, which uses mIvTarget created here.
        createRightPanel(rl);
        createBottomLeftPanel(rl);

        // my location OverLay
        mLocationOverlay = new MyLocationOverlay(this, mMap, mResourceProxy);
        // Enabled here for the first start; onResume enables it again only if onPause had disabled
        // it.
        mLocationOverlay.enableMyLocation();
        mMap.getOverlays().add(mLocationOverlay);

        mMap.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mTouchX = event.getX();
                        mTouchY = event.getY();
                        // a long press opens the list of places (LocationActivity)
                        timerExists = true;
                        // The system long-press timeout decides the delay; if neither a large
                        // enough move nor ACTION_UP arrives first, the runnable opens the place
                        // search.
                        onLongClickHandler.postDelayed(onLongClickTimer, ViewConfiguration.getLongPressTimeout());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Both axes must pass the threshold, e.g. from (100,100) to (110,108) the
                        // press is still taken as a long press in the making.
                        if (Math.abs(mTouchX - event.getX()) > SENSITIVITY_AREA
                                && Math.abs(mTouchY - event.getY()) > SENSITIVITY_AREA)
                        {
                            // Dragging the map ends location following and shows the target
                            // button, so the user can return to the current position.
                            enableTargetButton();
                            if (timerExists)
                            {
                                // The timer was cancelled
                                timerExists = false;
                                // Timer with this ID has been cancelled
                                onLongClickHandler.removeCallbacks(onLongClickTimer);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger before the timeout removes the pending runnable, so a
                        // short tap never opens the search.
                        if (timerExists)
                        {
                            // The timer was cancelled
                            timerExists = false;
                            // Timer with this ID has been cancelled
                            onLongClickHandler.removeCallbacks(onLongClickTimer);
                        }
                        break;
                }
                // the map view itself still pans and zooms on the same events
                return false;
            }
        });

        // 0 means no current order and forces the panel without route and order buttons below.
        int currentOrderId = 0;

        // load saved settings if route data of the current order are defined
        NavDB db = new NavDB(Core.getMainContext());
        // Id of the order whose route points were saved to preferences, read to check that they
        // belong to the current order.
        int savedOrderId = db.loadCurrentOrderId();

        if (Orders.getCurrentOrder() != null)
        {
            currentOrderId = Orders.getCurrentOrder().id;

            // in order to delete old routes
            mRouteStorage = new RouteStorage(this);
            // Called with the current order id, so RouteStorage can drop routes of other orders
            // before any route is reused.
            mRouteStorage.deleteOldRoutes(currentOrderId);
        }

        // For example, current order 57 with saved order 57 shows the route and order-info buttons
        // and loads the saved points; current order 57 with saved order 12 shows only the menu
        // button.
        if (currentOrderId == 0 || currentOrderId != savedOrderId)
        {
            createBottomRightPanel(rl, true);
        }
        else
        {
            createBottomRightPanel(rl, false);
            // Fills mRoutePoints and draws the markers, which showRouteTo later needs.
            getLastCoords();
        }

        // create intent
        mIntentFilter = new IntentFilter();
        // The receiver is registered only between onResume and onPause, so route results broadcast
        // while the activity is paused are not received here.
        mIntentFilter.addAction("ru.zenrenix.taxi064.broadcast.routecomplete");
        mIntentFilter.addAction("ru.zenrenix.taxi064.broadcast.routefailed");

    }

    /**
     * Results with null data are ignored and resultCode is not checked; each request code expects
     * its own extra key.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (data != null) {
            switch (requestCode) {
                case NavConsts.REQUEST_CODE_GEONAMES:
                    String geoNames = data.getStringExtra("extrageonames");
                    // LocationActivity returns the chosen name under the same key openContextMenu
                    // used to send the list, and LocationProvider turns it back into a point.
                    mMapController.setCenter(new GeoPoint(mLocationProvider.getGeoPoint(geoNames)));
                    break;
                case NavConsts.REQUEST_CODE_ORDER: // order point details
                    // 9999 is the value when the extra is missing; the size check below then skips
                    // it for any list shorter than that.
                    int orderInfo = data.getIntExtra("extraorderinfo", 9999);
                    // The index points into mRoutePoints because openOrderInfo lists pickup, stops
                    // and destination in the same order the points are stored.
                    if (mRoutePoints != null && orderInfo < mRoutePoints.size()) {
                        enableTargetButton();
                        // A zero coordinate marks an unknown point, so the map is not moved there.
                        if (mRoutePoints.get(orderInfo).lat != 0 && mRoutePoints.get(orderInfo).lon != 0) {
                             mMapController.animateTo(new GeoPoint(mRoutePoints
                                     .get(orderInfo).lat, mRoutePoints
                                     .get(orderInfo).lon));
                        }
                    }
                    break;
                case NavConsts.REQUEST_CODE_ROUTE: // route details
                    // 0 asks for the full order route, 1 for the route from the current location;
                    // other values do nothing.
                    int selectItem = data.getIntExtra("extrarouteinfo", 9999);

                    // show full route
                    if (selectItem == 0)
                    {
                        if (Orders.getCurrentOrder() != null)
                        {
                            showRouteTo(true);
                        }
                        else
                        {
                            Core.showToast(getString(R.string.no_route_data));
                        }
                    }
                    // show route from current location
                    else if (selectItem == 1)
                    {
                        if (Orders.getCurrentOrder() != null)
                        {
                            showRouteTo(false);
                        }
                        else
                        {
                            Core.showToast(getString(R.string.no_route_data));

                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs first so the map type, scale bar, compass and route preferences changed in
        // PreferencesActivity apply before the map is shown again.
        update();

        if (mRouteReceiver != null) {
            // Paired with the unregisterReceiver in onPause, so the receiver is registered once
            // per resume.
            registerReceiver(mRouteReceiver, mIntentFilter);
        }

        if (mLocationOverlay != null) {
            if (!mLocationOverlay.isMyLocationEnabled()) {
                mLocationOverlay.enableMyLocation();
            }
        }
    }

    @Override
    protected void onPause() {
        // Saved before super.onPause so onCreate can restore the zoom on the next start.
        mNavDB.saveZoom(mMap.getZoomLevel());
        super.onPause();

        if (mRouteReceiver != null) {
            unregisterReceiver(mRouteReceiver);
        }

        if (mLocationOverlay != null) {
            if (mLocationOverlay.isMyLocationEnabled()) {
                // Stops location updates while the activity is not in the foreground; onResume
                // turns them back on.
                mLocationOverlay.disableMyLocation();
            }
        }
    }

    /**
     * Reads "pointCount" and then the float keys "lat:i" and "lon:i"; for pointCount 4 these are
     * lat:0 to lat:3, with index 0 the pickup, 1 and 2 stops and 3 the destination.
     */
    public void getLastCoords() {
        if (mNavDB != null) {
            // how by the number of points for the route
            int pointCount = mNavDB.loadPreferencesInteger("pointCount", 0);

            // With no saved points mRoutePoints keeps its earlier value, which is null on first
            // start.
            if (pointCount == 0) {
                // route has not yet been
                return;
            }

            // A fresh list replaces any earlier one, so the indexes always match the saved keys.
            mRoutePoints = new  ArrayList<RoutePoints>();

            // read the coordinates of the route points
            for (int i = 0; i < pointCount; i++) {

                RoutePoints route = new RoutePoints();

                // A missing key yields 0, which the marker and route code treat as an unknown
                // point.
                route.lat = mNavDB.loadPreferencesFloat("lat:" + i, 0);
                route.lon = mNavDB.loadPreferencesFloat("lon:" + i, 0);

                mRoutePoints.add(route);
            }

            // draw a point of departure from the route
            if (mRoutePoints.get(0) != null && mRoutePoints.get(0).lat != 0 && mRoutePoints.get(0).lon != 0) {

                if (Orders.getCurrentOrder() != null)
                {
                    createSimpleBalun(
                            new GeoPoint(mRoutePoints.get(0).lat, mRoutePoints.get(0).lon),
                            Orders.getCurrentOrder().sourceAddress,
                            StatusPoint.start
                    );
                }
            }

            // draw a stop point of the route
            if (pointCount > 2)
            {
                // Stops are one ';'-separated string, matched in order to points 1 to
                // pointCount-2.
                String[] stops = Orders.getCurrentOrder().stops.split(";");

                // Skips the first and last point, which carry the pickup and destination markers.
                for (int i = 1; i < pointCount - 1; i ++) {
                    String address = "";

                    // Keeps i-1 inside the array; with pointCount 5 and stops "A;B", point 1 gets
                    // "A", point 2 gets "B" and point 3 gets an empty title.
                    if (stops.length > 0 && i < stops.length + 1)
                    {
                        address = stops[i-1];
                    }

                    if (mRoutePoints.get(i) != null &&
                            mRoutePoints.get(i).lat != 0 &&
                            mRoutePoints.get(i).lon != 0 &&
                            stops.length > 0)
                    {
                        // A stop marker is drawn only for a point with both coordinates known.
                        createSimpleBalun(
                                new GeoPoint(mRoutePoints.get(i).lat, mRoutePoints.get(i).lon),
                                address,
                                StatusPoint.stop);
                    }
                }
            }

            // draw a point of the purpose from the route
            if (mRoutePoints.get(pointCount - 1) != null &&
                    mRoutePoints.get(pointCount - 1).lat != 0 &&
                    mRoutePoints.get(pointCount - 1).lon != 0)
            {
                if (Orders.getCurrentOrder() != null)
                {
                    // The destination marker uses the last saved point and the order's destination
                    // address as its title.
                    createSimpleBalun(
                            new GeoPoint(mRoutePoints.get(pointCount - 1).lat, mRoutePoints.get(pointCount - 1).lon),
                            Orders.getCurrentOrder().destAddress,
                            StatusPoint.finish);
                }
            }
        }
    }

    /**
     * Render simple baloon
     * @param pGeoPoint position of the point
     * @param pAddress address shown as the title
     * @param typeBalun kind of the point - start, finish or stop
     */
    private void createSimpleBalun(GeoPoint pGeoPoint, String pAddress, StatusPoint typeBalun) {
        // Builds one overlay holding one marker; each call adds another overlay to the map.
        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

        Drawable newMarker = null;
        String pointAspect = "";

        // The marker image and the snippet text depend on the point kind; the address becomes the
        // item's title.
        switch (typeBalun){
            case start:
                newMarker = this.getResources().getDrawable(R.drawable.arrow_s);
                pointAspect = "Подача";
                break;
            case finish:
                newMarker = this.getResources().getDrawable(R.drawable.arrow_f);
                pointAspect = "Назначение";
                break;
            case stop:
                newMarker = this.getResources().getDrawable(R.drawable.arrow_p);
                pointAspect = "Остановка";
                break;
        }
        // Leaves the map unchanged if the kind selected no marker.
        if (newMarker == null || pointAspect.equals(""))
            return;
        // add point by start hit
        OverlayItem olItem = new OverlayItem(pAddress, pointAspect, pGeoPoint);
        olItem.setMarker(newMarker);
        items.add(olItem);

        // use default renderer
        mItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(items, newMarker, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemLongPress(int index, OverlayItem item) {
                // Returning false leaves a long press on the marker unconsumed by this overlay.
                return false;
            }

            @Override
            public boolean onItemSingleTapUp(int index, OverlayItem item) {
                // Tapping a marker shows its title, which is the address passed in.
                Toast.makeText(MapActivity.this, item.mTitle, Toast.LENGTH_LONG).show();
                return true; // We 'handled' this event.
            }
        }, mResourceProxy);

        // Added after the location overlay, so markers are drawn above it.
        mMap.getOverlays().add(mItemizedIconOverlay);
    }

    /**
     * Create panel zoom in/out and show my location
     */
    private void createRightPanel(RelativeLayout rl) {
        // Holds zoom in, zoom out and the target button in a vertical column, centred on the right
        // edge.
        RelativeLayout rela = new RelativeLayout(this);
        RelativeLayout.LayoutParams relaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relaParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        LinearLayout linla = new LinearLayout(this);
        linla.setOrientation(LinearLayout.VERTICAL);

        ImageView ivZoomIn = new ImageView(this);
        ivZoomIn.setImageResource(R.drawable.z_in);
        LinearLayout.LayoutParams zoominParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linla.addView(ivZoomIn, zoominParams);
        ivZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the Yandex layer has a zoom-in cap: at a zoom equal to
                // MAX_ZOOM_LVL_YANDEX_MAP the tap does nothing, while the other layers zoom in
                // freely here.
                if (mCurrentMap.equals("Яндекс")) {
                    if (mMap.getZoomLevel() < NavConsts.MAX_ZOOM_LVL_YANDEX_MAP)
                        mMapController.zoomIn();
                }
                else {
                    mMapController.zoomIn();
                }
            }
        });

        ImageView ivZoomOut = new ImageView(this);
        ivZoomOut.setImageResource(R.drawable.z_out);
        LinearLayout.LayoutParams zoomoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linla.addView(ivZoomOut, zoomoutParams);
        ivZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No lower zoom limit is checked here.
                mMapController.zoomOut();
            }
        });

        mIvTarget = new ImageView(this);
        mIvTarget.setImageResource(R.drawable.target);
        LinearLayout.LayoutParams targetParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linla.addView(mIvTarget, targetParams);

        rela.addView(linla);
        rl.addView(rela, relaParams);

        mIvTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation waits until MyLocationOverlay has a position fix, so a tap before
                // the first fix still centres the map once it arrives.
                mLocationOverlay.runOnFirstFix(new Runnable() {
                   @Override
                   public void run() {
                       mMapController.animateTo(mLocationOverlay.getMyLocation());
                   }
                });

                // Turns following back on and hides the button until the user drags the map again.
                disableTargetButton();
            }
        });
    }


    /**
     * Create panel with button loud alarm
     */
    private void createBottomLeftPanel(RelativeLayout rl) {
        // Anchored to the bottom-left corner; its only button calls Core.alarm().
        RelativeLayout rela = new RelativeLayout(this);
        RelativeLayout.LayoutParams relaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relaParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        ImageView btnAlarm = new ImageView(this);
        btnAlarm.setImageResource(R.drawable.r_alarm);
        LinearLayout.LayoutParams btnAlarmParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnAlarmParams.weight = 1;
        rela.addView(btnAlarm, btnAlarmParams);

        rl.addView(rela, relaParams);

        btnAlarm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Core.alarm();
            }
        });
    }

    /**
     * create panel with menu, order info, route info
     */
    private void createBottomRightPanel(RelativeLayout rl, boolean pBtnHide) {

        // Anchored to the bottom-right corner; with pBtnHide true it holds only the menu button.
        RelativeLayout rela = new RelativeLayout(this);
        RelativeLayout.LayoutParams relaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relaParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        LinearLayout linla = new LinearLayout(this);
        linla.setOrientation(LinearLayout.HORIZONTAL);

        if (!pBtnHide)
        {
            // Kept in a field because showRouteTo and the route receiver change its visibility.
            mBtnRoute = new ImageView(this);
            mBtnRoute.setImageResource(R.drawable.r_route);
            LinearLayout.LayoutParams btnRouteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linla.addView(mBtnRoute, btnRouteParams);
            mBtnRoute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MapActivity.this, RouteInfoActivity.class);
                    // RouteInfoActivity answers with "extrarouteinfo", handled under
                    // REQUEST_CODE_ROUTE in onActivityResult.
                    startActivityForResult(intent, NavConsts.REQUEST_CODE_ROUTE);
                }
            });

            ImageView btnOrderInfo = new ImageView(this);
            btnOrderInfo.setImageResource(R.drawable.r_order_info);
            LinearLayout.LayoutParams btnOrderInfoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linla.addView(btnOrderInfo, btnOrderInfoParams);
            btnOrderInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order may have been cleared since the panel was built, so it is checked
                    // again on each tap.
                    if (Orders.getCurrentOrder() != null)
                    {
                        openOrderInfo();
                    }
                    else
                    {
                        Core.showToast(getString(R.string.no_route_order_data));
                    }
                }
            });
        }

        ImageView btnMenu = new ImageView(this);
        btnMenu.setImageResource(R.drawable.r_menu);
        LinearLayout.LayoutParams btnMenuParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linla.addView(btnMenu, btnMenuParams);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapActivity.this, PreferencesActivity.class);
                ArrayList<Integer> extra = new ArrayList<Integer>();

                // Half the world size in pixels at the current zoom; adding it to the screen
                // rectangle turns coordinates centred on the world's middle into world pixels
                // counted from the top-left, e.g. with a map size of 1024 a rectangle centred on
                // 0,0 becomes centred on 512,512.
                int world_2 = TileSystem.MapSize(mMap.getZoomLevel()) / 2;
                Rect screenRect = mMap.getScreenRect(null);

                screenRect.offset(world_2, world_2);// convert to "world" coords
                extra.add(screenRect.centerX());
                extra.add(screenRect.centerY());
                extra.add(mMap.getZoomLevel());

                // The list holds world pixel X, world pixel Y and zoom of the screen centre, the
                // same triple onCreate converts back with getGeoPointFromScreenCenter.
                intent.putIntegerArrayListExtra("lat_lon", extra);

                startActivity(intent);
            }
        });

        rela.addView(linla);
        rl.addView(rela, relaParams);
    }

    /**
     * Create maps - Google, Yandex, Mapnik
     */
    private void createTilesProviders() {

        // Both sources use 256 px tiles to match the MapView tile size. The zoom limits here are
        // what the Yandex zoom-in cap relies on.
        // The setting "tilesUrl" (an address template as in MapURL) sends all three maps to one tile
        // server, e.g. the local stand-in; unset, each map uses its own servers.
        String tilesUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("tilesUrl", "");
        // An empty setting becomes null, which selects each map's own URL list below; any other
        // value is used as the single URL for every source.
        String[] tilesUrls = "".equals(tilesUrl) ? null : new String[] {tilesUrl};
        // Arguments are name, resource string, minimum zoom, maximum zoom, tile size, file
        // extension and base URLs; Yandex's maximum is the same constant the zoom-in button
        // checks.
        ITileSource tileSourceYandex = new MyTileSource("YandexMap", null, 0, NavConsts.MAX_ZOOM_LVL_YANDEX_MAP, NavConsts.TILE_SIZE, ".png", tilesUrls == null ? MapURL.YANDEX_URLS : tilesUrls);
        ITileSource tileSourceGoogle = new MyTileSource("Google-Map", null, 0, 23, NavConsts.TILE_SIZE, ".png", tilesUrls == null ? MapURL.GOOGLE_URLS : tilesUrls);

        tileProviderYandex = new MapTileProviderBasic(getApplicationContext());
        tileProviderYandex.setTileSource(tileSourceYandex);
        // Lets the MapView redraw when a tile of this provider finishes loading; the Google and
        // Mapnik providers are wired the same way.
        tileProviderYandex.setTileRequestCompleteHandler(mMap.getTileRequestCompleteHandler());

        // Yandex tiles are drawn by YandexTilesOverlay, while Google and Mapnik use the plain
        // TilesOverlay.
        tilesOverlayYandex = new YandexTilesOverlay(tileProviderYandex, getBaseContext());

        tileProviderGoogle = new MapTileProviderBasic(getApplicationContext());
        tileProviderGoogle.setTileRequestCompleteHandler(mMap.getTileRequestCompleteHandler());
        tileProviderGoogle.setTileSource(tileSourceGoogle);

        tilesOverlayGoogle = new TilesOverlay(tileProviderGoogle, getBaseContext());

        tileProviderMapnik = new MapTileProviderBasic(getApplicationContext());
        tileProviderMapnik.setTileRequestCompleteHandler(mMap.getTileRequestCompleteHandler());
        // Without a custom URL the built-in MAPNIK source is used; with one, a MyTileSource
        // limited to zoom 18 asks that URL.
        tileProviderMapnik.setTileSource(tilesUrls == null ? TileSourceFactory.MAPNIK
                : new MyTileSource("Mapnik", ResourceProxy.string.mapnik, 0, 18, NavConsts.TILE_SIZE, ".png", tilesUrls));
        // the MapView's own Mapnik provider, whose cache osmdroid rescales on each zoom change, asks the same server
        if (tilesUrls != null) mMap.setTileSource(tileProviderMapnik.getTileSource());

        // The Mapnik overlay is used when mCurrentMap is "Mapnik", which is also update()'s
        // default preference value.
        tilesOverlayMapnik = new TilesOverlay(tileProviderMapnik, getBaseContext());

    }

    /**
     * set type map
     */
    private void setCurrentMap() {
        // The names compared here are the values of the "mapType" preference; any other non-empty
        // value leaves the current tiles overlay unchanged.
        if ("Яндекс".equals(mCurrentMap)) {
            mMap.getOverlayManager().setTilesOverlay(tilesOverlayYandex);
            mMap.invalidate();
        }
        else if ("Google".equals(mCurrentMap)) {
            mMap.getOverlayManager().setTilesOverlay(tilesOverlayGoogle);
            mMap.invalidate();
        }
        else if ("Mapnik".equals(mCurrentMap)) {
            mMap.getOverlayManager().setTilesOverlay(tilesOverlayMapnik);
            mMap.invalidate();
        }
        // if the file has not yet set the type map holders
        else if ("".equals(mCurrentMap)) {
            // An empty map type falls back to Yandex and records that choice in mCurrentMap.
            mCurrentMap = "Яндекс";
            mMap.getOverlayManager().setTilesOverlay(tilesOverlayYandex);
            mMap.invalidate();
        }
    }

    /**
     * Open location search
     */
    private void openContextMenu() {
        // open LocationActivity
        final Intent intent = new Intent(this, LocationActivity.class);

        // LocationActivity receives the full list of place names and returns one of them under the
        // same key.
        intent.putExtra("extrageonames", mLocationProvider.getGeoPointsNames());
        startActivityForResult(intent, NavConsts.REQUEST_CODE_GEONAMES);
    }

    /**
     * Callers check that an order is current first; this reads it without checking again.
     */
    private void openOrderInfo() {
        // open OrderInfoActivity
        final Intent intent = new Intent(this, OrderInfoActivity.class);
        ArrayList<String> orderInfo = new ArrayList<String>();
        String _start = Orders.getCurrentOrder().sourceAddress;
        String _end = Orders.getCurrentOrder().destAddress;
        if (_start != null && !"".equals(_start))
            orderInfo.add(_start);
        else
            orderInfo.add(getString(R.string.s_address_unknown));

        // no stops give no entry ("".split gives one empty piece)
        String[] stops = "".equals(Orders.getCurrentOrder().stops) ? new String[0] : Orders.getCurrentOrder().stops.split(";");
        // A missing stop still gets a row, e.g. stops "A;;B" gives pickup, "A", the
        // unknown-address text, "B", destination, keeping row indexes aligned with mRoutePoints.
        for (int i = 0; i < stops.length; i++)
        {
            if (stops[i] != null && !"".equals(stops[i]))
                orderInfo.add(stops[i]);
            else
                orderInfo.add(getString(R.string.s_address_unknown));
        }

        // Like the pickup, an empty or null destination is replaced by the unknown-address text.
        if (_end != null && !"".equals(_end))
            orderInfo.add(_end);
        else
            orderInfo.add(getString(R.string.s_address_unknown));

        intent.putStringArrayListExtra("extraorderinfo", orderInfo);
        // The row the user picks comes back under "extraorderinfo" and is used as an index into
        // mRoutePoints.
        startActivityForResult(intent, NavConsts.REQUEST_CODE_ORDER);
    }

    /**
     * function to get a GeoPoint from screen to the center
     */
    public IGeoPoint getGeoPointCenter() {
        // Uses the same world-pixel conversion as the menu button, then TileSystem turns the
        // centre pixel into latitude/longitude.
        final int zoomLvl = mMap.getZoomLevel();
        final int world_2 = TileSystem.MapSize(zoomLvl) / 2;
        Rect screenRect = mMap.getScreenRect(null);
        screenRect.offset(world_2, world_2);// convert to "world" coords
        return TileSystem.PixelXYToLatLong(screenRect.centerX(), screenRect.centerY(), zoomLvl, null);
    }

    public IGeoPoint getGeoPointFromScreenCenter(int centerX, int centerY, int pZoom) {
        // Takes world pixel coordinates at the given zoom, not degrees.
        return TileSystem.PixelXYToLatLong(centerX, centerY, pZoom, null);
    }

    // show route from my location to point event
    // @param showFullRoute - true показать полный маршрут,
    //                        false показать маршрут что на карте
    protected void showRouteTo(boolean showFullRoute)
    {
        // build full route
        if (showFullRoute)
        {
            // define if for this route is already formed the way
            full_route_state = true;
            // Equal versions mean the stored full route was built from the current set of points;
            // routeComplete writes the route version after a build.
            int versionPoints = mRouteStorage.loadVersionPoints(Orders.getCurrentOrder().id);
            int versionRoute = mRouteStorage.loadVersionRoute(Orders.getCurrentOrder().id);

            // When the versions differ, or nothing is stored, the code falls through to a new
            // request.
            if (versionPoints == versionRoute)
            {
                // draw saved route
                clearRoutePath();
                // A saved route is drawn in blue straight away; a new route starts transparent and
                // is handed to RoutingTask.
                mRoutePath = new RoutePath(
                        Color.BLUE,
                        MapActivity.this,
                        showFullRoute);
                // get saved route
                ArrayList<Point> route = mRouteStorage.loadRouteById(Orders.getCurrentOrder().id);
                // An empty stored route also falls through to a new request.
                if (route != null && route.size() != 0)
                {
                    for (int i = 0; i < route.size(); i++)
                    {
                        mRoutePath.addPoint(route.get(i).x, route.get(i).y);
                    }

                    // Only this cached branch adds the path to the overlays here.
                    mMap.getOverlays().add(mRoutePath);
                    // Moves the map to the first route point, the pickup, and stops following so
                    // the map stays there.
                    if (gotoEndPoint) {
                        enableTargetButton();
                         mMapController.animateTo(
                                 new GeoPoint(mRoutePoints.get(0).lat, mRoutePoints.get(0).lon)
                         );
                    }
                    // demonstrate button route
                    mBtnRoute.setVisibility(View.VISIBLE);
                    // Forces a redraw so the added path appears at once.
                    mMap.invalidate();

                    Core.showToast(getString(R.string.route_completed));
                    return;
                }
            }

            // Only a new request needs the server; a stored route is shown even when offline.
            if (Network.getInstance().getConnectionServerState() != Network.SERVER_CONNECTED)
            {
                // show message
                Core.showToast(getString(R.string.no_connecting));
                return;
            }
            // A full route needs known coordinates for the first and last points.
            if (mRoutePoints == null ||
                    mRoutePoints.get(0).lat == 0 ||
                    mRoutePoints.get(0).lon == 0 ||
                    mRoutePoints.get(mRoutePoints.size() - 1).lat == 0 ||
                    mRoutePoints.get(mRoutePoints.size() - 1).lon == 0)
            {
                Core.showToast(getString(R.string.route_not_enough_coordinate));
                return;
            }

            // draw new route and save it
            clearRoutePath();
            mRoutePath = new RoutePath(
                    Color.TRANSPARENT,
                    MapActivity.this,
                    showFullRoute);
            mRoutingTask = new RoutingTask(mRoutePath, mMap);
            // Sends every point, pickup through stops to destination; the outcome arrives as a
            // routecomplete or routefailed broadcast.
            mRoutingTask.execute(mRoutePoints);

            // Hidden so no second request starts while this one is pending; the receiver shows it
            // again.
            mBtnRoute.setVisibility(View.INVISIBLE);
            Core.showToast(getString(R.string.route_request_send));
            return;
        }

        // build route on the map
        GeoPoint myLocation = mLocationOverlay.getMyLocation();

        // define the coordinates of
        if (myLocation == null)
        {
            // Without a location fix no route from the current position can be built.
            Core.showToast(getString(R.string.route_no_my_location));
            return;
        }
        // GeoPoint keeps microdegrees, so dividing by 1E6 gives degrees, e.g. 51533000 becomes
        // 51.533.
        RoutePoints startPoints = new RoutePoints(
                myLocation.getLatitudeE6() / 1E6,
                myLocation.getLongitudeE6() / 1E6, "");

        // Tells routeComplete that the pending route starts at the current location.
        full_route_state = false;

        if (sCacheRoute)
        {
            // define if for this route is already formed the way
            int versionPoints = mRouteStorage.loadVersionPoints(Orders.getCurrentOrder().id);
            // Compares against the version recorded for the route from the current location,
            // separate from the full-route version.
            int versionRoute = mRouteStorage.loadVersionRouteStart(Orders.getCurrentOrder().id);

            // it is reused only while the driver is where it starts
            if (versionPoints == versionRoute && myLocation.equals(sRouteStart))
            {
                // draw saved route
                clearRoutePath();
                // Cached route from the current location, drawn blue like the cached full route.
                mRoutePath = new RoutePath(
                        Color.BLUE,
                        MapActivity.this,
                        showFullRoute);
                // get saved route
                ArrayList<Point> route = mRouteStorage.loadRouteStartById(Orders.getCurrentOrder().id);
                if (route != null && route.size() != 0)
                {
                    for (int i = 0; i < route.size(); i++)
                    {
                        mRoutePath.addPoint(route.get(i).x, route.get(i).y);
                    }

                    // The cached path is added to the map overlays here.
                    mMap.getOverlays().add(mRoutePath);

                    if (gotoEndPoint) {
                        // With gotoEndPoint set, following is turned back on so the map tracks the
                        // driver along the route.
                        disableTargetButton();
                    }

                    // demonstrate button route
                    mBtnRoute.setVisibility(View.VISIBLE);
                    mMap.invalidate();

                    Core.showToast(getString(R.string.route_completed));
                    return;
                }
            }
        }
        // The network check comes after the cache lookup, so a stored route needs no connection.
        if (Network.getInstance().getConnectionServerState() != Network.SERVER_CONNECTED)
        {
            // show message
            Core.showToast(getString(R.string.no_connecting));
            return;
        }
        // Both ends must be known: the current location as start and the first route point, the
        // pickup, as end.
        if (startPoints.lat == 0 ||
                startPoints.lon == 0 ||
                mRoutePoints == null ||
                mRoutePoints.get(0).lat == 0 ||
                mRoutePoints.get(0).lon == 0)
        {
            Core.showToast(getString(R.string.route_not_enough_coordinate));
            return;
        }

        // draw new route and save it
        clearRoutePath();
        mRoutePath = new RoutePath(
                Color.TRANSPARENT,
                MapActivity.this,
                showFullRoute);
        // The route from the current location has exactly two points: where the device is now and
        // the pickup point.
        mRoutingTask = new RoutingTask(mRoutePath, mMap);

        ArrayList<RoutePoints> _route = new ArrayList<RoutePoints>();
        _route.add(startPoints);
        _route.add(mRoutePoints.get(0));

        // Remembered so routeComplete can store it as sRouteStart once this route is built.
        mRouteStartAsked = myLocation;
        mRoutingTask.execute(_route);

        mBtnRoute.setVisibility(View.INVISIBLE);
        // The route button stays hidden until the receiver handles the result.
        Core.showToast(getString(R.string.route_request_send));
    }

    /**
     * To process the message from the manager routing
     */
    private BroadcastReceiver mRouteReceiver = new BroadcastReceiver() {

        // Runs on the main thread, so it can show toasts and change view visibility directly.
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();
            // A completed route is recorded only while an order is still current; either way the
            // route button becomes visible again.
            if (action.equals("ru.zenrenix.taxi064.broadcast.routecomplete"))
            {
                // if not defined data on the order is the concept to show a route
                if (Orders.getCurrentOrder() != null)
                    routeComplete();
                else
                    Core.showToast(getString(R.string.no_route_order_data));

                // Shown again because showRouteTo hid it when the request was sent.
                mBtnRoute.setVisibility(View.VISIBLE);

            }
            else if (action.equals("ru.zenrenix.taxi064.broadcast.routefailed"))
            {
                // On failure nothing is recorded, so the next request will not reuse a stored
                // route.
                Core.showToast(getString(R.string.route_request_error));
                mBtnRoute.setVisibility(View.VISIBLE);
            }
            else if (action.equals("ru.zenrenix.taxi064.broadcast.routefailed"))
            {
                Core.showToast(getString(R.string.route_request_error));
                mBtnRoute.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * call on completion of the route
     */
    private void routeComplete() {

        // Only a notice; the code continues and skips every step that needs the order.
        if (Orders.getCurrentOrder() == null)
            Core.showToast(getString(R.string.route_no_data_not_save));

        // full_route_state was set by the showRouteTo call that sent this request.
        if (full_route_state)
        {
            if (Orders.getCurrentOrder() != null) {
                // full route is built
                // save version in the database

                int currentOrderId = Orders.getCurrentOrder().id;
                int pointsVersion = mRouteStorage.loadVersionPoints(currentOrderId);
                // Copying the points version into the route version makes the next
                // showRouteTo(true) reuse the stored full route.
                mRouteStorage.updateVersionRoute(currentOrderId, pointsVersion);
            }

            // Moves to the first route point, as the cached full-route branch does.
            if (gotoEndPoint) {
                enableTargetButton();
                mMapController.animateTo(new GeoPoint(
                        mRoutePoints.get(0).lat, mRoutePoints.get(0).lon));
            }

            Core.showToast(getString(R.string.route_completed));
        }
        else
        {
            // route from the user's current location is built
            // save the version of the points of the route in the database
            if (Orders.getCurrentOrder() != null && sCacheRoute) {
                int currentOrderId = Orders.getCurrentOrder().id;
                int pointsVersion = mRouteStorage.loadVersionPoints(currentOrderId);
                // Records the version for the route from the current location and its start, so
                // the next showRouteTo(false) from the same spot reuses it.
                mRouteStorage.updateVersionRouteStart(currentOrderId, pointsVersion);
                sRouteStart = mRouteStartAsked;
            }

            if (gotoEndPoint) {
                // Re-enables following after the route from the current location is built.
                disableTargetButton();
            }

            Core.showToast(getString(R.string.route_completed));
        }
    }

    private void enableTargetButton() {
        // Acts only on a change, so repeated move events do not call disableFollowLocation again.
        if (mIvTarget.getVisibility() != View.VISIBLE) {
            mLocationOverlay.disableFollowLocation();
            mIvTarget.setVisibility(View.VISIBLE);
        }
    }

    private void disableTargetButton() {
        // Shows nothing new when already hidden; otherwise hides the button and starts following.
        if (mIvTarget.getVisibility() != View.INVISIBLE) {
            mLocationOverlay.enableFollowLocation();
            mIvTarget.setVisibility(View.INVISIBLE);
        }
    }

    // show scale
    private void showScaleBar() {
        // Created only once; afterwards update() switches the same overlay on and off.
        mScaleBarOverlay = new ScaleBarOverlay(this);
        mMap.getOverlays().add(mScaleBarOverlay);
    }

    private void clearRoutePath() {
        // Only clears the old path; a new path is created by the caller.
        if (mRoutePath != null) {
            // delete an earlier way
            mRoutePath.clearPath();
        }
    }

    /**
     * Applies the current preferences; called from onResume, so changes made in
     * PreferencesActivity take effect on return.
     */
    private void update() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String mapType = prefs.getString("mapType", "Mapnik");
        // The tiles overlay is swapped only when the preference differs from the current map, e.g.
        // on first resume "" becomes "Mapnik".
        if(mapType.equals(mCurrentMap)== false) {
            mCurrentMap = mapType;
            setCurrentMap();
        }

        boolean scaleBar = prefs.getBoolean("scaleBar", true);
        // The scale bar overlay is created on first use and later only enabled or disabled.
        if (scaleBar) {
            if (mScaleBarOverlay == null) {
                showScaleBar();
            } else {
                if (!mScaleBarOverlay.isEnabled())
                    mScaleBarOverlay.enableScaleBar();
            }

        } else {
            if (mScaleBarOverlay != null)
                if (mScaleBarOverlay.isEnabled())
                    mScaleBarOverlay.disableScaleBar();
        }

        boolean compass = prefs.getBoolean("compass", true);
        // The compass follows the "compass" preference on every resume.
        if (compass) {
            if (mLocationOverlay != null)
                mLocationOverlay.enableCompass();
        } else {
            if (mLocationOverlay != null)
                mLocationOverlay.disableCompass();
        }

        gotoEndPoint = prefs.getBoolean("gotoEndPoint", true);

        // Updates the static flag that showRouteTo and routeComplete read.
        sCacheRoute = prefs.getBoolean("cacheRoute", true);
    }
}
