package app.shelf;

import io.github.xtratter.appshelf.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Both kinds close the menu first and then open the details for the release and tag.
 */
public final class ReleaseActionTask implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final AppRow release;
    public final String tag;
    public ReleaseActionTask(MainActivity activity, AppRow release, String tag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.release = release;
        this.tag = tag;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                activity.dismissMenu();
                ShelfUtilKt.showAppDetails(activity, release, tag);
                return Unit.INSTANCE;
            default:
                activity.dismissMenu();
                ShelfUtilKt.showAppDetails(activity, release, tag);
                return Unit.INSTANCE;
        }
    }
}
