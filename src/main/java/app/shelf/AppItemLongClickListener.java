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
		FileEntry2 row2 = itemAtPosition instanceof FileEntry2 ? (FileEntry2) itemAtPosition : null;
		if (row2 == null) {
			return false;
		}
		AppInfo appInfo = row2.file;
		MainActivity mainActivity = this.activity;
		Snapshot snapshot = mainActivity.snapshot;
		String str = appInfo.packageName;
		if (snapshot == null || (mainActivity.pending.isEmpty() && !((Set) mainActivity.appPackages).contains(str))) {
			if (!mainActivity.selection.remove(str)) {
				mainActivity.selection.add(str);
			}
			Analytics analytics = Haptics.analytics;
			Haptics.play(HapticKind.TICK);
			mainActivity.refreshList();
			return true;
		}
		return false;
	}
}
