/*
 * Memoizes two per-package lookups made through callbacks, keyed by package name and kept for the
 * life of the object. isMarked consults fallback only for apps whose install source is TRACKED. It
 * returns false for all other apps without any lookup. resolve calls primary on the first request
 * for each package.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;


import java.util.HashMap;

public final class ReleaseCache {
    public final HashMap flagCache;
    public final ActionCallback fallback;
    public final HashMap resultCache;
    public final ActionCallback primary;

    public ReleaseCache(ActionCallback primary, ActionCallback fallback) {
        this.primary = primary;
        this.fallback = fallback;
        resultCache = new HashMap();
        flagCache = new HashMap();
    }

    public final boolean isMarked(AppInfo app) {
        Intrinsics.checkNotNullParameter(app, "a");
        if (app.resolveInstallSource() == InstallSource.TRACKED) {
            HashMap flagCache = this.flagCache;
            String key = app.packageName;
            Object cached = flagCache.get(key);
            // The Boolean from fallback is stored per package, so later checks of the same TRACKED
            // app reuse it instead of calling fallback again.
            if (cached == null) {
                Boolean flag = (Boolean) this.fallback.invoke(app);
                flagCache.put(key, flag);
                cached = flag;
            }
            if (((Boolean) cached).booleanValue()) {
                return true;
            }
        }
        return false;
    }

    public final Release resolve(AppInfo app) {
        Intrinsics.checkNotNullParameter(app, "a");
        HashMap resultCache = this.resultCache;
        String key = app.packageName;
        // Using containsKey rather than a null check means a null Release is cached too, so
        // primary runs once per package even when it finds nothing.
        if (!resultCache.containsKey(key)) {
            resultCache.put(key, this.primary.invoke(app));
        }
        return (Release) resultCache.get(key);
    }
}
