package app.shelf;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import android.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toast;

import app.sync.HapticKind;
import app.sync.Haptics;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Kind 0 downloads off the UI thread; kind 1 is the follow-up it posts to the UI thread with the
 * outcome.
 */
public final class InstallRunnable implements Runnable {
    public final int kind;
    public final AlertDialog dialog;
    public final AtomicBoolean cancelled;
    public final File file;
    public final Object payload;
    public final MainActivity activity;
    public final String appName;
    public final String extra1;
    public final String extra2;

    /**
     * For kind 1, payload holds the download exception, or null on success.
     */
    public InstallRunnable(AlertDialog alertDialog, AtomicBoolean atomicBoolean, File file2, Exception exc, MainActivity mainActivity, String str, String str2, String str3) {
        this.kind = 1;
        this.dialog = alertDialog;
        this.cancelled = atomicBoolean;
        this.file = file2;
        this.payload = exc;
        this.activity = mainActivity;
        this.appName = str;
        this.extra1 = str2;
        this.extra2 = str3;
    }

    /**
     * For kind 0, payload holds the TextView that the progress callback updates.
     */
    public InstallRunnable(MainActivity mainActivity, String str, File file2, AtomicBoolean atomicBoolean, TextView textView, AlertDialog alertDialog, String str2, String str3) {
        this.kind = 0;
        this.activity = mainActivity;
        this.appName = str;
        this.file = file2;
        this.cancelled = atomicBoolean;
        this.payload = textView;
        this.dialog = alertDialog;
        this.extra1 = str2;
        this.extra2 = str3;
    }

    @Override
    public final void run() {
        Object obj = this.payload;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                String str = this.appName;
                File file2 = this.file;
                AtomicBoolean atomicBoolean = this.cancelled;
                TextView textView = (TextView) obj;
                Ref.LongRef resultHolder = new Ref.LongRef();
                Exception exc = null;
                try {
                    Loader.download(mainActivity, str, file2, (Function1) new SyncCallback(atomicBoolean, resultHolder, mainActivity, textView));
                } catch (Exception e) {
                    exc = e;
                }
                mainActivity.runOnUiThread(new InstallRunnable(this.dialog, atomicBoolean, file2, exc, mainActivity, str, this.extra1, this.extra2));
                return;
            default:
                this.dialog.dismiss();
                AtomicBoolean atomicBoolean2 = this.cancelled;
                File file3 = this.file;
                // Cancellation is checked before the error, so a cancelled download deletes its
                // partial file and shows no failure.
                if (atomicBoolean2.get()) {
                    file3.delete();
                    return;
                }
                Exception exc2 = (Exception) obj;
                MainActivity mainActivity2 = this.activity;
                if (exc2 != null) {
                    Haptics.performFeedback(HapticKind.ERROR);
                    // A long toast with the described error; the file is kept in this case.
                    Toast.makeText(mainActivity2, mainActivity2.getString(R.string.inst_failed, UpdateManager.instance.describeError(mainActivity2, exc2)), 1).show();
                    return;
                } else if (StringsKt.endsWith(this.appName, ".apks", false)) {
                    UpdateManager.instance.installWithSession(mainActivity2, file3, false);
                    return;
                } else {
                    UpdateManager.instance.installApk(mainActivity2, file3, this.extra1, this.extra2);
                    return;
                }
        }
    }
}
