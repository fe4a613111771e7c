/*
 * Deferred setup of the DAV account form for one dialog. invoke passes the account, status view,
 * busy flag, the four inputs, the job reference and the form to setupDavForm, together with an
 * AccountJob (action 4) and a ListLoadCallback. The date format and the dialog are captured only
 * for that callback, which also gets the status view, activity and account.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;

import java.text.SimpleDateFormat;

public final class DialogSetupTask implements Function0 {
    public final EditText serverInput;
    public final EditText userInput;
    public final EditText passwordInput;
    public final EditText folderInput;
    public final MainActivity activity;
    public final SimpleDateFormat dateFormat;
    public final AlertDialog dialog;
    /**
     * Mutable holder shared by reference, so a value that setupDavForm or its callbacks store in
     * it is seen by every other holder of the same Ref.
     */
    public final Ref.IntRef jobRef;
    public final LinearLayout form;
    public final Account account;
    /**
     * Mutable flag shared by reference. SyncSaveClickListener, for one, ignores clicks while its
     * busy flag is set.
     */
    public final Ref.BooleanRef busy;
    public final TextView statusView;

    public DialogSetupTask(Account account, TextView statusView, MainActivity activity, SimpleDateFormat dateFormat, AlertDialog dialog, Ref.BooleanRef busy, EditText serverInput, EditText userInput, EditText passwordInput, EditText folderInput, Ref.IntRef jobRef, LinearLayout form) {
        this.account = account;
        this.statusView = statusView;
        this.activity = activity;
        this.dateFormat = dateFormat;
        this.dialog = dialog;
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
        Account account = this.account;
        AccountJob accountJob = new AccountJob(account, 4);
        TextView statusView = this.statusView;
        SimpleDateFormat dateFormat = this.dateFormat;
        AlertDialog dialog = this.dialog;
        MainActivity activity = this.activity;
        ShelfUtilKt.setupDavForm(account, statusView, this.busy, this.serverInput, this.userInput, this.passwordInput, this.folderInput, this.jobRef, this.form, activity, accountJob, new ListLoadCallback(statusView, activity, account, dateFormat, dialog));
        return Unit.INSTANCE;
    }
}
