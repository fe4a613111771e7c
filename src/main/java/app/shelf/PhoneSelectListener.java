package app.shelf;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;

import io.github.xtratter.appshelf.MainActivity;

import java.util.List;

/**
 * Mode 0 handles the compare dialog, whose list holds RepeatOption entries. Any other mode passes
 * the phone list and clicked index to SettingsLoader.
 */
public final class PhoneSelectListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final List phones;

    public PhoneSelectListener(MainActivity mainActivity, List list, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.phones = list;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                List list = this.phones;
                String phone = (String) ((Pair) list.get(i)).getFirst();
                // The fetch path is "phone/path" built from the selected entry.
                String str = phone + "/" + (String) ((Pair) list.get(i)).getSecond();
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "a");
                Intrinsics.checkNotNullParameter(phone, "phone");
                Intrinsics.checkNotNullParameter(str, "path");
                Account account = new Account(mainActivity);
                // Each click starts its own thread, keeping the fetch off the UI thread.
                new Thread(new FetchTask(mainActivity, account, str, phone)).start();
                return;
            default:
                // The clicked index matches list order, because the dialog items were built from
                // the same list.
                new Thread(new SettingsLoader(this.activity, this.phones, i)).start();
                return;
        }
    }
}
