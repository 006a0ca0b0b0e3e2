/*
 * Stand-in for ObjectBox's native store on Arm (no JNI library for linux arm64 is served): only the
 * members this project calls, storing entities in memory per store directory.
 */
package io.objectbox.query;

import io.objectbox.BoxStore;
import io.objectbox.EntityInfo;
import io.objectbox.Property;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each find in this stub scans every stored row of the entity in Java, checks the conditions one
 * by one and then reads and filters the matching entities, unlike ObjectBox, whose queries run in
 * its native core.
 */
public class Query<T> {
    private final BoxStore store;
    private final EntityInfo<T> info;
    private final Map<Property<T>, Object> conditions;
    private final QueryFilter<T> filter;

    Query(BoxStore store, EntityInfo<T> info, Map<Property<T>, Object> conditions, QueryFilter<T> filter) {
        this.store = store;
        this.info = info;
        this.conditions = new LinkedHashMap<>(conditions);
        this.filter = filter;
    }

    public Query<T> setParameter(Property<?> property, String value) {
        return parameter(property, value);
    }

    public Query<T> setParameter(Property<?> property, long value) {
        return parameter(property, value);
    }

    @SuppressWarnings("unchecked")
    private synchronized Query<T> parameter(Property<?> property, Object value) {
        if (!conditions.containsKey(property)) {
            throw new IllegalArgumentException("No condition on " + property.name);
        }
        conditions.put((Property<T>) property, value);
        return this;
    }

    public synchronized List<T> find() {
        List<T> result = new ArrayList<>();
        for (Map.Entry<Long, Map<Integer, Object>> row : store.rows(info).entrySet()) {
            if (matches(row.getKey(), row.getValue())) {
                T entity = store.read(info, row.getKey(), row.getValue());
                if (filter == null || filter.keep(entity)) {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    public T findFirst() {
        List<T> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    private boolean matches(long id, Map<Integer, Object> row) {
        for (Map.Entry<Property<T>, Object> condition : conditions.entrySet()) {
            Property<T> property = condition.getKey();
            Object stored = property == info.getIdProperty() ? (Object) id : row.get(property.id);
            Object wanted = condition.getValue();
            boolean same = wanted instanceof String
                    ? stored instanceof String && ((String) stored).equalsIgnoreCase((String) wanted)
                    : stored instanceof Number && ((Number) stored).longValue() == (Long) wanted;
            if (!same) {
                return false;
            }
        }
        return true;
    }
}
