/*
 * Static wrappers around API 33 overloads: the typed EXTRA_INTENT parcelable lookup, empty
 * PackageInfoFlags, and a getPackageInfo call whose result is dropped, so its only effect is
 * throwing NameNotFoundException for an absent package.
 */
package app.shelf;

import android.content.Intent;
import android.content.pm.PackageManager;

/** Calls into the API 33 package and intent methods. */
public abstract class PackageUtils {
    public static Object getIntentExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    public static PackageManager.PackageInfoFlags noPackageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    public static void getPackageInfo(PackageManager packageManager, String packageName, PackageManager.PackageInfoFlags installedPackageFlags) throws PackageManager.NameNotFoundException { packageManager.getPackageInfo(packageName, installedPackageFlags); }
}
