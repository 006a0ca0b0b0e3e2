/*
 * Stand-in for ObjectBox's native store on Arm (no JNI library for linux arm64 is served): only the
 * members this project calls, storing entities in memory per store directory.
 */
package io.objectbox.query;

import io.objectbox.BoxStore;
import io.objectbox.EntityInfo;
import io.objectbox.Property;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryBuilder<T> {
    private final BoxStore store;
    private final EntityInfo<T> info;
    /**
     * Keyed by property, so a repeated equal() replaces the earlier condition, where ObjectBox
     * requires both.
     */
    private final Map<Property<T>, Object> conditions = new LinkedHashMap<>();
    private QueryFilter<T> filter;

    public QueryBuilder(BoxStore store, EntityInfo<T> info) {
        this.store = store;
        this.info = info;
    }

    /** Compares ignoring case, as ObjectBox 2.x does by default. */
    public QueryBuilder<T> equal(Property<T> property, String value) {
        conditions.put(property, value);
        return this;
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        conditions.put(property, value);
        return this;
    }

    public QueryBuilder<T> filter(QueryFilter<T> filter) {
        this.filter = filter;
        return this;
    }

    public Query<T> build() {
        return new Query<>(store, info, conditions, filter);
    }
}
