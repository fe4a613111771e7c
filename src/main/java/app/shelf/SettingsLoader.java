/*
 * Worker runnable that downloads settings.json from the chosen phone folder on the account's
 * WebDAV server and posts the text, or a wrapped failure, to PhonePickerAction on the UI thread.
 */
package app.shelf;

import kotlin.Result;
import kotlin.text.Charsets;

import io.github.xtratter.appshelf.MainActivity;

import java.io.Serializable;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsLoader implements Runnable {
    public final MainActivity activity;
    public final List phones;
    public final int index;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        List phones = this.phones;
        Serializable result;
        try {
            String phone = (String) phones.get(index);
            Intrinsics.checkNotNullParameter(activity, "ctx");
            Intrinsics.checkNotNullParameter(phone, "phone");
            Account account = new Account(activity);
            // The path is the phone string plus /settings.json; e.g. pixel gives
            // pixel/settings.json.
            result = new String(new WebDavClient(account.getServerUrl(), account.getUsername(), account.getPassword()).download(phone.concat("/settings.json")), Charsets.UTF_8);
        } catch (Throwable e) {
            // Failures are wrapped in Result.Failure, so the UI action gets one Serializable
            // either way.
            result = new Result.Failure(e);
        }
        ShelfUtilKt.runOnUi(activity, new PhonePickerAction(result, activity, 1));
    }

    public SettingsLoader(MainActivity activity, List phones, int index) {
        this.activity = activity;
        this.phones = phones;
        this.index = index;
    }
}
