/*
 * Background thread that calls VersionUtils.a(context, name, version) and posts an UpdateCheckTask
 * to the handler only if that returns true and the other VersionUtils checks pass.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.imagpay.utils.VersionUtils;

public final class VersionCheckThread extends Thread {
    private final String appName;
    private final String appVersion;
    private final Context context;
    private final Handler handler;

    public VersionCheckThread(Context context, String name, String version, Handler handler) {
        super();
        this.context = context;
        appName = name;
        appVersion = version;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // The && chain short-circuits, so VersionUtils.a() and b() are called only after the first
        // check returns true, and a null or empty b() result also blocks the post.
        if (VersionUtils.a(context, appName, appVersion) && VersionUtils.a() > 0 && VersionUtils.b() != null && !"".equals(VersionUtils.b())) {
            handler.post(new UpdateCheckTask(this, context));
        }
    }
}
