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

    public ItemClickListener(Ref.ObjectRef itemsHolder, HashSet selected, ShelfListAdapter shelfListAdapter) {
        this.list = itemsHolder;
        this.selected = selected;
        this.adapter = shelfListAdapter;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The position is looked up in the list held in list, the same list SearchWatcher swaps for
        // the filtered one, so it matches the visible row.
        String packageName = ((AppInfo) ((List) this.list.element).get(position)).packageName;
        HashSet selected = this.selected;
        // Clicking toggles the package: it is removed if present, otherwise added. Keying by
        // package name keeps the selection when the filter changes.
        if (!selected.remove(packageName)) {
            selected.add(packageName);
        }
        this.adapter.notifyDataSetChanged();
    }
}
