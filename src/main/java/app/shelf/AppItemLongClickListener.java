package app.shelf;

import android.view.View;
import android.widget.AdapterView;

import app.sync.Analytics;
import app.sync.HapticKind;
import app.sync.Haptics;

import io.github.xtratter.appshelf.MainActivity;

import java.lang.ref.WeakReference;
import java.util.Set;

public final class AppItemLongClickListener implements AdapterView.OnItemLongClickListener {
	public final MainActivity activity;

	public AppItemLongClickListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public final boolean onItemLongClick(AdapterView adapterView, View view, int i, long j) {
		WeakReference weakReference = MainActivity.instanceRef;
		Object itemAtPosition = adapterView.getItemAtPosition(i);
		AppRow row2 = itemAtPosition instanceof AppRow ? (AppRow) itemAtPosition : null;
		if (row2 == null) {
			return false;
		}
		AppInfo appInfo = row2.app;
		MainActivity mainActivity = this.activity;
		Snapshot snapshot = mainActivity.openedSnapshot;
		String str = appInfo.packageName;
		if (snapshot == null || (mainActivity.pending.isEmpty() && !((Set) mainActivity.installedPackages).contains(str))) {
			if (!mainActivity.selection.remove(str)) {
				mainActivity.selection.add(str);
			}
			Haptics.performFeedback(HapticKind.TICK);
			mainActivity.refreshList();
			return true;
		}
		return false;
	}
}
