/*
 * Downloads an installer package over HTTP on a background thread and then opens it with the
 * system package installer. It relies on static state in PreferencesAct: a progress dialog that is
 * updated on the UI thread, the download directory and the new version name. doInBackground first
 * writes the file into that directory. If any step there throws, it downloads the file again into
 * app-private storage. The outcome is reported through broadcasts to whatever component owns the
 * dialog.
 */
package ru.zenrenix.taxi064.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.ui.PreferencesAct;

/**
 * Downloads the new application version and starts its installation.
 */
public class UpdateUtil extends AsyncTask<Void, String, Boolean> {
	private Context mContext;
	private String mUrl;

	public UpdateUtil(Context context, String pUrl) {
		mContext = context;
		mUrl = pUrl;
	}

	@Override
	protected void onPreExecute() {
		PreferencesAct.sDownloadDialog.setMessage(mContext.getString(R.string.downloading) + mContext.getString(R.string.app_name)
				+ " " + PreferencesAct.sNewVersionName);
		PreferencesAct.sDownloadDialog.setProgress(0);
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		Log.d("ANDRO_ASYNC", progress[0]);
		int prog = Integer.parseInt(progress[0]); 
		if(prog == 100) {
			PreferencesAct.sDownloadDialog.setMessage(mContext.getString(R.string.download_complete));
		} 
		PreferencesAct.sDownloadDialog.setProgress(prog);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = false;
		try {
			URL url = new URL(mUrl);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);	// output would turn the GET into a POST
			c.connect();

			int lenghtOfFile = c.getContentLength();
			String PATH = PreferencesAct.sGlobalDownloadPath;
			// The version name goes into the file name, so each version is saved to its own file.
			String APKFILENAME = apkFileName + "_" + PreferencesAct.getNewVersionName() + ".apk";
			InputStream is = c.getInputStream();	
			byte[] buffer = new byte[1024];
			int len1 = 0;
			long total = 0;	
			File file = new File(PATH);
			file.mkdirs();
			File outputFile = new File(file, APKFILENAME);
			FileOutputStream fos = new FileOutputStream(outputFile);
			while ((len1 = is.read(buffer)) != -1) {
				total += len1;
				// The percentage is the share of bytes read so far in the reported length: 512000
				// of 1024000 bytes gives 50.
				publishProgress("" + (int) ((total * 100) / lenghtOfFile));
				fos.write(buffer, 0, len1);
			}
			fos.close();
			is.close();

			// The dismiss broadcast goes out before the installer opens, so the dialog is closed
			// before the installer screen appears.
			mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.dialogdownloaddismiss"));

			Intent promptInstall = new Intent(Intent.ACTION_VIEW);
			promptInstall.setDataAndType(Uri.fromFile(
					new File(PreferencesAct.sGlobalDownloadPath + apkFileName 
							+ "_" + PreferencesAct.getNewVersionName() + ".apk"))
							, "application/vnd.android.package-archive");
			mContext.startActivity(promptInstall);
			result = true;
		} catch (Exception e) {
			// external storage failed, fall back to internal memory
			downloadToInternalMemory();
			result = false;
		} finally {
			mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.dialogdownloaddismiss"));
		}	

		return result;
	}

	private static final String apkFileName = "TMDriver";

	/**
	 * The file always gets the same name without a version, so each fallback download overwrites
	 * the previous one.
	 */
	private boolean downloadToInternalMemory(){
		boolean result = false;
		try {
			URL url = new URL(mUrl);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);	// output would turn the GET into a POST
			c.connect();

			int lenghtOfFile = c.getContentLength();
			String APKFILENAME = apkFileName + ".apk";
			InputStream is = c.getInputStream();	
			byte[] buffer = new byte[1024];
			try{
				// The world-readable mode lets the package installer read a file that otherwise
				// sits in this app's private directory.
				FileOutputStream fileOut = mContext.openFileOutput(APKFILENAME, Context.MODE_PRIVATE | Context.MODE_WORLD_READABLE);				
				int len1 = 0;
				long total = 0;	
				while ((len1 = is.read(buffer)) != -1) {
					total += len1;
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					fileOut.write(buffer, 0, len1);
				}
				fileOut.getFD().sync();
				mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.dialogdownloaddismiss"));
				File fileLocation = new File(mContext.getFilesDir(), APKFILENAME);

				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.setDataAndType(Uri.fromFile(fileLocation),   
						"application/vnd.android.package-archive");

				mContext.startActivity(intent); 
				result = true;
			}
			catch(IOException e){
				e.printStackTrace();
				mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.downloadfailed"));
				return false;
			}
			mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.dialogdownloaddismiss"));
		} catch (Exception e) {
			mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.downloadfailed"));
			e.printStackTrace();	
			result = true;
		} finally {
			mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.dialogdownloaddismiss"));
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.dialogdownloaddismiss"));
	}

}
