/*
 * Deferred callback that opens a stored link for one app. invoke hands the activity, the link and
 * the app's package name and label to the shared NoteStore instance, then returns Unit so the
 * object fits a Kotlin no-argument function slot.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import io.github.xtratter.appshelf.MainActivity;

public final class ActionTask implements Function0 {
    public final Link link;
    public final AppInfo app;
    public final MainActivity activity;
    /**
     * Chooses the switch branch in invoke; every value, 0 or otherwise, leads to the same openLink
     * call with the same arguments.
     */
    public final int action;

    public ActionTask(MainActivity mainActivity, Link link, AppInfo appInfo, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.link = link;
        this.app = appInfo;
    }

    @Override
    public final Object invoke() {
        AppInfo appInfo = this.app;
        switch (this.action) {
            case 0:
                NoteStore.instance.openLink(this.activity, this.link, appInfo.packageName, appInfo.label);
                return Unit.INSTANCE;
            default:
                NoteStore.instance.openLink(this.activity, this.link, appInfo.packageName, appInfo.label);
                return Unit.INSTANCE;
        }
    }
}
