/*
 * Handles a tap on a row of the app list, ignoring items that are not AppRow. While a selection
 * exists, the tap toggles the package in the selection under the same snapshot rule as the
 * long-click listener, then ticks and refreshes the list. Otherwise it gives tap feedback and
 * opens the app's details, built from infoFor.
 */
package app.shelf;

import android.view.View;
import android.widget.AdapterView;

import app.sync.HapticKind;
import app.sync.Haptics;

import io.github.xtratter.appshelf.MainActivity;


public final class AppItemClickListener implements AdapterView.OnItemClickListener {
	public final MainActivity activity;

	public AppItemClickListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
		Object itemAtPosition = adapterView.getItemAtPosition(position);
		AppRow row = itemAtPosition instanceof AppRow ? (AppRow) itemAtPosition : null;
		if (row != null) {
			MainActivity mainActivity = this.activity;
			AppInfo appInfo = row.app;
			// A non-empty selection puts the list into selection mode, so taps toggle instead of
			// opening details.
			if (!mainActivity.selection.isEmpty()) {
				Snapshot snapshot = mainActivity.openedSnapshot;
				String packageName = appInfo.packageName;
				// Toggling is allowed only with no snapshot, or with nothing pending and the
				// package outside installedPackages.
				if (snapshot == null || (mainActivity.pending.isEmpty() && !mainActivity.installedPackages.contains(packageName))) {
					// remove returns false when the package was absent, so this pair of calls both
					// unselects and selects.
					if (!mainActivity.selection.remove(packageName)) {
						mainActivity.selection.add(packageName);
					}
					Haptics.performFeedback(HapticKind.TICK);
					mainActivity.refreshList();
					return;
				}
				// A blocked toggle returns with no haptics and no refresh.
				return;
			}
			Haptics.performFeedback(HapticKind.TAP);
			ShelfUtilKt.showAppDetails(mainActivity, row, mainActivity.infoFor(appInfo));
		}
	}
}
