/*
 * Runnable that calls VersionUtils.a(context) on whatever thread runs it, such as the handler's
 * thread in VersionCheckThread, and logs any exception instead of letting it escape.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.imagpay.utils.VersionUtils;

final class UpdateCheckTask implements Runnable {
    private final Context context;

    UpdateCheckTask(VersionCheckThread thread, Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            VersionUtils.a(context);
        } catch (Exception exception) {
            Log.e("VersionUtils", "On checkForUpdates " + exception.getLocalizedMessage());
        }
    }
}
