package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.Callable;


/**
 * Builds the AppInfo for one list entry, so each package can run as its own task. The list must
 * still hold index when call runs.
 */
public final class PackageInfoCallable implements Callable {
    public final PackageManager packageManager;
    public final List packages;
    public final int index;

    public PackageInfoCallable(PackageManager packageManager, List installedPackages, int i) {
        this.packageManager = packageManager;
        this.packages = installedPackages;
        this.index = i;
    }

    @Override
    public final Object call() {
        PackageManager packageManager = this.packageManager;
        // packageManager must be non-null by the time call runs.
        Intrinsics.checkNotNull(packageManager);
        Object obj = this.packages.get(this.index); /* PackageInfo */
        Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
        return AppLoader.createAppInfo(packageManager, (PackageInfo) obj);
    }
}
