/*
 * Builds the AppInfo for one element of an installed-package list through AppLoader.createAppInfo,
 * as a Callable that holds a single index. The list and PackageManager may be shared across
 * instances. The element is read only when call runs, so the list must still hold that index then.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.Callable;


public final class PackageInfoCallable implements Callable {
    public final PackageManager packageManager;
    public final List packages;
    public final int index;

    public PackageInfoCallable(PackageManager packageManager, List installedPackages, int index) {
        this.packageManager = packageManager;
        this.packages = installedPackages;
        this.index = index;
    }

    @Override
    public final Object call() {
        PackageManager packageManager = this.packageManager;
        Intrinsics.checkNotNull(packageManager);
        Object packageInfo = this.packages.get(this.index); /* PackageInfo */
        Intrinsics.checkNotNullExpressionValue(packageInfo, "get(...)");
        return AppLoader.createAppInfo(packageManager, (PackageInfo) packageInfo);
    }
}
