/*
 * Shadows the hidden SdkSandboxActivityAuthority so no intent ever counts as an SDK-sandbox
 * activity intent, letting startActivityNow continue without the lookups Robolectric cannot
 * answer.
 */
package com.taldabex.app.artisan;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host support: Robolectric's ActivityThread has no system context or SDK-sandbox package, which
 * ActivityThread.startActivityNow (used by the tab host's LocalActivityManager) asks for.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class SdkSandboxShadow {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
