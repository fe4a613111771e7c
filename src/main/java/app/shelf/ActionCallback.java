/*
 * Dispatches one of several MainActivity callbacks by the integer mode fixed at construction,
 * casting the single argument to the type that mode expects: an Exception, AppInfo, Map.Entry,
 * List, Boolean or String. Modes 0, 5, 6 and the default change the activity or its Account and
 * return Unit. Modes 1 to 4 compute and return a value: an update check result, a no-markers test
 * or a line of text. The two-argument invoke is separate from the mode: it packs two Long counts
 * into a ProgressUpdater and runs it on the UI thread. Passing an argument of the wrong type for a
 * mode throws ClassCastException.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import android.widget.Toast;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.util.List;
import java.util.Map;

/**
 * One class serves several callbacks, chosen by mode. The one-argument invoke runs the mode's
 * callback and the two-argument invoke reports progress.
 */
public final class ActionCallback implements Function1,
    Function2 {

    /**
     * Selects the branch of the one-argument invoke; any value outside 0 to 6 falls to the default
     * branch, which requests a settings export with a String argument.
     */
    public final int mode;

    public final MainActivity activity;

    public ActionCallback(
        MainActivity activity,
        int mode
    ) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public Object invoke(
        Object arg
    ) {
        switch (mode) {
            case 0: {
                // A null argument means the autosave succeeded, and this branch then does nothing
                // but return Unit.
                Exception error = (Exception) arg;
                MainActivity activity = this.activity;
                // Autosave failed: switch it off and tell the user.
                if (error != null) {
                    // Clearing the URI to the empty string is how autosave is turned off, the same
                    // step SaveCallback takes when a first save fails.
                    activity.getAccount().setAutosaveUri("");
                    Toast.makeText(
                        activity,
                        R.string.autosave_failed,
                        Toast.LENGTH_LONG
                    ).show();
                    // The toast is always shown on failure, but the autosave UI is refreshed only
                    // while the activity is not destroyed.
                    if (!activity.isDestroyed()) {
                        activity.updateAutosaveUi();
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                AppInfo info = (AppInfo) arg;
                MainActivity activity = this.activity;
                // Returns whatever checkForUpdate returns, unchanged.
                return UpdateManager.instance
                    .checkForUpdate(
                        activity, info
                    );
            }
            case 2: {
                AppInfo info = (AppInfo) arg;
                // Yields Boolean true when no markers are stored under the app's package name.
                return NoteStore.instance.getMarkers(
                    this.activity, info.packageName
                ).isEmpty();
            }
            case 3: {
                Map.Entry entry = (Map.Entry) arg;
                // Non-breaking spaces keep each label and its value together.
                return StringsKt.replace(
                    this.activity.getString(
                        ((InstallSource) entry.getKey()).labelRes
                    ) + " " + entry.getValue(),
                    ' ',
                    '\u00a0',
                    false
                );
            }
            case 4: {
                AppInfo info = (AppInfo) arg;
                MainActivity activity = this.activity;
                List tags = NoteStore.instance.getTags(
                    activity, info.packageName
                );
                // Each tag becomes "#tag", joined by single spaces with no prefix, no postfix and
                // no limit (-1), so tags [work, games] give "#work #games".
                String tagsStr = CollectionsKt.joinToString(
                    tags,
                    " ",
                    "",
                    "", -1, "...",
                    (Function1) tag -> "#" + tag
                );
                NoteStore notes = NoteStore.instance;
                String note = notes.getNote(
                    activity, info.packageName
                );
                String statusText = activity.statusOf(info);
                // Empty tag and note strings add nothing, so an app with neither renders as "•
                // Label — pkg — status" with no trailing separator.
                String tagsPart = tagsStr.length() > 0
                    ? " — " + tagsStr
                    : "";
                String notePart = note.length() > 0
                    ? " — " + note
                    : "";
                return "• "
                    + info.label
                    + " — "
                    + info.packageName
                    + " — "
                    + statusText
                    + tagsPart
                    + notePart;
            }
            case 5: {
                // Clearing the selection and refreshing the list happen before the batch state is
                // set, so the list is redrawn without the chosen items marked as selected.
                List chosen = (List) arg;
                MainActivity activity = this.activity;
                activity.selection.clear();
                activity.refreshList();
                activity.batchItems = chosen;
                // An empty choice still replaces batchItems but starts nothing; otherwise the
                // counters restart at zero and the overlay is created only when none exists, so an
                // open overlay is reused.
                if (!chosen.isEmpty()) {
                    activity.batchIndex = 0;
                    activity.batchDone = 0;
                    if (activity.batchOverlay == null) {
                        activity.showBatchOverlay();
                    }
                    this.activity.runBatch();
                }
                return Unit.INSTANCE;
            }
            case 6: {
                boolean value = ((Boolean) arg)
                    .booleanValue();
                // The setting is stored on the account before refreshList is called, so the list
                // is rebuilt after the change.
                Account acct = this.activity.getAccount();
                acct.setShowSystem(
                    value
                );
                this.activity.refreshList();
                return Unit.INSTANCE;
            }
            default: {
                String text = (String) arg;
                ShelfUtilKt.requestSettingsExport(
                    this.activity, text
                );
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public Object invoke(
        Object received,
        Object total
    ) {
        // Both arguments must be boxed Long values; an Integer would throw ClassCastException.
        // runOnUiThread lets this invoke be called from any thread.
        ProgressUpdater task = new ProgressUpdater(
            ((Long) received)
                .longValue(),
            ((Long) total)
                .longValue()
        );
        this.activity.runOnUiThread(task);
        return Unit.INSTANCE;
    }
}
