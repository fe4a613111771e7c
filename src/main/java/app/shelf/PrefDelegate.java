/*
 * Serves two unrelated roles, chosen by constructor: Account-based instances read and write one
 * SharedPreferences entry, while Matcher-based instances expose the match groups as a list. The
 * key field holds the preference name in the first role and the cached group list in the second,
 * so each instance works only with the methods of its own role.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import java.util.AbstractList;
import java.util.List;
import java.util.regex.Matcher;

public final class PrefDelegate {
    public final Object source;
    public Object key;

    public PrefDelegate(Account source, String key) {
        this.source = source;
        this.key = key;
    }

    /**
     * Input is only null-checked, not stored.
     */
    public PrefDelegate(Matcher source, String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        this.source = source;
    }
    public List getProperties() {
        // The list is built once and cached in key.
        if (this.key == null) {
            this.key = new GroupList(this);
        }
        GroupList cachedProperties = (GroupList) this.key;
        Intrinsics.checkNotNull(cachedProperties);
        return cachedProperties;
    }

    public Boolean getBoolean(kotlin.reflect.KProperty property) {
        Intrinsics.checkNotNullParameter(property, "property");
        // Missing entries read as false; getLong likewise yields 0.
        return ((Account)this.source).prefs.getBoolean((String)this.key, false);
    }

    public Long getLong(kotlin.reflect.KProperty property) {
        Intrinsics.checkNotNullParameter(property, "property");
        return ((Account)this.source).prefs.getLong((String)this.key, 0L);
    }

    public void setLong(kotlin.reflect.KProperty property, long value) {
        Intrinsics.checkNotNullParameter(property, "property");
        android.content.SharedPreferences.Editor editor = ((Account)this.source).prefs.edit();
        editor.putLong((String)this.key, value).apply();
    }

    public void setBoolean(kotlin.reflect.KProperty property, boolean value) {
        Intrinsics.checkNotNullParameter(property, "property");
        android.content.SharedPreferences.Editor editor = ((Account)this.source).prefs.edit();
        editor.putBoolean((String)this.key, value).apply();
    }

    static final class GroupList extends AbstractList<String> {
        final PrefDelegate owner;

        GroupList(PrefDelegate owner) {
            this.owner = owner;
        }

        @Override
        public int size() {
            // groupCount excludes group 0, so two capturing groups give size 3, index 0 being the
            // whole match.
            return ((Matcher) this.owner.source).groupCount() + 1;
        }

        @Override
        public String get(int index) {
            String group = ((Matcher) this.owner.source).group(index);
            // Groups that took no part in the match become "", so the list never holds null.
            return group != null ? group : "";
        }
    }
}
