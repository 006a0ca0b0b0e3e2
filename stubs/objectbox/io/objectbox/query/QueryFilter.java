/*
 * Stand-in for ObjectBox's native store on Arm (no JNI library for linux arm64 is served): only the
 * members this project calls, storing entities in memory per store directory.
 */
package io.objectbox.query;

public interface QueryFilter<T> {
    boolean keep(T entity);
}
