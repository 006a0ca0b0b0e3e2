/*
 * Stand-in for ObjectBox's native store on Arm (no JNI library for linux arm64 is served): only the
 * members this project calls, storing entities in memory per store directory.
 */
package io.objectbox;

import io.objectbox.query.QueryBuilder;

public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> info;

    Box(BoxStore store, EntityInfo<T> info) {
        this.store = store;
        this.info = info;
    }

    /**
     * No transaction is opened or committed here, unlike ObjectBox.
     */
    public long put(T entity) {
        Cursor<T> cursor = store.cursorFor(info.getEntityClass());
        try {
            return cursor.put(entity);
        } finally {
            cursor.close();
        }
    }

    public T get(long id) {
        return store.get(info, id);
    }

    public long count() {
        return store.count(info);
    }

    public boolean remove(T entity) {
        return store.remove(info, info.getIdGetter().getId(entity));
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(store, info);
    }
}
