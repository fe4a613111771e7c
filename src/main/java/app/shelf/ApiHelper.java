package app.shelf;

import android.content.pm.PackageInstaller;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;

public abstract class ApiHelper {
    /**
     * Both methods need API level 31, so callers must check
     * the SDK level first.
     */
    public static void disableUserAction(PackageInstaller.SessionParams sessionParams) {
        sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }

    public static void applyRenderEffect(RenderNode renderNode, RenderEffect renderEffect) {
        renderNode.setRenderEffect(renderEffect);
    }
}
