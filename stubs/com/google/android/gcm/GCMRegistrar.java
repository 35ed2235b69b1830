/*
 * Stand-in for the GCM client library (GCM, a push service that no longer exists). No server is
 * asked: a registration id is made here, a new one each registration, and kept in preferences of
 * its own until unregister. The checks look at what this device and the app's manifest offer.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {
	static final String TAG = "GCMRegistrar";
	static final String PREFS = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	static final String RECEIVE_PERMISSION = "com.google.android.c2dm.permission.RECEIVE";

	/** Push messages need Android 2.2 (API 8) or later. */
	public static void checkDevice(Context context) {
		// Only the API level is checked here, while the GCM library also throws
		// UnsupportedOperationException when the Google Services Framework package is not
		// installed.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** The manifest must ask for the c2dm RECEIVE permission and declare <package>.permission.C2D_MESSAGE. */
	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		String messagePermission = packageName + ".permission.C2D_MESSAGE";
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get package info of " + packageName);
		}
		boolean declared = false;
		if (info.permissions != null) {
			for (PermissionInfo permission : info.permissions) {
				declared |= messagePermission.equals(permission.name);
			}
		}
		if (!declared) {
			throw new IllegalStateException("Application does not define permission " + messagePermission);
		}
		if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(RECEIVE_PERMISSION)) {
			throw new IllegalStateException("Application does not use permission " + RECEIVE_PERMISSION);
		}
	}

	public static void register(Context context, String... senderIds) {
		String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		Log.i(TAG, "register(" + Arrays.toString(senderIds) + ") -> " + regId);
		// The id is stored at once and no onRegistered callback follows, whereas the GCM library
		// sends a registration intent and hands the id back later through its intent service.
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	public static void unregister(Context context) {
		Log.i(TAG, "unregister()");
		prefs(context).edit().remove(PROPERTY_REG_ID).commit();
	}

	/** The registration id, or "" when none is held. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	/** Holds no receiver or service of its own to release: only logged. */
	public static void onDestroy(Context context) {
		Log.i(TAG, "onDestroy()");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
