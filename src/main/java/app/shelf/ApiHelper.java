package app.shelf;

import android.content.pm.PackageInstaller;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;

public abstract class ApiHelper {
    /**
     * Value 2 is USER_ACTION_NOT_REQUIRED. Both methods need API level 31, so callers must check
     * the SDK level first.
     */
    public static void disableUserAction(PackageInstaller.SessionParams sessionParams) {
        sessionParams.setRequireUserAction(2);
    }

    public static void applyRenderEffect(RenderNode renderNode, RenderEffect renderEffect) {
        renderNode.setRenderEffect(renderEffect);
    }
}
