/*
 * Drives Update all in two steps chosen by kind. Kind 0 builds a confirmation dialog that lists
 * each pending UpdateItem with its version change, and any other kind starts the queued run
 * through UpdateQueue.startUpdateAll. The confirm button passes the same list to a
 * ListActionClick. startUpdateAll hands a kind-1 instance to the install-permission request, and
 * invoking that instance calls startUpdateAll again with the same items. Kind 0 casts every entry,
 * so the list must hold UpdateItem objects.
 */
package app.shelf;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.sync.Palette;
import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class ConfirmUpdateAllTask implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final ArrayList items;
    public ConfirmUpdateAllTask(int kind, MainActivity activity, ArrayList items) {
        this.kind = kind;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
         ArrayList items = this.items;
        switch (kind) {
            case 0:
                // Throws if the activity is null; the result itself is unused.
                activity.getClass();
                LinearLayout list = new LinearLayout(activity);
                list.setOrientation(LinearLayout.VERTICAL);
                // Sets 24dp padding on both sides and 4dp on top, each converted to pixels and
                // truncated to int.
                list.setPadding((int) Palette.dpToPx(activity, 24.0f), (int) Palette.dpToPx(activity, 4.0f), (int) Palette.dpToPx(activity, 24.0f), 0);

                for (UpdateItem item : (ArrayList<UpdateItem>) items) {
                    LinearLayout row = new LinearLayout(activity);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setMinimumHeight((int) Palette.dpToPx(activity, 40.0f));

                    TextView label = new TextView(activity);
                    label.setText(item.label);
                    label.setTextSize(15.0f);
                    label.setTextColor(Palette.textColor);
                    label.setMaxLines(1);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    // Width 0 with weight 1 lets the label take whatever space the version text
                    // leaves, and a long label is cut to one line with an ending ellipsis so the
                    // versions stay visible.
                    row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                    TextView versions = new TextView(activity);
                    versions.setText(item.fromVersion + " → " + item.toVersion);
                    versions.setTextSize(14.0f);
                    versions.setTypeface(Palette.mediumTypeface);
                    versions.setTextColor(Palette.accentColor);
                    versions.setPadding((int) Palette.dpToPx(activity, 12.0f), 0, 0, 0);
                    row.addView(versions);

                    list.addView(row);
                }

                // The title fills the item count into upd_all_confirm, so three items give that
                // string with 3 in it.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.upd_all_confirm, items.size()));
                // The rows sit in a ScrollView so a long list can scroll inside the dialog.
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(list);
                // Confirming passes the same items to ListActionClick with kind 1, while cancel
                // only closes the dialog.
                AlertDialog dialog = builder.setView(scrollView).setPositiveButton(R.string.upd_all_go, new ListActionClick(1, activity, items)).setNegativeButton(android.R.string.cancel, null).show();
                Intrinsics.checkNotNull(dialog);
                UpdateManager.styleDialog(dialog);
                return Unit.INSTANCE;
            default:
                // Starts the run; with an empty list, startUpdateAll returns at once.
                UpdateQueue.startUpdateAll(activity, items);
                return Unit.INSTANCE;
        }
    }
}
