/*
 * Handles two kinds of click on the history screen, which share its state: the range and items
 * holders, date format, adapter, summary view, tabs and scale. Mode 0 sets the status text to
 * "connecting" and starts a new Thread running DataLoader, which later posts PhoneListTask. Mode 1
 * stores the chosen HistoryRange in the shared range holder, ticks the haptics and rebuilds the
 * history view on the calling thread.
 */
package app.shelf;

import kotlin.jvm.internal.Ref;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync.HapticKind;
import app.sync.Haptics;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.text.SimpleDateFormat;

public final class SyncOnClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final MainActivity activity;
    public final Ref.ObjectRef rangeHolder;
    public final SimpleDateFormat dateFormat;
    public final Ref.ObjectRef itemsHolder;
    public final ShelfListAdapter adapter;
    public final TextView statusView;
    public final LinearLayout tabs;
    public final float scale;

    /**
     * Mode 0 keeps the status text in statusView and the summary view in target.
     */
    public SyncOnClickListener(TextView statusTextView, MainActivity activity, Ref.ObjectRef rangeHolder, SimpleDateFormat dateFormat, Ref.ObjectRef itemsHolder, ShelfListAdapter adapter, TextView summaryView, LinearLayout tabs, float scale) {
        this.mode = 0;
        this.statusView = statusTextView;
        this.activity = activity;
        this.rangeHolder = rangeHolder;
        this.dateFormat = dateFormat;
        this.itemsHolder = itemsHolder;
        this.adapter = adapter;
        this.target = summaryView;
        this.tabs = tabs;
        this.scale = scale;
    }

    /**
     * Mode 1 keeps the range in target and the summary view in statusView, so statusView holds a
     * different view in each mode.
     */
    public SyncOnClickListener(Ref.ObjectRef rangeHolder, HistoryRange range, MainActivity activity, SimpleDateFormat dateFormat, Ref.ObjectRef itemsHolder, ShelfListAdapter adapter, TextView summaryView, LinearLayout tabs, float scale) {
        this.mode = 1;
        this.rangeHolder = rangeHolder;
        this.target = range;
        this.activity = activity;
        this.dateFormat = dateFormat;
        this.itemsHolder = itemsHolder;
        this.adapter = adapter;
        this.statusView = summaryView;
        this.tabs = tabs;
        this.scale = scale;
    }

    @Override
    public final void onClick(View view) {
        Object target = this.target;
        switch (this.mode) {
            case 0:
                TextView status = this.statusView;
                // The text is set before the thread starts, so it shows while loading. Each click
                // starts another thread.
                status.setText(R.string.dav_connecting);
                new Thread(new DataLoader(status, this.activity, this.rangeHolder, this.dateFormat, this.itemsHolder, this.adapter, (TextView) target, this.tabs, this.scale)).start();
                return;
            default:
                // The selected item is stored on the rangeHolder before the history view is built, so
                // the view is built for this item.
                this.rangeHolder.element = (HistoryRange) target;
                Haptics.performFeedback(HapticKind.TICK);
                ShelfUtilKt.buildHistoryView(this.rangeHolder, this.activity, this.dateFormat, this.itemsHolder, this.adapter, this.statusView, this.tabs, this.scale);
                return;
        }
    }
}
