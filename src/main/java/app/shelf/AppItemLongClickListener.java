/*
 * Starts or extends a selection on long-press. It toggles the pressed app's package in the
 * activity's selection under the same snapshot rule as a tap in selection mode. It reports the
 * event as consumed only when the toggle happened.
 */
package app.shelf;

import android.view.View;
import android.widget.AdapterView;

import app.sync.HapticKind;
import app.sync.Haptics;

import io.github.xtratter.appshelf.MainActivity;


public final class AppItemLongClickListener implements AdapterView.OnItemLongClickListener {
	public final MainActivity activity;

	public AppItemLongClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
		Object item = adapterView.getItemAtPosition(position);
		AppRow row = item instanceof AppRow ? (AppRow) item : null;
		if (row == null) {
			// Returning false leaves the long-press unconsumed for items that are not AppRow.
			return false;
		}
		AppInfo appInfo = row.app;
		MainActivity mainActivity = this.activity;
		Snapshot snapshot = mainActivity.openedSnapshot;
		String packageName = appInfo.packageName;
		// With a snapshot opened, only packages outside installedPackages may be toggled, and only
		// while nothing is pending.
		if (snapshot == null || (mainActivity.pending.isEmpty() && !mainActivity.installedPackages.contains(packageName))) {
			if (!mainActivity.selection.remove(packageName)) {
				mainActivity.selection.add(packageName);
			}
			Haptics.performFeedback(HapticKind.TICK);
			mainActivity.refreshList();
			return true;
		}
		return false;
	}
}
