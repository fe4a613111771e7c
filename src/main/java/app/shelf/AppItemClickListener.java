package app.shelf;

import android.view.View;
import android.widget.AdapterView;

import app.sync.Analytics;
import app.sync.HapticKind;
import app.sync.Haptics;

import io.github.xtratter.appshelf.MainActivity;

import java.lang.ref.WeakReference;
import java.util.Set;

public final class AppItemClickListener implements AdapterView.OnItemClickListener {
	public final MainActivity activity;

	public AppItemClickListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
		WeakReference weakReference = MainActivity.instanceRef;
		Object itemAtPosition = adapterView.getItemAtPosition(i);
		FileEntry2 row2 = itemAtPosition instanceof FileEntry2 ? (FileEntry2) itemAtPosition : null;
		if (row2 != null) {
			MainActivity mainActivity = this.activity;
			AppInfo appInfo = row2.file;
			if (!mainActivity.selection.isEmpty()) {
				Snapshot snapshot = mainActivity.snapshot;
				String str = appInfo.packageName;
				// Toggling is allowed only with no snapshot, or with nothing pending and the
				// package outside appPackages.
				if (snapshot == null || (mainActivity.pending.isEmpty() && !((Set) mainActivity.appPackages).contains(str))) {
					// If remove fails, the package was not selected, so it is added.
					if (!mainActivity.selection.remove(str)) {
						mainActivity.selection.add(str);
					}
					Analytics analytics = Haptics.analytics;
					Haptics.play(HapticKind.TICK);
					mainActivity.refreshList();
					return;
				}
				return;
			}
			Analytics analytics = Haptics.analytics;
			Haptics.play(HapticKind.TAP);
			ShelfUtilKt.showAppDetails(mainActivity, row2, mainActivity.infoFor(appInfo));
		}
	}
}
