/*
 * Clears the activity's dialogShowing flag whenever a dialog this listener is attached to is
 * dismissed.
 */
package app.shelf;

import android.content.DialogInterface;

import io.github.xtratter.appshelf.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
	public final MainActivity activity;

	public DismissListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		this.activity.dialogShowing = false;
	}
}
