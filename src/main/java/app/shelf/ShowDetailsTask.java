/*
 * A Kotlin Function0 that holds an activity, an app row, an info string and a kind, all fixed at
 * construction. Calling invoke dismisses the activity's menu, then passes the activity, row and
 * info to ShelfUtilKt.showAppDetails, and returns Unit.
 */
package app.shelf;

import io.github.xtratter.appshelf.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Both kinds close the menu first and then open the details for the row and info.
 */
public final class ShowDetailsTask implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final AppRow row;
    public final String info;
    public ShowDetailsTask(MainActivity activity, AppRow row, String info, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.row = row;
        this.info = info;
    }

    @Override
    public final Object invoke() {
        // Any kind other than 0 takes the default branch, so every value of kind is accepted and
        // none throws.
        switch (kind) {
            case 0:
                activity.dismissMenu();
                ShelfUtilKt.showAppDetails(activity, row, info);
                return Unit.INSTANCE;
            default:
                activity.dismissMenu();
                ShelfUtilKt.showAppDetails(activity, row, info);
                return Unit.INSTANCE;
        }
    }
}
