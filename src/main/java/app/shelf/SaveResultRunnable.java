/*
 * Runnable that holds a finished save's outcome, an error that is null on success, together with
 * the target URI, and reports it when run. Unlike SaveCallback, which takes the result as an
 * argument, the result is captured at construction. Both modes show the same saved-to or failure
 * toast.
 */
package app.shelf;

import android.net.Uri;
import android.widget.Toast;

import app.sync.Haptics;
import app.sync.HapticKind;
import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

public final class SaveResultRunnable implements Runnable {

    public final int mode;

    public final MainActivity activity;

    public final Exception error;

    public final Uri uri;

    public SaveResultRunnable(
        MainActivity activity,
        Exception error,
        Uri uri,
        int mode
    ) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
        this.uri = uri;
    }

    @Override
    public final void run() {
        Exception error = this.error;
        Uri uri = this.uri;
        MainActivity activity = this.activity;
        // Mode 0 only shows a toast. Other modes also clear exportPassphrase, record the time on
        // success and give haptic feedback.
        switch (mode) {
            case 0: {
                Toast.makeText(
                    activity,
                    error == null
                        ? activity.getString(
                            R.string.saved_to,
                            ShelfUtilKt.getDisplayName(
                                activity, uri
                            )
                        )
                        : activity.getString(
                            R.string.save_failed,
                            error.getMessage()
                        ),
                    Toast.LENGTH_LONG
                ).show();
                break;
            }
            default: {
                // Cleared on failure as well, so the activity never keeps the passphrase once this
                // runs in a non-zero mode.
                activity.exportPassphrase = null;
                // Remember when the last successful save happened.
                if (error == null) {
                    // System.currentTimeMillis is wall-clock time, so the recorded value moves
                    // with changes to the device clock.
                    long now = System.currentTimeMillis();
                    Account account = activity.getAccount();
                    account.setLastAutosave(
                        now
                    );
                }
                Haptics.performFeedback(
                    error == null
                        ? HapticKind.SUCCESS
                        : HapticKind.ERROR
                );
                // The text is chosen the same way as in mode 0: saved_to with the display name on
                // success, save_failed with the exception message otherwise.
                Toast.makeText(
                    activity,
                    error == null
                        ? activity.getString(
                            R.string.saved_to,
                            ShelfUtilKt.getDisplayName(
                                activity, uri
                            )
                        )
                        : activity.getString(
                            R.string.save_failed,
                            error.getMessage()
                        ),
                    Toast.LENGTH_LONG
                ).show();
                break;
            }
        }
    }
}
