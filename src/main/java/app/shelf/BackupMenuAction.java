package app.shelf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.util.ArrayList;

/**
 * Menu actions dispatched by mode. Modes 3 and 6 build submenus that create further actions. Any
 * mode above 7, including 8, falls through to a sync.
 */
public final class BackupMenuAction implements k.a_2 {
    public final int mode;
    public final MainActivity activity;

    public BackupMenuAction(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object a() {
        MainActivity activity;
        switch (this.mode) {
            case 0:
                activity = this.activity;
                l.g_2.e(activity, "<this>");
                // An empty autosave URI string means autosave is off. The disable and "other"
                // buttons are offered only when a URI is set.
                boolean z = activity.getSettings().getAutosaveUri().length() > 0;
                AlertDialog.Builder title = new AlertDialog.Builder(activity).setTitle(R.string.autosave);
                if (z) {
                    Object[] objArr = new Object[1];
                    Uri parse = Uri.parse(activity.getSettings().getAutosaveUri());
                    l.g_2.d(parse, "parse(...)");
                    objArr[0] = ShelfUtilKt.getDisplayName(activity, parse);
                    title.setMessage(activity.getString(R.string.autosave_is_on, objArr)).setPositiveButton(R.string.autosave_disable, new DialogActionListener(activity, 1)).setNeutralButton(R.string.autosave_other, new DialogActionListener(activity, 2));
                } else {
                    title.setMessage(R.string.autosave_explain).setPositiveButton(R.string.autosave_choose, new DialogActionListener(activity, 3));
                }
                AlertDialog show = title.setNegativeButton(android.R.string.cancel, null).show();
                l.g_2.b(show);
                UpdateManager.styleDialog(show);
                return c.g_2.c;
            case 1:
                ShelfUtilKt.showBackupDialog(this.activity);
                return c.g_2.c;
            case 2:
                ShelfUtilKt.showSaveRestoreDialog(this.activity);
                return c.g_2.c;
            case 3:
                MainActivity mainActivity = this.activity;
                Account snapshotSettings = new Account(mainActivity);
                ArrayList arrayList = new ArrayList();
                String string = mainActivity.getString(R.string.sv_r_list_file);
                l.g_2.d(string, "getString(...)");
                // The file option always comes first. The server option is added only when a
                // server URL is configured, so the list has two or three entries.
                arrayList.add(new c.b_2(string, new BackupMenuAction(mainActivity, 4)));
                if (snapshotSettings.getServerUrl().length() > 0) {
                    String string2 = mainActivity.getString(R.string.sv_r_list_server);
                    l.g_2.d(string2, "getString(...)");
                    arrayList.add(new c.b_2(string2, new BackupMenuAction(mainActivity, 5)));
                }
                String string3 = mainActivity.getString(R.string.sv_r_settings);
                l.g_2.d(string3, "getString(...)");
                arrayList.add(new c.b_2(string3, new BackupMenuAction(mainActivity, 6)));
                ShelfUtilKt.showListDialog(R.string.sv_restore, mainActivity, arrayList);
                return c.g_2.c;
            case 4:
                l.g_2.e(this.activity, "<this>");
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/json", "text/csv", "text/comma-separated-values", "text/plain", "application/octet-stream"});
                // Request code 3 is how the chosen document is told apart from other activity
                // results.
                this.activity.startActivityForResult(intent, 3);
                return c.g_2.c;
            case 5:
                MainActivity mainActivity2 = this.activity;
                l.g_2.e(mainActivity2, "a");
                Account snapshotSettings2 = new Account(mainActivity2);
                // The toast covers the wait while BackupLoader lists server backups on a new
                // thread. The (Account, MainActivity) constructor selects its mode 1.
                Toast.makeText(mainActivity2, R.string.dav_connecting, 0).show();
                new Thread(new BackupLoader(snapshotSettings2, mainActivity2)).start();
                return c.g_2.c;
            case 6:
                activity = this.activity;
                l.g_2.e(activity, "a");
                Account snapshotSettings3 = new Account(activity);
                // Index 0 is always the file option. Index 1 exists only with a server URL, so the
                // mode 8 listener receives indexes in that order.
                ArrayList arrayList2 = new ArrayList(new d.f_2(new String[]{activity.getString(R.string.open_from_file)}));
                if (snapshotSettings3.getServerUrl().length() > 0) {
                    arrayList2.add(activity.getString(R.string.open_from_server));
                }
                AlertDialog show2 = new AlertDialog.Builder(activity).setTitle(R.string.st_restore).setItems((CharSequence[]) arrayList2.toArray(new String[0]), new DialogActionListener(activity, 8)).setNegativeButton(android.R.string.cancel, null).show();
                l.g_2.b(show2);
                UpdateManager.styleDialog(show2);
                return c.g_2.c;
            case 7:
                MainActivity mainActivity3 = this.activity;
                // Mode 7 reopens the save/restore dialog through runAction instead of showing it
                // directly.
                mainActivity3.runAction(new BackupMenuAction(mainActivity3, 2));
                return c.g_2.c;
            default:
                return UpdateManager.defaultInstance.performSync(this.activity, false);
        }
    }
}
