/*
 * Collects device identity and a set of audio signal settings, loading them from the "imagpay"
 * shared preferences with fallbacks from DefaultConfig. When neither readable nor writable is
 * stored as true, the constructor calls fetchRemoteConfig, which can request the settings from a
 * server over https and parse a comma-separated reply. buildRequestParams builds the form
 * parameters for that request, including a status string echoing the current settings.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.imagpay.utils.DeviceUtils;
import com.imagpay.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public final class DeviceConfig {
	private String serverHost = "203.0.113.10";
	private int serverPort = 5443;
	private String deviceId = null;
	private String deviceModel = null;
	private String deviceManufacturer = null;
	private String releaseVersion = null;
	public String extraInfo = null;
	public int powerFrequency = 0;
	public int powerChannel = 0;
	public short defaultCommandSignal = 0;
	public short otherCommandSignal = 0;
	public int sampleRate = 0;
	public short filterSignal = 2800;
	public boolean readable = false;
	public boolean writable = false;
	public boolean remoteEnabled = false;
	public boolean pendingUpdate = false;
	public SharedPreferences prefs = null;
	
	public DeviceConfig(Context context) {
		deviceId = DeviceUtils.getDeviceId(context);
		deviceModel = DeviceUtils.getModel();
		deviceManufacturer = DeviceUtils.getManufacturer();
		releaseVersion = DeviceUtils.getReleaseVersion();
		prefs = context.getSharedPreferences("imagpay", Context.MODE_PRIVATE);
		powerFrequency = prefs.getInt("powerfrequency", 2330);
		// Fallbacks come from the first entry of each DefaultConfig array, so those arrays have to
		// be non-empty.
		powerChannel = prefs.getInt("powerchannel", DefaultConfig.getInstance().getPowerChannels()[0]);
		short[] commandSignals = DefaultConfig.getInstance().getCommandSignals()[0];
		// Stored as int in preferences and narrowed to short, so values outside the short range
		// wrap.
		defaultCommandSignal = (short)prefs.getInt("defaultcommandsignal", commandSignals[0]);
		otherCommandSignal = (short)prefs.getInt("othercommandsignal", commandSignals[1]);
		sampleRate = prefs.getInt("samplerate", DefaultConfig.getInstance().getSampleRates()[0]);
		filterSignal = (short)prefs.getInt("filtersignal", 2800);
		readable = prefs.getBoolean("readable", false);
		writable = prefs.getBoolean("writable", false);
		// Either stored flag skips the remote fetch, keeping the values just read.
		if (writable || readable) {
			return;
		} else {
			fetchRemoteConfig(context);
			return;
		}
	}
	
	/**
	 * Expects a response of the form "frequency,channel,defaultSignal,otherSignal,sampleRate".
	 */
	public final void fetchRemoteConfig(Context context) {
		String response; 
		// Does nothing unless remoteEnabled is set and the network is available; in that case the
		// current flags are left unchanged.
		if (remoteEnabled && NetUtils.isNetworkAvailable(context)) {
			response = requestEnvResponse(buildRequestParams("genv"));
			if (response != null && !"".equals(response.trim())) {
				try {
					String[] parts = response.trim().split(",");
	        		// Worked example: the reply "2000,1,5,7,8000" sets frequency 2000, channel 1,
	        		// signals 5 and 7 and sample rate 8000; because 5 differs from 7 writable
	        		// becomes true, and readable is set true.
	        		powerFrequency = Integer.parseInt(parts[0]);
	        		powerChannel = Integer.parseInt(parts[1]);
	        		defaultCommandSignal = Short.parseShort(parts[2]);
	        		otherCommandSignal = Short.parseShort(parts[3]);
	        		if (defaultCommandSignal != otherCommandSignal) {
	        			writable = true;
	        		} else {
	        			writable = false;
	        		}
	        		sampleRate = Integer.parseInt(parts[4]);
	        		readable = true;
					return;
	        	} catch (Exception e) {
		        }			
			}
    		// Reached on a null or blank reply and on any parse failure, such as fewer than five
    		// fields; fields parsed before the failure keep their new values while both flags are
    		// cleared.
    		writable = false;
    		readable = false;
		}
	}
		
    public String requestEnvResponse(List params) {
        String result = null;
        try {
            // Returns null without a request when serverHost is empty, and also when the call
            // throws.
            if ((serverHost != null) && !"".equals(serverHost)) {
                result = NetUtils.getString("https", serverHost, serverPort, "/api/envapi.jsp", params);
            }
        } catch (Exception e) {
        }
        return result;
    }

	public List buildRequestParams(String type) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("mobileId", deviceId));
		params.add(new BasicNameValuePair("model", deviceModel));
		params.add(new BasicNameValuePair("manufacturer", deviceManufacturer));
		params.add(new BasicNameValuePair("releaseVersion", releaseVersion));

		// Status layout: model, manufacturer, release, frequency, channel, two signals, sample
		// rate, readable flag; a config that is not writable but is readable ends in
		// ",0,0,<rate>,1".
		StringBuffer status = new StringBuffer();
		status.append(deviceModel);
		status.append(",").append(deviceManufacturer);
		status.append(",").append(releaseVersion);
		status.append(",").append(powerFrequency);
		status.append(",").append(powerChannel);
		if (writable) {
			status.append(",").append(defaultCommandSignal);
			status.append(",").append(otherCommandSignal);
		} else {
			status.append(",0");
			status.append(",0");
		}
		status.append(",").append(sampleRate);
		if (readable) {
			status.append(",1");
		} else {
			status.append(",0");
		}
		params.add(new BasicNameValuePair("status", status.toString()));
		return params;
	}
}
