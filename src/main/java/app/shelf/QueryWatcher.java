/*
 * Keeps MainActivity.query in step with a text field: after each edit the trimmed text becomes the
 * query and the list is refreshed. The other two TextWatcher callbacks do nothing.
 */
package app.shelf;

import kotlin.text.StringsKt;

import android.text.Editable;
import android.text.TextWatcher;

import io.github.xtratter.appshelf.MainActivity;

public final class QueryWatcher implements TextWatcher {

    public final MainActivity activity;

    public QueryWatcher(
        MainActivity activity
    ) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(
        Editable editable
    ) {
        // A null Editable counts as an empty query, so the list still refreshes; "  maps " becomes
        // "maps".
        String rawStr = editable != null
            ? editable.toString()
            : null;
        String raw = rawStr == null
            ? ""
            : rawStr;
        String trimmed = StringsKt.trim(raw).toString();
        this.activity.query = trimmed;
        this.activity.refreshList();
    }

    @Override
    public final void beforeTextChanged(
        CharSequence s,
        int start,
        int count,
        int after
    ) {
    }

    @Override
    public final void onTextChanged(
        CharSequence s,
        int start,
        int before,
        int count
    ) {
    }
}
