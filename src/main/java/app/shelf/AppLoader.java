/*
 * Turns a PackageInfo into an AppInfo: the label, version, install source, install times and
 * system flag, with empty strings in place of any null text. The install source is read with
 * whichever API the running Android version offers. If that lookup fails, the source stays unknown
 * and the entry is still built.
 */
package app.shelf;

import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/** Builds the AppInfo of one installed package. */
public abstract class AppLoader {
    public static AppInfo createAppInfo(PackageManager pm, PackageInfo info) {
        ApplicationInfo app = info.applicationInfo;
        // Without an ApplicationInfo, the package name serves as the label.
        String label = app != null ? app.loadLabel(pm).toString() : info.packageName;
        String installer = null;
        String initiator = null;
        try {
            // The initiating package is only known from API 30 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo source = pm.getInstallSourceInfo(info.packageName);
                installer = source.getInstallingPackageName();
                initiator = source.getInitiatingPackageName();
            } else {
                installer = pm.getInstallerPackageName(info.packageName);
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // Uninstalled meanwhile, or not visible: the source stays unknown.
        }
        // Before API 28 only the int versionCode exists, and it is widened to a long.
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        // A package without an ApplicationInfo counts as not a system app.
        boolean system = app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        return new AppInfo(label, info.packageName, info.versionName != null ? info.versionName : "", versionCode,
                installer != null ? installer : "", initiator != null ? initiator : "",
                info.firstInstallTime, info.lastUpdateTime, system);
    }
}
