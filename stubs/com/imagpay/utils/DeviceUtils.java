// Stand-in for the imagpay card-reader SDK (not to be had): device identity DeviceConfig reads.
package com.imagpay.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtils {
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getReleaseVersion() {
		return Build.VERSION.RELEASE;
	}
}
