/*
 * Answers the platform's sandbox-activity check with false every time. This lets the tab screen's
 * activities, started through LocalActivityManager, run under Robolectric SDK 35.
 */
package com.priritia;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for the tab screen: under Robolectric SDK 35, LocalActivityManager's children
 * fail in this check; no intent of the app is an SDK sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
