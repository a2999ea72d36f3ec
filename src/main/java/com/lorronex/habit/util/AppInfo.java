/*
 * Reads this app's own package record from the PackageManager to report its version code and
 * version name, falling back to 0 and "?" when the lookup throws NameNotFoundException.
 */
package com.lorronex.habit.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppInfo {

	public static int getVersionCode(Context context) {
		int result = 0;
		try {
			result = getPackageInfo(context).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	public static String getVersionName(Context context) {
		String result = "?";
		try {
			result = getPackageInfo(context).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
		// Flags 0 asks for the basic package record only.
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}
}
