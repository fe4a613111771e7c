package app.shelf;

import kotlin.jvm.internal.Ref;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashSet;
import java.util.List;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final Ref.ObjectRef list;
    public final HashSet selected;
    public final ShelfListAdapter adapter;

    public ItemClickListener(Ref.ObjectRef itemsHolder, HashSet hashSet, ShelfListAdapter shelfListAdapter) {
        this.list = itemsHolder;
        this.selected = hashSet;
        this.adapter = shelfListAdapter;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // The position is looked up in the list held in b, the same list SearchWatcher swaps for
        // the filtered one, so it matches the visible row.
        String str = ((AppInfo) ((List) this.list.element).get(i)).packageName;
        HashSet hashSet = this.selected;
        // Clicking toggles the package: it is removed if present, otherwise added. Keying by
        // package name keeps the selection when the filter changes.
        if (!hashSet.remove(str)) {
            hashSet.add(str);
        }
        this.adapter.notifyDataSetChanged();
    }
}
