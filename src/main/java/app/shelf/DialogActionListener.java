/*
 * Dialog click listener for several MainActivity settings actions, with kind choosing the action
 * and all of them working through the activity's Account and helper methods. Network work such as
 * loading a backup or refreshing sources runs on a new thread after a connecting toast, so the
 * click returns at once.
 */
package app.shelf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.Toast;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;


public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                try {
                    // Tries the unknown-sources settings screen for this package first, falling
                    // back to the general screen if starting it throws.
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) {
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES"));
                }
                break;
            case 1:
                try {
                    // Releases both the read and write persistable grants on the stored autosave
                    // URI, ignoring any failure.
                    activity.getContentResolver().releasePersistableUriPermission(Uri.parse(activity.getAccount().getAutosaveUri()), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception e) {
                }
                // Cleared even when releasing the permission failed, so the stored autosave file is
                // always forgotten before the autosave card is updated.
                activity.getAccount().setAutosaveUri("");
                activity.updateAutosaveUi();
                break;
            // Kinds 2 and 3 make the same export request.
            case 2:
            case 3:
                ShelfUtilKt.requestExportFile(activity);
                break;
            case 4:
            {
                Account account = new Account(activity);
                Toast.makeText(activity, R.string.dav_connecting, Toast.LENGTH_SHORT).show();
                new Thread(new BackupLoader(activity, account)).start();
                break;
            }
            case 5:
            {
                // Resets the sources address to the fixed default, then refreshes on a worker
                // thread, passing false and a one-day interval to DeferredRefreshTask.
                activity.getAccount().setSourcesUrl("https://appshelf-sources.example/main/sources.json");
                Context applicationContext = activity.getApplicationContext();
                new Thread(new DeferredRefreshTask(activity, applicationContext, false, DateUtils.DAY_IN_MILLIS)).start();
                break;
            }
            case 6:
            {
                // An empty string clears the sources address; nothing is refreshed here.
                activity.getAccount().setSourcesUrl("");
                break;
            }
            case 7:
            {
                activity.leaveSnapshot();
                break;
            }
            default:
                // Button 0 opens the local picker; any other button shows the connecting toast and
                // starts DeferredRefreshTask on a worker thread.
                if (which == 0) {
                    // let the user pick a local file, result arrives with request code 7
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    // Any MIME type is accepted; only openable documents are offered.
                    intent.setType("*/*");
                    activity.startActivityForResult(intent, 7);
                } else {
                    Toast.makeText(activity, R.string.dav_connecting, Toast.LENGTH_SHORT).show();
                    new Thread(new MainActivityTask(activity, 7)).start();
                }
                break;
        }
    }

    /**
     * Every kind above 7 reaches the default branch.
     */
    public DialogActionListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
