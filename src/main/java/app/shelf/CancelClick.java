package app.shelf;

import kotlin.jvm.functions.Function0;

import android.content.DialogInterface;

import java.io.File;

/**
 * Cancel button of a dialog. Kind 1 deletes the downloaded file it was given; any other kind runs
 * its action (kind 4: reopen the app details).
 */
public final class CancelClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public CancelClick(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 1:
                ((File) this.target).delete();
                return;
            default:
                ((Function0) this.target).invoke();
                return;
        }
    }
}
