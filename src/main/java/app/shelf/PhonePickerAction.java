/*
 * Handles the result of a background load on the UI thread. The payload is either the loaded value
 * or a Kotlin Result.Failure, and the mode decides how it is used. Mode 0 takes a list of Pairs
 * and offers a compare dialog. Mode 1 passes a String to ShelfUtilKt.handleSettingsFile. Any other
 * mode offers a list of names, each leading to SettingsLoader. In every mode a failure becomes a
 * long toast with UpdateManager's described error.
 */
package app.shelf;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.widget.Toast;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PhonePickerAction implements Function0 {
    public final int mode;
    public final Serializable payload;
    public final MainActivity activity;

    public PhonePickerAction(Serializable payload, MainActivity activity, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        Serializable payload = this.payload;
        switch (this.mode) {
            case 0:
                // A non-null exception means the load failed; otherwise the payload is the success
                // value itself.
                Throwable phonesFailure = payload instanceof Result.Failure ? ((Result.Failure) payload).exception : null;
                if (phonesFailure == null) {
                    List phones = (List) payload;
                    // An empty list shows a notice instead of opening a dialog with no items.
                    if (phones.isEmpty()) {
                        Toast.makeText(activity, R.string.hi_no_phones, Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.hi_compare);
                        // Only the first element of each Pair is shown. The full Pair list goes to
                        // PhoneSelectListener, which reads both elements at the clicked index.
                        ArrayList phoneNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(phones, 10));
                        Iterator<Pair> it = phones.iterator();
                        while (it.hasNext()) {
                            phoneNames.add((String) it.next().getFirst());
                        }
                        // The item order matches the phones list, so the clicked index selects the
                        // same entry in the listener.
                        AlertDialog dialog = builder.setItems((CharSequence[]) phoneNames.toArray(new String[0]), new PhoneSelectListener(activity, phones, 0)).setNegativeButton(android.R.string.cancel, null).show();
                        Intrinsics.checkNotNull(dialog);
                        // Styling is applied to the dialog that show() returned, after it is
                        // displayed.
                        UpdateManager.styleDialog(dialog);
                    }
                } else {
                    // describeError needs an Exception, so any other Throwable is wrapped.
                    Toast.makeText(activity, UpdateManager.instance.describeError(activity, phonesFailure instanceof Exception ? (Exception) phonesFailure : new Exception(phonesFailure)), Toast.LENGTH_LONG).show();
                }
                return Unit.INSTANCE;
            case 1:
                // A success value is cast to String and handed on as it is; a failure skips this
                // and reaches the toast below.
                if (!(payload instanceof Result.Failure)) {
                    ShelfUtilKt.handleSettingsFile(activity, (String) payload);
                }
                Throwable fileFailure = payload instanceof Result.Failure ? ((Result.Failure) payload).exception : null;
                if (fileFailure != null) {
                    Toast.makeText(activity, UpdateManager.instance.describeError(activity, fileFailure instanceof Exception ? (Exception) fileFailure : new Exception(fileFailure)), Toast.LENGTH_LONG).show();
                }
                return Unit.INSTANCE;
            default:
                Throwable namesFailure = payload instanceof Result.Failure ? ((Result.Failure) payload).exception : null;
                if (namesFailure == null) {
                    List names = (List) payload;
                    if (names.isEmpty()) {
                        Toast.makeText(activity, R.string.st_none_on_server, Toast.LENGTH_LONG).show();
                    } else {
                        // The names are shown unchanged, and the same list goes to the listener in
                        // mode 1, so the clicked index maps back to the shown name.
                        AlertDialog pickDialog = new AlertDialog.Builder(activity).setTitle(R.string.st_pick_phone).setItems((CharSequence[]) names.toArray(new String[0]), new PhoneSelectListener(activity, names, 1)).setNegativeButton(android.R.string.cancel, null).show();
                        Intrinsics.checkNotNull(pickDialog);
                        UpdateManager.styleDialog(pickDialog);
                    }
                } else {
                    Toast.makeText(activity, UpdateManager.instance.describeError(activity, namesFailure instanceof Exception ? (Exception) namesFailure : new Exception(namesFailure)), Toast.LENGTH_LONG).show();
                }
                return Unit.INSTANCE;
        }
    }
}
