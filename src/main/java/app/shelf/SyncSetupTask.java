package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;

import java.text.SimpleDateFormat;

/**
 * Deferred setup of the DAV form. The fields are only carried into setupDavForm, and nothing is
 * read until a() runs.
 */
public final class SyncSetupTask implements Function0 {
    public final EditText serverInput;
    public final EditText userInput;
    public final EditText passwordInput;
    public final EditText folderInput;
    public final Ref.IntRef jobRef;
    public final LinearLayout form;
    public final MainActivity activity;
    public final TextView statusView;
    public final Account account;
    public final SimpleDateFormat dateFormat;
    public final Ref.BooleanRef busy;

    public SyncSetupTask(MainActivity mainActivity, TextView textView, Account account, SimpleDateFormat simpleDateFormat, Ref.BooleanRef busy, EditText editText, EditText editText2, EditText editText3, EditText editText4, Ref.IntRef jobRef, LinearLayout linearLayout) {
        this.activity = mainActivity;
        this.statusView = textView;
        this.account = account;
        this.dateFormat = simpleDateFormat;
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
        MainActivity mainActivity = this.activity;
        // The setup gets a BackupMenuAction of kind 8 as one action, and a SyncCallback as the
        // other that reports into the status view using this date format.
        BackupMenuAction backupMenuAction = new BackupMenuAction(mainActivity, 8);
        TextView textView = this.statusView;
        Account account = this.account;
        SimpleDateFormat simpleDateFormat = this.dateFormat;
        ShelfUtilKt.setupDavForm(account, textView, this.busy, this.serverInput, this.userInput, this.passwordInput, this.folderInput, this.jobRef, this.form, mainActivity, backupMenuAction, new SyncCallback(account, textView, mainActivity, simpleDateFormat));
        return Unit.INSTANCE;
    }
}
