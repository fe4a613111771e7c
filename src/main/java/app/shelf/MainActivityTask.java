/*
 * Runs one activity step chosen by action. The steps are: check for updates and then run a UI
 * action, react to package changes, load the cached app list, reload apps, hide the overlay, run a
 * sync, or load details. Any other value processes the next queued update. Several branches do the
 * slow work first and pass the outcome to runOnUi, so the UI step runs even when that work failed.
 */
package app.shelf;

import kotlin.Result;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import io.github.xtratter.appshelf.MainActivity;

import java.io.Serializable;
import java.util.List;

public final class MainActivityTask implements Runnable {
	public final int action;
	public final MainActivity activity;

	public MainActivityTask(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void run() {
		MainActivity mainActivity = this.activity;
		switch (this.action) {
			case 0:
				try {
					NoteStore noteStore = NoteStore.instance;
					Context applicationContext = mainActivity.getApplicationContext();
					// Uses a maximum age of 24 hours. Any failure is ignored
					// so the UI step below still runs.
					noteStore.checkUpdates(applicationContext, DateUtils.DAY_IN_MILLIS);
				} catch (Throwable unused) {
				}
				ShelfUtilKt.runOnUi(mainActivity, new ActionRunner(mainActivity, 0));
				return;
			case 1:
				// Skipped once the activity is destroyed, so no view work runs on it.
				if (!mainActivity.isDestroyed()) {
					mainActivity.onPackagesChanged();
					return;
				}
				return;
			case 2:
				List cached = ShelfUtilKt.loadCachedApps(mainActivity);
				// With no cache, nothing is posted. Otherwise AppListLoader with action 1 installs
				// the cached list as the activity's first list.
				if (cached != null) {
					mainActivity.handler.post(new AppListLoader(mainActivity, cached, 1));
					return;
				}
				return;
			case 3:
				mainActivity.reloadApps();
				return;
			case 4:
				View view = mainActivity.overlay;
				// The overlay is left alone while overlayBusy is set.
				if (view != null && view.getVisibility() == View.VISIBLE && !mainActivity.overlayBusy) {
					mainActivity.hideOverlay();
					return;
				}
				return;
			case 5:
				mainActivity.reloadApps();
				return;
			case 6:
				// performSync(activity, false) runs on this task's thread; only its result goes to
				// the UI step.
				ShelfUtilKt.runOnUi(mainActivity, new ActionRunner2(UpdateManager.instance.performSync(mainActivity, false), mainActivity));
				return;
			case 7:
				Serializable details;
				try {
					details = ShelfUtilKt.loadDetails(mainActivity);
				} catch (Throwable e) {
					// A failure is wrapped as a Result.Failure, so PhonePickerAction receives it
					// as a value instead of an exception.
					details = new Result.Failure(e);
				}
				ShelfUtilKt.runOnUi(mainActivity, new PhonePickerAction(details, mainActivity, 2));
				return;
			default:
				UpdateQueue.processNext(mainActivity);
				return;
		}
	}
}
