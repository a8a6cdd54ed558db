/*
 * Draws a driving route on an osmdroid map. showDirections builds a request URL from the ordered
 * route points, downloads a GPX document with getContent and feeds it to the inner SAX handler.
 * The handler turns every wpt element into a microdegree Point. At the end of the document it
 * replaces this overlay's path through setPoints and, when an order is current, stores the points
 * through RouteStorage. The fullRoute flag chosen at construction decides whether the whole route
 * or only the route start is stored, and the base URL and context set in the constructor serve
 * every request.
 */
package ru.zenrenix.tmnavigator.routing;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.osmdroid.tileprovider.util.CloudmadeUtil;
import org.osmdroid.views.overlay.PathOverlay;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ru.zenrenix.taxi064.Orders;
import ru.zenrenix.tmnavigator.misc.RoutePoints;
import ru.zenrenix.tmnavigator.ui.MapActivity;
import ru.zenrenix.tmnavigator.utils.RouteStorage;

public class RoutePath extends PathOverlay{

	/**
	 * Scale between degrees and the integer microdegrees kept in the path points; 1e6 keeps six
	 * decimal places.
	 */
	public static final double MICRODEGREES_COEFF = 1e6;
	
    String CMURL;
    /**
     * When true the parsed route is saved as the order's full route; when false it is saved as the
     * route start, and only if MapActivity.sCacheRoute is set.
     */
    private boolean fullRoute;
	
	private Context mContext;
    
	public RoutePath(int color, Context ctx, boolean pFullRoute) {
		super(color, ctx);
		fullRoute = pFullRoute;
		this.getPaint().setStrokeWidth(5);
		// Must run before getCloudmadeKey is read into the base URL below.
		CloudmadeUtil.retrieveCloudmadeKey(ctx);
		
        // Base URL, kept as is; each showDirections call appends the points, vehicle, route type and query to a copy.
        // The setting "routesUrl" points it at another routing server (e.g. the local stand-in).
        CMURL = PreferenceManager.getDefaultSharedPreferences(ctx).getString("routesUrl", "http://routes.cloudmade.com/")+CloudmadeUtil.getCloudmadeKey()+"/api/0.3/";

        mContext = ctx;
	    
	    setPaint(getLinePaint());
	}
	
	/**
	 * Stroke style for the route line; round joins and caps keep the thick polyline smooth at
	 * turns.
	 */
	private Paint getLinePaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(10);
        paint.setColor(0xB3262525);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }
	
	/**
	 * Requests a car route through the given points and parses the returned
	 * GPX document into this overlay.
	 * 
	 * @param route
	 *            The start point, optional intermediate points and the end point
	 */
	public void showDirections(ArrayList<RoutePoints> route) throws Exception {
		
		String locale = "en";
		String routeType = "fastest";
		String units = "km";
		String xmlContent;
		
         // Example: for the points (51.5,46.0) and (51.7,46.2) this gives CMURL +
         // "51.5,46.0,51.7,46.2/car/fastest.gpx?lang=en&units=km".
         String url = CMURL+getCMURLRoute(route)+"/car/"+routeType+".gpx?lang="+locale+"&units="+units;
         
         // No request body is sent, and the whole response comes back as one string.
         xmlContent = getContent(url, null, "UTF8");

         // Parse the GPX document and extract out way points
         TurnPointsParser parser = new TurnPointsParser(mContext, Orders.getCurrentOrder().id);

         SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
         XMLReader xr = sp.getXMLReader();
         try {
        	 // Turning off external entity resolution stops the parser from loading outside
        	 // resources named in the response.
        	 xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	 xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         } catch (SAXException e) {
        	 // the parser does not support these features; parse with its defaults
         }
         xr.setContentHandler(parser);
         // An empty response is not parsed, so endDocument never runs: the overlay keeps its
         // previous path and nothing is stored.
         if (!"".equals(xmlContent)) {
        	 xr.parse(new InputSource(new StringReader(xmlContent)));
         }
	}
	
	/**
	 * Joins the points as "lat,lon" pairs: the first point, then any intermediate points inside
	 * square brackets, then the last point. Intermediate points with a zero latitude or longitude
	 * are dropped, and a comma goes before a pair only when something precedes it inside the
	 * brackets. Example: (51.5,46.0), (0,46.1), (51.6,46.1), (51.7,46.2) gives
	 * "51.5,46.0,[51.6,46.1],51.7,46.2". A single point is written as both start and end, and an
	 * empty list throws.
	 */
	private String getCMURLRoute(ArrayList<RoutePoints> route){
		StringBuilder result = new StringBuilder(route.get(0).lat+","+route.get(0).lon);
		if(route.size()>2){
			result.append(",[");			
			for(int i=1; i<route.size()-1;i++){
				if(route.get(i).lat!=0 && route.get(i).lon!=0){
					if(result.charAt(result.length()-1)!='['){
						result.append(",");
					}
					result.append(route.get(i).lat+","+route.get(i).lon);
				}
			}
			result.append("]");
		}
		result.append(","+route.get(route.size()-1).lat+","+route.get(route.size()-1).lon);
		
		return result.toString();
	}
	
	
	/**
	 * Replaces the whole path instead of appending to it, so repeated requests do not stack
	 * routes.
	 */
	void setPoints(ArrayList<Point> points){
        clearPath();
        for (Point p : points) {
            addPoint(p.x, p.y);
        }
    }
	
	/**
	 * Opens a connection to serviceUrl, writes requestParams as the body when it is not null, and
	 * reads the reply in serviceCharset. Lines are joined without separators, so any line breaks
	 * in the reply are lost. Enabling output makes an http request a POST even when nothing is
	 * written. Any network or encoding failure goes up to the caller.
	 */
	public static String getContent(String serviceUrl, String requestParams,
            String serviceCharset) throws Exception {
    	
    	String returnedContent = "";
    	
	        URL service = new URL(serviceUrl);
	        URLConnection serviceConnection = service.openConnection();
	        serviceConnection.setDoOutput(true);
	        OutputStreamWriter request = new OutputStreamWriter(
	                serviceConnection.getOutputStream());
	        
	        if (requestParams != null) {
	            request.write(requestParams);
	        }

	        request.flush();

	        BufferedReader in = new BufferedReader(new InputStreamReader(
	                serviceConnection.getInputStream(), serviceCharset));

	        while (true) {
	            String inputLine = in.readLine();
	
	            if (inputLine == null) {
	                break;
	            }
	
	            returnedContent += inputLine;
	        }
	        
	        in.close();
	        request.close();

        return returnedContent;
    }
	
	/**
	 * The cast truncates toward zero, e.g. 51.5333337 degrees gives 51533333.
	 */
	public static int degreesToMicrodegrees(double degrees) {
        return (int) (degrees * MICRODEGREES_COEFF);
    }
	
	/**
	 * Reverses the conversion above, e.g. 51533333 gives 51.533333.
	 */
	public static double microdegreesToDegrees(int microdegrees) {
        return microdegrees / MICRODEGREES_COEFF;
    }
	
	/**
	 * SAX handler that collects each wpt element as a Point and hands the list to the outer
	 * overlay when parsing ends. An instance serves one response, because tempPoints is never
	 * cleared.
	 */
	public class TurnPointsParser extends DefaultHandler {

	    public static final String ROOT_ELEMENT = "wpt";

	    /**
	     * Points are kept in document order; x holds the latitude and y the longitude, both in
	     * microdegrees.
	     */
	    ArrayList<Point> tempPoints = new ArrayList<Point>();

		private int mOrderId;
		private RouteStorage mRouteStorage;
	    
	    /**
	     * The order id is fixed here, so the route is stored under the order that was current when
	     * the request started.
	     */
	    public TurnPointsParser(Context pContext, int pOrderId) {
	    	mRouteStorage = new RouteStorage(pContext);
	    	mOrderId = pOrderId;
		}

	    @Override
	    public void startElement(String uri, String localName, String qName,
	            Attributes atts) throws SAXException {
	        // Only the tag name is matched; all other elements are ignored.
	        if (qName.equals(ROOT_ELEMENT)) {
	            try {
	                // Parse individual lat and lon values into microdegrees
	                int lat6 = degreesToMicrodegrees(Double
	                        .parseDouble(atts.getValue("lat")));
	                int lng6 = degreesToMicrodegrees(Double
	                        .parseDouble(atts.getValue("lon")));
	                tempPoints.add(new Point(lat6, lng6));
	            } catch (Exception e) {
	            	// A waypoint with a missing or malformed coordinate is skipped, and parsing
	            	// goes on.
	            	e.printStackTrace();
	            }
	        }
	    }

		@Override
		public void endDocument() {
	        // The path is replaced even when no order is current; only the saving depends on that.
	        setPoints(tempPoints);
	        
	        if (Orders.getCurrentOrder() != null) {
	            if (fullRoute) {
	            	mRouteStorage.saveNewRoute(mOrderId, tempPoints);
	            } else if (MapActivity.sCacheRoute){
	            	mRouteStorage.saveNewRouteStart(mOrderId, tempPoints);
	            }
			}
		}
	}
}
