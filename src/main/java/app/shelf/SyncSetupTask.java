/*
 * Deferred setup of the sync DAV form. invoke calls setupDavForm with the account, status view,
 * busy flag, the four inputs, the job reference and the form, plus a BackupMenuAction (action 8)
 * and a SyncCallback. It follows the same pattern as DialogSetupTask but uses a different action
 * and callback. The date format is captured only to hand it to SyncCallback.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;

import java.text.SimpleDateFormat;

public final class SyncSetupTask implements Function0 {
    public final EditText serverInput;
    public final EditText userInput;
    public final EditText passwordInput;
    public final EditText folderInput;
    /**
     * Mutable holder shared by reference, so a job value stored through it is seen by every other
     * code holding the same Ref.
     */
    public final Ref.IntRef jobRef;
    public final LinearLayout form;
    public final MainActivity activity;
    public final TextView statusView;
    public final Account account;
    public final SimpleDateFormat dateFormat;
    /**
     * Mutable busy flag shared by reference with the form's other handlers, which may set or test
     * it while a job runs.
     */
    public final Ref.BooleanRef busy;

    public SyncSetupTask(MainActivity activity, TextView statusView, Account account, SimpleDateFormat dateFormat, Ref.BooleanRef busy, EditText serverInput, EditText userInput, EditText passwordInput, EditText folderInput, Ref.IntRef jobRef, LinearLayout form) {
        this.activity = activity;
        this.statusView = statusView;
        this.account = account;
        this.dateFormat = dateFormat;
        this.busy = busy;
        this.serverInput = serverInput;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
        this.folderInput = folderInput;
        this.jobRef = jobRef;
        this.form = form;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        BackupMenuAction backupMenuAction = new BackupMenuAction(mainActivity, 8);
        TextView statusView = this.statusView;
        Account account = this.account;
        SimpleDateFormat dateFormat = this.dateFormat;
        ShelfUtilKt.setupDavForm(account, statusView, this.busy, this.serverInput, this.userInput, this.passwordInput, this.folderInput, this.jobRef, this.form, mainActivity, backupMenuAction, new SyncCallback(account, statusView, mainActivity, dateFormat));
        return Unit.INSTANCE;
    }
}
