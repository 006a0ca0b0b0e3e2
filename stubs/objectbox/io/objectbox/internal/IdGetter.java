/*
 * Stand-in for ObjectBox's native store on Arm (no JNI library for linux arm64 is served): only the
 * members this project calls, storing entities in memory per store directory.
 */
package io.objectbox.internal;

public interface IdGetter<T> {
    long getId(T object);
}
