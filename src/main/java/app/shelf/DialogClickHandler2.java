/*
 * A dialog click listener that runs one of five actions by kind: installing a file through a
 * session, choosing an export format and opening the system save-document picker, opening a
 * snapshot, passing a set to a callback, or starting a settings export with or without a
 * passphrase. The values sit in two generic slots that each branch casts back, so the kind has to
 * match what the constructor stored.
 */
package app.shelf;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import io.github.xtratter.appshelf.MainActivity;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Sets kind 4, which reaches the default branch, where first is read as the checkbox and
     * second as the activity.
     */
    public DialogClickHandler2(CheckBox encryptToggle, MainActivity activity) {
        this.kind = 4;
        this.first = encryptToggle;
        this.second = activity;
    }

    /**
     * The parameter order is second, then first, the reverse of the field order.
     */
    public DialogClickHandler2(Object second, Object first, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                UpdateManager.instance.installWithSession((MainActivity) this.second, (File) this.first, false);
                return;
            case 1:
                // which is the picked row, so the list in first must be in the same order as the
                // dialog's items.
                ExportFormat exportFormat = (ExportFormat) ((List) this.first).get(which);
                MainActivity activity = (MainActivity) this.second;
                activity.getClass();
                Intrinsics.checkNotNullParameter(exportFormat, "<set-?>");
                activity.exportFormat = exportFormat;
                // The file name offered to the picker is built as AppShelf-, the formatted current
                // time, a dot and the chosen format's extension.
                String timestamp = SnapshotCodec.formatTimestamp(System.currentTimeMillis());
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                // The MIME type and extension both come from the format just stored on the
                // activity. The picker's result is delivered to the activity with request code 1,
                // and the chosen format stays in activity.exportFormat after this call.
                intent.setType(activity.exportFormat.mimeType);
                intent.putExtra("android.intent.extra.TITLE", "AppShelf-" + timestamp + "." + activity.exportFormat.extension);
                activity.startActivityForResult(intent, 1);
                return;
            case 2:
                ((MainActivity) this.second).openSnapshot((Snapshot) this.first);
                return;
            case 3:
                ((Function1) this.second).invoke((HashSet) this.first);
                return;
            default:
                boolean isChecked = ((CheckBox) this.first).isChecked();
                MainActivity owner = (MainActivity) this.second;
                // Unticked, the export is requested right away with null as the second argument.
                // Ticked, a passphrase dialog is shown first, and an ActionCallback of kind 7 is
                // handed to it as the callback.
                if (!isChecked) {
                    ShelfUtilKt.requestSettingsExport(owner, null);
                    return;
                }
                ActionCallback actionCallback = new ActionCallback(owner, 7);
                Intrinsics.checkNotNullParameter(owner, "a");
                ShelfUtilKt.showPassphraseDialog(owner, true, actionCallback);
                return;
        }
    }
}
