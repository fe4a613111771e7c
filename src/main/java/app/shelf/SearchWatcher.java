/*
 * Filters the app list as the search text changes. The trimmed, lower-cased query is matched
 * against each app's label and package name, and the result replaces the list in the shared holder
 * before the adapter is notified. ItemClickListener reads positions from the same holder, so a
 * tapped position refers to the filtered row.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SearchWatcher implements TextWatcher {
    public final Ref.ObjectRef itemsHolder;
    public final List items;
    public final ShelfListAdapter adapter;

    public SearchWatcher(Ref.ObjectRef itemsHolder, List allItems, ShelfListAdapter adapter) {
        this.itemsHolder = itemsHolder;
        this.items = allItems;
        this.adapter = adapter;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String text;
        if (editable != null) {
            text = editable.toString();
        } else {
            text = null;
        }
        // A null editable counts as empty text, which restores the full list.
        if (text == null) {
            text = "";
        }
        // Locale.ROOT keeps lower-casing independent of the device language. For example, " Cam "
        // becomes "cam", which matches a label Camera or a package a.b.camera.
        String query = StringsKt.trim(text).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(query, "toLowerCase(...)");
        List visible = this.items;
        // An empty query puts the original list object back into the holder rather than a copy.
        if (!query.isEmpty()) {
            ArrayList matches = new ArrayList();
            for (Object item : visible) {
                AppInfo appInfo = (AppInfo) item;
                String label = appInfo.label;
                Locale locale = Locale.ROOT;
                String labelLower = label.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(labelLower, "toLowerCase(...)");
                // The package name is checked only when the label does not match, so an app that
                // matches on both is added once.
                if (!StringsKt.contains(labelLower, query, false)) {
                    String packageLower = appInfo.packageName.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(packageLower, "toLowerCase(...)");
                    if (!StringsKt.contains(packageLower, query, false)) {
                        continue;
                    }
                }
                matches.add(item);
            }
            visible = matches;
        }
        this.itemsHolder.element = visible;
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
