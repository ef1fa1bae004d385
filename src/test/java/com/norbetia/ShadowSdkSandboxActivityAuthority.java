/*
 * Makes the SDK-sandbox check answer false for every intent under Robolectric, so each activity
 * start goes on to the app's own screens.
 */
package com.norbetia;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fix to the host: Robolectric leaves the system context null, so LocalActivityManager.startActivity
 * (MainActivity's tabs) fails in this check. No intent of the app is an SDK sandbox activity.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// The context is never read here, so its null value does no harm.
		return false;
	}
}
