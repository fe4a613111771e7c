/*
 * Loads the stored backups on the thread that calls run; SyncOnClickListener mode 0 starts it on a
 * new Thread. It then passes the result, or a Result.Failure, to PhoneListTask on the UI thread.
 * The other fields are carried through unchanged so that PhoneListTask can update the same views
 * and shared holders.
 */
package app.shelf;

import kotlin.Result;
import kotlin.jvm.internal.Ref;

import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public final class DataLoader implements Runnable {
    public final TextView view;
    public final MainActivity activity;
    public final Ref.ObjectRef rangeHolder;
    public final SimpleDateFormat dateFormat;
    public final Ref.ObjectRef itemsHolder;
    public final ShelfListAdapter adapter;
    public final TextView statusView;
    public final LinearLayout tabs;
    public final float scale;

    public DataLoader(TextView view, MainActivity activity, Ref.ObjectRef rangeHolder, SimpleDateFormat dateFormat, Ref.ObjectRef itemsHolder, ShelfListAdapter adapter, TextView statusView, LinearLayout tabs, float scale) {
        this.view = view;
        this.activity = activity;
        this.rangeHolder = rangeHolder;
        this.dateFormat = dateFormat;
        this.itemsHolder = itemsHolder;
        this.adapter = adapter;
        this.statusView = statusView;
        this.tabs = tabs;
        this.scale = scale;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Serializable result;
        // Any Throwable is caught so that a failure still reaches the UI instead of ending the
        // thread silently.
        try {
            result = ShelfUtilKt.loadBackups(activity);
        } catch (Throwable failure) {
            result = new Result.Failure(failure);
        }
        // view is the status text the caller set to "connecting", and statusView is the summary
        // view from the listener's target; PhoneListTask receives them in that order.
        ShelfUtilKt.runOnUi(activity, new PhoneListTask(result, view, activity, rangeHolder, dateFormat, itemsHolder, adapter, statusView, tabs, scale));
    }
}
