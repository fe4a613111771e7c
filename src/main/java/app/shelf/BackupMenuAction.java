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

/**
 * Menu actions dispatched by mode. Modes 3 and 6 build submenus that create further actions. Any
 * mode above 7, including 8, falls through to a sync.
 */
public final class BackupMenuAction implements Function0 {
    public final int mode;
    public final MainActivity activity;

    public BackupMenuAction(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        MainActivity activity;
        switch (this.mode) {
            case 0:
                activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "<this>");
                // An empty autosave URI string means autosave is off. The disable and "other"
                // buttons are offered only when a URI is set.
                boolean z = activity.getAccount().getAutosaveUri().length() > 0;
                AlertDialog.Builder title = new AlertDialog.Builder(activity).setTitle(R.string.autosave);
                if (z) {
                    Object[] objArr = new Object[1];
                    Uri parse = Uri.parse(activity.getAccount().getAutosaveUri());
                    Intrinsics.checkNotNullExpressionValue(parse, "parse(...)");
                    objArr[0] = ShelfUtilKt.getDisplayName(activity, parse);
                    title.setMessage(activity.getString(R.string.autosave_is_on, objArr)).setPositiveButton(R.string.autosave_disable, new DialogActionListener(activity, 1)).setNeutralButton(R.string.autosave_other, new DialogActionListener(activity, 2));
                } else {
                    title.setMessage(R.string.autosave_explain).setPositiveButton(R.string.autosave_choose, new DialogActionListener(activity, 3));
                }
                AlertDialog show = title.setNegativeButton(android.R.string.cancel, null).show();
                Intrinsics.checkNotNull(show);
                UpdateManager.styleDialog(show);
                return Unit.INSTANCE;
            case 1:
                ShelfUtilKt.showBackupDialog(this.activity);
                return Unit.INSTANCE;
            case 2:
                ShelfUtilKt.showSaveRestoreDialog(this.activity);
                return Unit.INSTANCE;
            case 3:
                MainActivity mainActivity = this.activity;
                Account snapshotSettings = new Account(mainActivity);
                ArrayList arrayList = new ArrayList();
                String string = mainActivity.getString(R.string.sv_r_list_file);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                // The file option always comes first. The server option is added only when a
                // server URL is configured, so the list has two or three entries.
                arrayList.add(new Pair(string, new BackupMenuAction(mainActivity, 4)));
                if (snapshotSettings.getServerUrl().length() > 0) {
                    String string2 = mainActivity.getString(R.string.sv_r_list_server);
                    Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                    arrayList.add(new Pair(string2, new BackupMenuAction(mainActivity, 5)));
                }
                String string3 = mainActivity.getString(R.string.sv_r_settings);
                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                arrayList.add(new Pair(string3, new BackupMenuAction(mainActivity, 6)));
                ShelfUtilKt.showListDialog(R.string.sv_restore, mainActivity, arrayList);
                return Unit.INSTANCE;
            case 4:
                Intrinsics.checkNotNullParameter(this.activity, "<this>");
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/json", "text/csv", "text/comma-separated-values", "text/plain", "application/octet-stream"});
                // Request code 3 is how the chosen document is told apart from other activity
                // results.
                this.activity.startActivityForResult(intent, 3);
                return Unit.INSTANCE;
            case 5:
                MainActivity mainActivity2 = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity2, "a");
                Account snapshotSettings2 = new Account(mainActivity2);
                // The toast covers the wait while BackupLoader lists server backups on a new
                // thread. The (Account, MainActivity) constructor selects its mode 1.
                Toast.makeText(mainActivity2, R.string.dav_connecting, 0).show();
                new Thread(new BackupLoader(snapshotSettings2, mainActivity2)).start();
                return Unit.INSTANCE;
            case 6:
                activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "a");
                Account snapshotSettings3 = new Account(activity);
                // Index 0 is always the file option. Index 1 exists only with a server URL, so the
                // mode 8 listener receives indexes in that order.
                ArrayList arrayList2 = new ArrayList(Arrays.asList(new String[]{activity.getString(R.string.open_from_file)}));
                if (snapshotSettings3.getServerUrl().length() > 0) {
                    arrayList2.add(activity.getString(R.string.open_from_server));
                }
                AlertDialog show2 = new AlertDialog.Builder(activity).setTitle(R.string.st_restore).setItems((CharSequence[]) arrayList2.toArray(new String[0]), new DialogActionListener(activity, 8)).setNegativeButton(android.R.string.cancel, null).show();
                Intrinsics.checkNotNull(show2);
                UpdateManager.styleDialog(show2);
                return Unit.INSTANCE;
            case 7:
                MainActivity mainActivity3 = this.activity;
                // Mode 7 reopens the save/restore dialog through runAction instead of showing it
                // directly.
                mainActivity3.runAction(new BackupMenuAction(mainActivity3, 2));
                return Unit.INSTANCE;
            default:
                return UpdateManager.instance.performSync(this.activity, false);
        }
    }
}
