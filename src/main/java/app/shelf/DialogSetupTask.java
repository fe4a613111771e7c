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

/**
 * Same form setup as SyncSetupTask, but it passes the dialog to ListLoadCallback, and its action
 * is an AccountJob of kind 4.
 */
public final class DialogSetupTask implements Function0 {
    public final EditText serverInput;
    public final EditText userInput;
    public final EditText passwordInput;
    public final EditText folderInput;
    public final MainActivity activity;
    public final SimpleDateFormat dateFormat;
    public final AlertDialog dialog;
    public final Ref.IntRef jobRef;
    public final LinearLayout form;
    public final Account account;
    public final Ref.BooleanRef busy;
    public final TextView statusView;

    public DialogSetupTask(Account account, TextView textView, MainActivity mainActivity, SimpleDateFormat simpleDateFormat, AlertDialog alertDialog, Ref.BooleanRef busy, EditText editText, EditText editText2, EditText editText3, EditText editText4, Ref.IntRef jobRef, LinearLayout linearLayout) {
        this.account = account;
        this.statusView = textView;
        this.activity = mainActivity;
        this.dateFormat = simpleDateFormat;
        this.dialog = alertDialog;
        this.busy = busy;
        this.serverInput = editText;
        this.userInput = editText2;
        this.passwordInput = editText3;
        this.folderInput = editText4;
        this.jobRef = jobRef;
        this.form = linearLayout;
    }

    @Override
    public final Object invoke() {
        Account account = this.account;
        AccountJob accountJob = new AccountJob(account, 4);
        TextView textView = this.statusView;
        SimpleDateFormat simpleDateFormat = this.dateFormat;
        AlertDialog alertDialog = this.dialog;
        MainActivity mainActivity = this.activity;
        ShelfUtilKt.setupDavForm(account, textView, this.busy, this.serverInput, this.userInput, this.passwordInput, this.folderInput, this.jobRef, this.form, mainActivity, accountJob, new ListLoadCallback(textView, mainActivity, account, simpleDateFormat, alertDialog));
        return Unit.INSTANCE;
    }
}
