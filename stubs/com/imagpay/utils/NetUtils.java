// Stand-in for the imagpay card-reader SDK (not to be had): the network helpers DeviceConfig calls.
package com.imagpay.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class NetUtils {
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** GET scheme://host:port/path?params; the body as UTF-8, or null on a non-200 reply. */
	public static String getString(String scheme, String host, int port, String path, List params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (Object o : params) {
			NameValuePair p = (NameValuePair) o;
			query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(p.getName(), "UTF-8"))
					.append("=").append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(scheme, host, port, path + query).openConnection();
		conn.setConnectTimeout(5000);
		if (conn.getResponseCode() != 200)
			return null;
		return read(conn.getInputStream());
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
