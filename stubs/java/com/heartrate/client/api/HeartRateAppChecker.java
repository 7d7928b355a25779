// Stand-in for the client library of the "Instant Heart Rate" app (com.heartrate.client.api),
// which no registry serves. Only the members NewEntry calls: the intents that open the app for a
// measurement, and checks of whether it is installed, through the PackageManager.
package com.heartrate.client.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class HeartRateAppChecker {
    static final String PACKAGE = "si.modula.android.instantheartrate";

    public Intent primaryIntent = new Intent(Intent.ACTION_MAIN).setPackage(PACKAGE);
    public Intent secondaryIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
    public int resultCode;

    public static boolean canResolve(Intent intent, Context context) {
        return intent != null && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public boolean isAvailable(Context context) {
        return getPackageInfo(context) != null;
    }

    /** The installed app's version code, or -1 when it is not installed. */
    public int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? -1 : info.versionCode;
    }

    public String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
