/*
 * Reports the outcome of a save once it completes: a null argument means success and an Exception
 * means failure. Mode 0 handles a one-off save, playing success or error haptics and showing a
 * saved-to or failure toast. Any other mode confirms that autosave was enabled for the URI, clears
 * the autosave URI on failure and then always updates the autosave UI.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.net.Uri;
import android.widget.Toast;

import app.sync.Haptics;
import app.sync.HapticKind;
import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

public final class SaveCallback implements Function1 {

    public final int mode;

    public final MainActivity activity;

    public final Uri uri;

    public SaveCallback(
        MainActivity activity,
        Uri uri,
        int mode
    ) {
        this.mode = mode;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final Object invoke(
        Object result
    ) {
        // Any argument other than null or an Exception throws ClassCastException here.
        Exception error = (Exception) result;
        Uri uri = this.uri;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                Haptics.performFeedback(
                    error == null
                        ? HapticKind.SUCCESS
                        : HapticKind.ERROR
                );
                // On success the toast names the target through ShelfUtilKt.getDisplayName of the
                // URI; on failure it shows the exception's message.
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
                // No haptic feedback is played in this mode, unlike mode 0.
                Toast.makeText(
                    activity,
                    error == null
                        ? activity.getString(
                            R.string.autosave_enabled,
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
                // A failed first save turns autosave off again.
                if (error != null) {
                    activity.getAccount().setAutosaveUri("");
                }
                // Runs after success as well as failure, so the autosave UI is refreshed in both
                // cases.
                activity.updateAutosaveUi();
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
