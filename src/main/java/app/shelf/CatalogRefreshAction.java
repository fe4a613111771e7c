package app.shelf;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync.HapticKind;
import app.sync.Haptics;
import app.sync.Palette;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.text.SimpleDateFormat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * "Refresh now" chip of the catalog dialog: takes the URL in the field as the catalog URL and
 * fetches it at once on a worker thread. The shared busy flag blocks the other buttons meanwhile.
 */
public final class CatalogRefreshAction implements Function0 {
    public final Ref.BooleanRef busy;
    public final TextView status;
    public final EditText url;
    public final Account account;
    public final MainActivity activity;
    public final LinearLayout root;
    public final SimpleDateFormat dateFormat;

    public CatalogRefreshAction(Ref.BooleanRef busy, TextView status, EditText url, Account account, MainActivity activity, LinearLayout root, SimpleDateFormat dateFormat) {
        this.busy = busy;
        this.status = status;
        this.url = url;
        this.account = account;
        this.activity = activity;
        this.root = root;
        this.dateFormat = dateFormat;
    }

    @Override
    public final Object invoke() {
        String address = url.getText().toString().trim();
        if (!ShelfUtilKt.isHttpUrl(address)) {
            status.setTextColor(Palette.warningColor);
            status.setText(R.string.lk_need_url);
            return Unit.INSTANCE;
        }
        busy.element = true;
        account.setSourcesUrl(address);
        status.setTextColor(Palette.secondaryTextColor);
        status.setText(R.string.dav_connecting);
        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            Exception error = null;
            try {
                // Age 0: fetched now whatever the age of the copy.
                NoteStore.instance.checkUpdates(context, 0L);
            } catch (Exception e) {
                error = e;
            }
            final Exception failure = error;
            // The result lands on the dialog's own views, so it is posted through one of them.
            root.post(() -> {
                busy.element = false;
                if (failure != null) {
                    status.setTextColor(Palette.warningColor);
                    status.setText(UpdateManager.instance.describeError(activity, failure));
                    Haptics.performFeedback(HapticKind.ERROR);
                    return;
                }
                ShelfUtilKt.updateCatalogStatus(account, status, activity, dateFormat);
                Haptics.performFeedback(HapticKind.SUCCESS);
                if (!activity.isDestroyed()) {
                    activity.refreshUi();
                }
            });
        }).start();
        return Unit.INSTANCE;
    }
}
