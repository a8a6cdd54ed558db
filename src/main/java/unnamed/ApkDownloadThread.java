/*
 * Downloads a file over HTTP into the external storage root while feeding a progress dialog with
 * the byte count. When the copy ends it dismisses the dialog, and only if the whole stream was
 * copied it passes the context and file to VersionUtils.a(context, file). The URL and file name
 * come from VersionUtils calls.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.imagpay.utils.VersionUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ApkDownloadThread extends Thread {
    private final Context context;
    private final ProgressDialog progressDialog;

    public ApkDownloadThread(ProgressDialog progressdialog, Context context) {
        super();
        progressDialog = progressdialog;
        this.context = context;
    }

    @Override
    public final void run() {
        FileOutputStream fileoutputstream = null;
        BufferedInputStream bufferedinputstream = null;
        boolean downloaded = false;
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        // The target sits directly in the external storage root under the name returned by
        // VersionUtils.c(), and FileOutputStream overwrites any existing file.
        File file = new File(dirPath + VersionUtils.c());
        try {
            HttpURLConnection httpurlconnection = (HttpURLConnection)(new URL(VersionUtils.a(VersionUtils.b()))).openConnection();
            // Only the connect phase is bounded, at 5000 ms.
            httpurlconnection.setConnectTimeout(5000);
            // getContentLength is -1 when the server sends no length, so the dialog then has no
            // usable maximum.
            progressDialog.setMax(httpurlconnection.getContentLength());
            fileoutputstream = new FileOutputStream(file);
            bufferedinputstream = new BufferedInputStream(httpurlconnection.getInputStream());
            byte buffer[] = new byte[1024];
            int bytesRead = 0;
            int count;
            while ((count = bufferedinputstream.read(buffer)) != -1) {
                fileoutputstream.write(buffer, 0, count);
                // Running total of bytes written; after reads of 1024 and 300 bytes, for example,
                // the progress is 1324.
                bytesRead += count;
                progressDialog.setProgress(bytesRead);
            }
            fileoutputstream.flush();
            // Set only after the loop reaches end of stream and the flush succeeds; any exception
            // leaves it false, so the handoff below is skipped and the partly written file
            // remains.
            downloaded = true;
        } catch (Exception exception) {
            Log.e("VersionUtils", "On downloadApk", exception);
        } finally {
            if (bufferedinputstream != null) {
                try {
                    bufferedinputstream.close();
                } catch (Exception e) {
                }
            }
            if (fileoutputstream != null) {
                try {
                    fileoutputstream.close();
                } catch (Exception e) {
                }
            }
        }
        // The dialog is dismissed on both success and failure, after both streams are closed.
        progressDialog.dismiss();
        if (downloaded) {
            VersionUtils.a(context, file);
        }
    }
}
