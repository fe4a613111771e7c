package app.shelf;

import kotlin.Result;
import kotlin.jvm.internal.Ref;

import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;

/**
 * Loads backups off the UI thread, then posts PhoneListTask to the UI thread. The task receives
 * either the result or the caught throwable, with every view reference passed through unchanged.
 */
public final class DataLoader implements Runnable {
    public final TextView view;
    public final MainActivity activity;
    public final Ref.ObjectRef holder;
    public final SimpleDateFormat dateFormat;
    public final Ref.ObjectRef sink;
    public final ShelfListAdapter adapter;
    public final TextView statusView;
    public final LinearLayout layout;
    public final float scale;

    public DataLoader(TextView view, MainActivity activity, Ref.ObjectRef holder, SimpleDateFormat dateFormat, Ref.ObjectRef sink, ShelfListAdapter adapter, TextView statusView, LinearLayout layout, float scale) {
        this.view = view;
        this.activity = activity;
        this.holder = holder;
        this.dateFormat = dateFormat;
        this.sink = sink;
        this.adapter = adapter;
        this.statusView = statusView;
        this.layout = layout;
        this.scale = scale;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.activity;
        Serializable result;
        try {
            result = ShelfUtilKt.loadBackups(activity);
        } catch (Throwable failure) {
            result = new Result.Failure(failure);
        }
        ShelfUtilKt.runOnUi(activity, new PhoneListTask(result, view, activity, holder, dateFormat, sink, adapter, statusView, layout, scale));
    }
}
