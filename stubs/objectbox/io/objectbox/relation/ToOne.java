/*
 * Stand-in for ObjectBox's native store on Arm (no JNI library for linux arm64 is served): only the
 * members this project calls, storing entities in memory per store directory.
 */
package io.objectbox.relation;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;

public class ToOne<TARGET> {
    private final Object entity;
    private final RelationInfo<?, TARGET> relationInfo;
    private TARGET target;
    private long targetId;

    public ToOne(Object sourceEntity, RelationInfo<?, TARGET> relationInfo) {
        this.entity = sourceEntity;
        this.relationInfo = relationInfo;
    }

    private long idOf(TARGET object) {
        return relationInfo.targetInfo.getIdGetter().getId(object);
    }

    /** Resolves the target through the store the source entity was put into or read from. */
    public synchronized TARGET getTarget() {
        if (target != null || targetId == 0) {
            return target;
        }
        BoxStore store = BoxStore.storeOf(entity);
        // A detached source entity gives null here, where ObjectBox throws DbDetachedException.
        if (store != null) {
            target = store.boxFor(relationInfo.targetInfo.getEntityClass()).get(targetId);
        }
        return target;
    }

    public synchronized void setTarget(TARGET target) {
        this.target = target;
        this.targetId = target == null ? 0 : idOf(target);
    }

    public synchronized long getTargetId() {
        return target != null ? idOf(target) : targetId;
    }

    public synchronized void setTargetId(long targetId) {
        if (target != null && idOf(target) != targetId) {
            target = null;
        }
        this.targetId = targetId;
    }

    public synchronized boolean internalRequiresPutTarget() {
        return target != null && idOf(target) == 0;
    }

    public synchronized void internalPutTarget(Cursor<TARGET> targetCursor) {
        targetId = targetCursor.put(target);
    }
}
