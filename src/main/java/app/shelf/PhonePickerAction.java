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

/**
 * Turns a background result into UI by mode. Mode 0 is a phone list for comparison, mode 1 is
 * settings file text, and any other mode is phone names for picking settings.
 */
public final class PhonePickerAction implements Function0 {
    public final int mode;
    public final Serializable payload;
    public final MainActivity activity;

    public PhonePickerAction(Serializable easyModePayload, MainActivity activity, int mode) {
        this.mode = mode;
        this.payload = easyModePayload;
        this.activity = activity;
    }

    @Override // Function0
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        Serializable serializable = this.payload;
        switch (this.mode) {
            case 0:
                // A null exception means success, and the payload is then the list itself.
                Throwable exceptionOrNull = serializable instanceof Result.Failure ? ((Result.Failure) serializable).exception : null;
                if (exceptionOrNull == null) {
                    List list = (List) serializable;
                    // An empty list gives a long toast instead of an empty dialog.
                    if (list.isEmpty()) {
                        Toast.makeText(mainActivity, R.string.hi_no_phones, 1).show();
                    } else {
                        AlertDialog.Builder title = new AlertDialog.Builder(mainActivity).setTitle(R.string.hi_compare);
                        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
                        Iterator<Pair> it = list.iterator();
                        while (it.hasNext()) {
                            // Items keep list order, so the clicked index maps straight back to
                            // list.get(i) in PhoneSelectListener.
                            arrayList.add((String) it.next().getFirst());
                        }
                        AlertDialog dialog = title.setItems((CharSequence[]) arrayList.toArray(new String[0]), new PhoneSelectListener(mainActivity, list, 0)).setNegativeButton(android.R.string.cancel, null).show();
                        // show() returns the dialog, and it must be non-null before styling.
                        Intrinsics.checkNotNull(dialog);
                        UpdateManager.styleDialog(dialog);
                    }
                } else {
                    // A Throwable that is not an Exception is wrapped, because describeError takes
                    // an Exception.
                    Toast.makeText(mainActivity, UpdateManager.instance.describeError(mainActivity, exceptionOrNull instanceof Exception ? (Exception) exceptionOrNull : new Exception(exceptionOrNull)), 1).show();
                }
                return Unit.INSTANCE;
            case 1:
                // Only the success value is handled here. A failure is reported by the check
                // below.
                if (!(serializable instanceof Result.Failure)) {
                    ShelfUtilKt.handleSettingsFile(mainActivity, (String) serializable);
                }
                Throwable exceptionOrNull2 = serializable instanceof Result.Failure ? ((Result.Failure) serializable).exception : null;
                if (exceptionOrNull2 != null) {
                    Toast.makeText(mainActivity, UpdateManager.instance.describeError(mainActivity, exceptionOrNull2 instanceof Exception ? (Exception) exceptionOrNull2 : new Exception(exceptionOrNull2)), 1).show();
                }
                return Unit.INSTANCE;
            default:
                Throwable exceptionOrNull3 = serializable instanceof Result.Failure ? ((Result.Failure) serializable).exception : null;
                if (exceptionOrNull3 == null) {
                    List list2 = (List) serializable;
                    if (list2.isEmpty()) {
                        Toast.makeText(mainActivity, R.string.st_none_on_server, 1).show();
                    } else {
                        // The elements must be Strings, or toArray into String[] throws
                        // ArrayStoreException.
                        AlertDialog dialog2 = new AlertDialog.Builder(mainActivity).setTitle(R.string.st_pick_phone).setItems((CharSequence[]) list2.toArray(new String[0]), new PhoneSelectListener(mainActivity, list2, 1)).setNegativeButton(android.R.string.cancel, null).show();
                        Intrinsics.checkNotNull(dialog2);
                        UpdateManager.styleDialog(dialog2);
                    }
                } else {
                    Toast.makeText(mainActivity, UpdateManager.instance.describeError(mainActivity, exceptionOrNull3 instanceof Exception ? (Exception) exceptionOrNull3 : new Exception(exceptionOrNull3)), 1).show();
                }
                return Unit.INSTANCE;
        }
    }
}
