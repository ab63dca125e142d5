/*
 * Returns the package's signing certificates through the API each Android version offers.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

public class PackageManagerUtilities {
	/**
	 * The certificates the package is signed with, or null when they can't be read.
	 */
	public static Signature[] getSignature(Context context, String packageName) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// From Android P the signer list comes from signingInfo; GET_SIGNATURES is used
				// below it. Any exception, such as an unknown package, is logged and gives null.
				return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
			}
			return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
		} catch (Exception e) {
			LogUtilities.show(PackageManagerUtilities.class, e);
			return null;
		}
	}
}
