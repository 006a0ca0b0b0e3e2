/*
 * Stand-in for ObjectBox's native store on Arm (no JNI library for linux arm64 is served): only the
 * members this project calls, storing entities in memory per store directory.
 */
package io.objectbox;

import io.objectbox.relation.ToOne;
import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class BoxStore implements Closeable {
    /** Rows of each entity class per store directory; a store built again on a directory sees them. */
    private static final Map<String, Map<Class<?>, Table>> FILES = new HashMap<>();

    private static final class Table {
        long lastId;
        final TreeMap<Long, Map<Integer, Object>> rows = new TreeMap<>();
    }

    private final String directory;
    private final Map<Class<?>, EntityInfo<?>> entities;
    private volatile boolean closed;

    BoxStore(String directory, Map<Class<?>, EntityInfo<?>> entities) {
        this.directory = directory;
        this.entities = entities;
    }

    public <T> Box<T> boxFor(Class<T> entityClass) {
        if (closed) {
            throw new IllegalStateException("Store is closed");
        }
        return new Box<>(this, info(entityClass));
    }

    /**
     * Closing only sets the flag. Rows stay in the static map, and a store built again on the same
     * directory sees them until deleteAllFiles. ObjectBox's close also releases the native store.
     */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean deleteAllFiles() {
        if (!closed) {
            throw new IllegalStateException("Store must be closed");
        }
        synchronized (FILES) {
            FILES.remove(directory);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private <T> EntityInfo<T> info(Class<T> entityClass) {
        EntityInfo<T> info = (EntityInfo<T>) entities.get(entityClass);
        if (info == null) {
            throw new IllegalArgumentException(entityClass + " is not an entity of this store");
        }
        return info;
    }

    private Table table(EntityInfo<?> info) {
        synchronized (FILES) {
            return FILES.computeIfAbsent(directory, d -> new HashMap<>())
                    .computeIfAbsent(info.getEntityClass(), c -> new Table());
        }
    }

    <T> Cursor<T> cursorFor(Class<T> entityClass) {
        return info(entityClass).getCursorFactory().createCursor(new Transaction(), 0, this);
    }

    long store(EntityInfo<?> info, long id, Map<Integer, Object> values) {
        Table table = table(info);
        synchronized (table) {
            // Any nonzero id is accepted as given and only raises the sequence. ObjectBox itself
            // rejects a put with a new id it did not assign, unless that id is marked assignable.
            if (id == 0) {
                id = ++table.lastId;
            } else {
                table.lastId = Math.max(table.lastId, id);
            }
            table.rows.put(id, values);
        }
        return id;
    }

    boolean remove(EntityInfo<?> info, long id) {
        Table table = table(info);
        synchronized (table) {
            return table.rows.remove(id) != null;
        }
    }

    long count(EntityInfo<?> info) {
        Table table = table(info);
        synchronized (table) {
            return table.rows.size();
        }
    }

    /** Copies of the rows, ordered by id. */
    public Map<Long, Map<Integer, Object>> rows(EntityInfo<?> info) {
        Table table = table(info);
        synchronized (table) {
            return new TreeMap<>(table.rows);
        }
    }

    <T> T get(EntityInfo<T> info, long id) {
        Table table = table(info);
        Map<Integer, Object> row;
        synchronized (table) {
            row = table.rows.get(id);
        }
        return row == null ? null : read(info, id, row);
    }

    /** Makes a fresh entity from a stored row, as the native store does on every read. */
    public <T> T read(EntityInfo<T> info, long id, Map<Integer, Object> row) {
        try {
            Class<T> type = info.getEntityClass();
            T entity = type.getDeclaredConstructor().newInstance();
            for (Property<T> property : info.getAllProperties()) {
                Object value = property == info.getIdProperty() ? (Object) id : row.get(property.id);
                if (value == null) {
                    continue;
                }
                Field field = field(type, property.name);
                if (field != null) {
                    field.set(entity, convert(value, field.getType()));
                } else if (property.name.endsWith("Id")) {
                    Field relation = field(type, property.name.substring(0, property.name.length() - 2));
                    if (relation != null && ToOne.class.isAssignableFrom(relation.getType())) {
                        ((ToOne<?>) relation.get(entity)).setTargetId(((Number) value).longValue());
                    }
                }
            }
            Field storeField = field(type, "__boxStore");
            if (storeField != null) {
                storeField.set(entity, this);
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + info.getEntityName(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return ((Number) value).longValue() != 0;
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        return value;
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    /** The store an entity was put into or read from, kept in its __boxStore field. */
    public static BoxStore storeOf(Object entity) {
        Field field = field(entity.getClass(), "__boxStore");
        try {
            return field == null ? null : (BoxStore) field.get(entity);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
