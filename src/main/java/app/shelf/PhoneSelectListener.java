/*
 * Reacts to a choice in a phone-picking dialog by starting the follow-up work on a new thread, so
 * the click handler returns at once. In mode 0 the chosen Pair's two strings are joined with a
 * slash into a path. A FetchTask then runs with a new Account built for the activity.
 */
package app.shelf;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;

import io.github.xtratter.appshelf.MainActivity;

import java.util.List;

/**
 * Mode 0 handles the compare dialog, whose list holds Pair entries. Any other mode passes
 * the phone list and clicked index to SettingsLoader.
 */
public final class PhoneSelectListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final List phones;

    public PhoneSelectListener(MainActivity activity, List phones, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.phones = phones;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                List entries = this.phones;
                String phone = (String) ((Pair) entries.get(which)).getFirst();
                // For example, the Pair ("a", "b") gives phone "a" and path "a/b".
                String path = phone + "/" + (String) ((Pair) entries.get(which)).getSecond();
                MainActivity activity = this.activity;
                // These checks fail fast on a null activity or phone, before any thread starts.
                Intrinsics.checkNotNullParameter(activity, "a");
                Intrinsics.checkNotNullParameter(phone, "phone");
                Intrinsics.checkNotNullParameter(path, "path");
                Account account = new Account(activity);
                new Thread(new FetchTask(activity, account, path, phone)).start();
                return;
            default:
                new Thread(new SettingsLoader(this.activity, this.phones, which)).start();
                return;
        }
    }
}
