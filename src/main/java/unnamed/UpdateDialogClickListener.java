/*
 * Dialog handler that dismisses the dialog and then picks a download path: without mounted
 * external storage it opens the URL from VersionUtils.a(VersionUtils.b()) in a browser, otherwise
 * it calls VersionUtils.b(context).
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.imagpay.utils.VersionUtils;

public final class UpdateDialogClickListener implements android.content.DialogInterface.OnClickListener {
    private final Context context;

    public UpdateDialogClickListener(Context context) {
        super();
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int which) {
        dialoginterface.dismiss();
        // Any state other than MEDIA_MOUNTED, including read-only mounting, takes the browser
        // route.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(VersionUtils.a(VersionUtils.b()));
            intent.setData(uri);
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            // Without that stock browser, any browser opens the download.
            if (context.getPackageManager().resolveActivity(intent, 0) == null)
                intent.setComponent(null);
            context.startActivity(intent);
            return;
        } else {
            VersionUtils.b(context);
            return;
        }
    }
}
