/*
 * Updates progress widgets when invoked, in one of two layouts fixed by the constructor used. The
 * first constructor sets kind 1 and fills a counts label plus a plural summary line. The second
 * sets kind 0 and drives a determinate progress bar with a phase label. invoke always returns
 * Unit.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;


public final class ProgressUpdate implements Function0 {
    public final int kind;
    public final View view;
    public final Object extra;
    public final TextView label;
    public final MainActivity activity;
    public final int max;
    public final int progress;

    public ProgressUpdate(TextView label, MainActivity mainActivity, int max, int progress, TextView countView, Integer count) {
        this.kind = 1;
        this.label = label;
        this.activity = mainActivity;
        this.max = max;
        this.progress = progress;
        this.view = countView;
        this.extra = count;
    }

    public ProgressUpdate(ProgressBar progressBar, int max, int progress, TextView label, MainActivity mainActivity, String phase) {
        this.kind = 0;
        this.view = progressBar;
        this.max = max;
        this.progress = progress;
        this.label = label;
        this.activity = mainActivity;
        this.extra = phase;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default: {
                MainActivity context = this.activity;
                // max goes into the first format argument and progress into the second, the
                // reverse of the bk_progress call below.
                String counts = context.getString(R.string.bk_counts, this.max, this.progress);
                this.label.setText(counts);
                Integer count = (Integer)this.extra;
                // A null count clears the view with ""; otherwise count both picks the plural form
                // and fills its placeholder.
                String recentSummary = count == null ? "" : context.getResources().getQuantityString(R.plurals.bk_have, count, count);
                Intrinsics.checkNotNullExpressionValue(recentSummary, "getQuantityString(...)");
                ((TextView)this.view).setText(recentSummary);
                return Unit.INSTANCE;
            }
            // Case 0 is empty and falls out of the switch into the progress-bar code below.
            case 0: 
        }
        ProgressBar progressBar = (ProgressBar)this.view;
        // Clearing indeterminate first lets the bar show max and progress.
        progressBar.setIndeterminate(false);
        progressBar.setMax(this.max);
        progressBar.setProgress(this.progress);
        String phase = this.activity.getString(R.string.bk_progress, this.progress, this.max, (String)this.extra);
        this.label.setText(phase);
        return Unit.INSTANCE;
    }
}
