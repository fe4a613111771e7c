/*
 * Dialog click listener that clears UpdateManager's static pending install callback, whichever
 * button was pressed.
 */
package app.shelf;

import android.content.DialogInterface;

public final class ClearFieldClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UpdateManager.pendingInstallCallback = null;
    }
}
