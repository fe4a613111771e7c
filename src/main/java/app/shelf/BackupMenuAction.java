/*
 * Menu actions for the backup and restore screens, with the mode choosing which one runs. Modes 0
 * and 6 build dialogs whose buttons and items are handled by DialogActionListener modes 1, 2, 3
 * and 8. Mode 3 builds a restore list whose entries are new BackupMenuAction instances with modes
 * 4, 5 and 6, and mode 7 hands mode 2 to activity.runAction. The remaining modes open the backup
 * dialog, open the save/restore dialog, launch a document picker, start a server listing thread,
 * or run a sync. Every mode returns Unit except the default, which returns whatever performSync
 * returns.
 */
package app.shelf;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.util.ArrayList;
import java.util.Arrays;

public final class BackupMenuAction implements Function0 {
    public final int mode;
    public final MainActivity activity;

    public BackupMenuAction(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        MainActivity activity;
        switch (this.mode) {
            case 0:
                activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "<this>");
                // An empty autosave URI means autosave is off.
                boolean autosaveOn = activity.getAccount().getAutosaveUri().length() > 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.autosave);
                // When on, the dialog names the current target and offers disable (listener mode
                // 1) or pick another (mode 2). When off, it explains autosave and offers choose
                // (mode 3).
                if (autosaveOn) {
                    Uri uri = Uri.parse(activity.getAccount().getAutosaveUri());
                    Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                    String displayName = ShelfUtilKt.getDisplayName(activity, uri);
                    builder.setMessage(activity.getString(R.string.autosave_is_on, displayName)).setPositiveButton(R.string.autosave_disable, new DialogActionListener(activity, 1)).setNeutralButton(R.string.autosave_other, new DialogActionListener(activity, 2));
                } else {
                    builder.setMessage(R.string.autosave_explain).setPositiveButton(R.string.autosave_choose, new DialogActionListener(activity, 3));
                }
                // Cancel has a null listener, so it only dismisses. show() returns the dialog,
                // which is then styled.
                AlertDialog autosaveDialog = builder.setNegativeButton(android.R.string.cancel, null).show();
                Intrinsics.checkNotNull(autosaveDialog);
                UpdateManager.styleDialog(autosaveDialog);
                return Unit.INSTANCE;
            case 1:
                ShelfUtilKt.showBackupDialog(this.activity);
                return Unit.INSTANCE;
            case 2:
                ShelfUtilKt.showSaveRestoreDialog(this.activity);
                return Unit.INSTANCE;
            case 3:
                activity = this.activity;
                // The account is built fresh from the activity here rather than read from
                // activity.getAccount().
                Account account = new Account(activity);
                ArrayList options = new ArrayList();
                String fileLabel = activity.getString(R.string.sv_r_list_file);
                Intrinsics.checkNotNullExpressionValue(fileLabel, "getString(...)");
                // The list is always "file" first, then "server" only when a server URL is set,
                // then "settings", giving two or three entries.
                options.add(new Pair(fileLabel, new BackupMenuAction(activity, 4)));
                if (account.getServerUrl().length() > 0) {
                    String serverLabel = activity.getString(R.string.sv_r_list_server);
                    Intrinsics.checkNotNullExpressionValue(serverLabel, "getString(...)");
                    options.add(new Pair(serverLabel, new BackupMenuAction(activity, 5)));
                }
                String settingsLabel = activity.getString(R.string.sv_r_settings);
                Intrinsics.checkNotNullExpressionValue(settingsLabel, "getString(...)");
                options.add(new Pair(settingsLabel, new BackupMenuAction(activity, 6)));
                ShelfUtilKt.showListDialog(R.string.sv_restore, activity, options);
                return Unit.INSTANCE;
            case 4:
                Intrinsics.checkNotNullParameter(this.activity, "<this>");
                // Opens the system document picker for a single openable file. Request code 3 is
                // what the activity's result callback receives for this pick.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/json", "text/csv", "text/comma-separated-values", "text/plain", "application/octet-stream"});
                this.activity.startActivityForResult(intent, 3);
                return Unit.INSTANCE;
            case 5:
                activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "a");
                Account serverAccount = new Account(activity);
                // The toast is shown before the thread starts. BackupLoader(account, activity) is
                // mode 1, which lists backup groups off the UI thread.
                Toast.makeText(activity, R.string.dav_connecting, Toast.LENGTH_SHORT).show();
                new Thread(new BackupLoader(serverAccount, activity)).start();
                return Unit.INSTANCE;
            case 6:
                activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "a");
                Account restoreAccount = new Account(activity);
                // "From file" is always item 0, and "from server" is item 1 only when a server URL
                // is set. DialogActionListener mode 8 receives the clicked index.
                ArrayList sources = new ArrayList(Arrays.asList(new String[]{activity.getString(R.string.open_from_file)}));
                if (restoreAccount.getServerUrl().length() > 0) {
                    sources.add(activity.getString(R.string.open_from_server));
                }
                AlertDialog restoreDialog = new AlertDialog.Builder(activity).setTitle(R.string.st_restore).setItems((CharSequence[]) sources.toArray(new String[0]), new DialogActionListener(activity, 8)).setNegativeButton(android.R.string.cancel, null).show();
                Intrinsics.checkNotNull(restoreDialog);
                UpdateManager.styleDialog(restoreDialog);
                return Unit.INSTANCE;
            case 7:
                activity = this.activity;
                // Runs mode 2 (the save/restore dialog) through the activity's runAction rather
                // than calling it directly.
                activity.runAction(new BackupMenuAction(activity, 2));
                return Unit.INSTANCE;
            default:
                // Mode 8 and any other unlisted mode run a sync with false as its second argument
                // and return its result unchanged.
                return UpdateManager.instance.performSync(this.activity, false);
        }
    }
}
