// Stand-in for the imagpay card-reader SDK's update check (not to be had), written from its callers in
// unnamed (VersionCheckThread, UpdateCheckTask, UpdateDialogClickListener, ApkDownloadThread). The update
// server's base URL is the "updateurl" setting in the SDK's preferences "imagpay" (none by default: no check);
// it answers GET <base>/update?name=&version= with "newestVersion,token,apkName" and serves the APK at
// <base>/update/download?token=.
package com.imagpay.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import unnamed.ApkDownloadThread;
import unnamed.DismissClickListener;
import unnamed.UpdateDialogClickListener;

public class VersionUtils {
	private static String base = "";
	private static int newest = 0;
	private static String token = null;
	private static String apkName = null;

	/** Asks the update server; true when it has a newer version than ver. */
	public static boolean a(Context context, String name, String ver) {
		base = context.getSharedPreferences("imagpay", 0).getString("updateurl", "");
		if (base.equals(""))
			return false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(base + "/update?name=" + URLEncoder.encode(name, "UTF-8")
					+ "&version=" + URLEncoder.encode(ver, "UTF-8")).openConnection();
			conn.setConnectTimeout(5000);
			String[] parts = NetUtils.read(conn.getInputStream()).trim().split(",");
			newest = Integer.parseInt(parts[0]);
			token = parts[1];
			apkName = parts[2];
			return newest > Integer.parseInt(ver.replaceAll("\\D", "0"));
		} catch (Exception e) {
			return false;
		}
	}

	public static int a() {
		return newest;
	}

	public static String b() {
		return token;
	}

	public static String c() {
		return apkName;
	}

	public static String a(String token) {
		return base + "/update/download?token=" + token;
	}

	/** Offers the update. */
	public static void a(Context context) {
		new AlertDialog.Builder(context).setMessage("Доступна новая версия " + newest + ". Обновить?")
				.setPositiveButton("Да", new UpdateDialogClickListener(context))
				.setNegativeButton("Нет", new DismissClickListener()).show();
	}

	/** Downloads the APK with a progress dialog. */
	public static void b(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(apkName);
		dialog.show();
		new ApkDownloadThread(dialog, context).start();
	}

	/** Hands the downloaded APK to the installer. */
	public static void a(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
