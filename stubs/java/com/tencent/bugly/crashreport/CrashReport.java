// Stand-in for Bugly's crash reporting (com.tencent.bugly:crashreport). The served library runs
// under Robolectric, but its init connects to its maker's server, which nothing here may reach;
// this plain stand-in only logs the init so that the app's start runs as it does with it.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i("CrashReport", "crash reporting stand-in, app id " + appId + (isDebug ? " (debug)" : ""));
    }
}
