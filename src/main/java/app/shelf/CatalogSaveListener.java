package app.shelf;

import android.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.sync.Palette;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import kotlin.jvm.internal.Ref;

/**
 * Save button of the catalog dialog. An empty URL turns the catalog off; anything else must be an
 * http(s) address. A changed URL is fetched in the background and the list reloads when links
 * changed.
 */
public final class CatalogSaveListener implements View.OnClickListener {
    public final Ref.BooleanRef busy;
    public final AlertDialog dialog;
    public final EditText url;
    public final TextView status;
    public final Account account;
    public final MainActivity activity;

    public CatalogSaveListener(Ref.BooleanRef busy, AlertDialog dialog, EditText url, TextView status, Account account, MainActivity activity) {
        this.busy = busy;
        this.dialog = dialog;
        this.url = url;
        this.status = status;
        this.account = account;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // A refresh still running keeps the dialog open.
        if (busy.element) {
            return;
        }
        String address = url.getText().toString().trim();
        if (address.length() > 0 && !ShelfUtilKt.isHttpUrl(address)) {
            status.setTextColor(Palette.warningColor);
            status.setText(R.string.lk_need_url);
            return;
        }
        boolean changed = !address.equals(NoteStore.instance.catalogUrl(activity));
        account.setSourcesUrl(address);
        dialog.dismiss();
        if (changed) {
            // A day's maximum age; a new URL is fetched whatever the age.
            new Thread(new DeferredRefreshTask(activity, activity.getApplicationContext(), false, DateUtils.DAY_IN_MILLIS)).start();
        }
    }
}
