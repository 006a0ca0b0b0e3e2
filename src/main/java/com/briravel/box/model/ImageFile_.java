/*
 * Describes how ImageFile objects map onto the ObjectBox store: each static Property pairs a field
 * name with its position and model id, and the EntityInfo methods hand these shared constants to
 * the library. The ids here must match the ones MyObjectBox.getModel writes, since both describe
 * the same stored entity. The store reads keys through the nested id getter and creates cursors
 * through the factory.
 */
package com.briravel.box.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "ImageFile".
 * Can be used for QueryBuilder and for referencing DB names.
 */
public final class ImageFile_ implements EntityInfo<ImageFile> {

    public final static String __DB_NAME = "ImageFile";

    public final static int __ENTITY_ID = 1;

    public final static String __ENTITY_NAME = "ImageFile";

    public final static Class<ImageFile> __ENTITY_CLASS = ImageFile.class;

    public final static CursorFactory<ImageFile> __CURSOR_FACTORY = new ImageFileCursor.Factory();

    static final ImageFileIdGetter __ID_GETTER = new ImageFileIdGetter();

    /**
     * Static fields initialize in textual order, so this instance must stay above the Property
     * fields that pass it to their constructors; moved below them, those fields would receive
     * null.
     */
    public final static ImageFile_ __INSTANCE = new ImageFile_();

// @formatter:off
    public static final Property<ImageFile> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * The second argument is the position in __ALL_PROPERTIES and the third is the model id, and
     * the two may differ. For example, checksum is at position 2 but has id 5, matching .id(5,
     * ...) in MyObjectBox.buildEntityImageFile.
     */
    public static final Property<ImageFile> path = new Property<>(__INSTANCE, 1, 2, String.class, "path");
    public static final Property<ImageFile> checksum = new Property<>(__INSTANCE, 2, 5, String.class, "checksum");
    public static final Property<ImageFile> depthExists = new Property<>(__INSTANCE, 3, 3, boolean.class, "depthExists");
    public static final Property<ImageFile> lastModified = new Property<>(__INSTANCE, 4, 4, Long.class, "lastModified");
    public static final Property<ImageFile> shouldConvertTo3D = new Property<>(__INSTANCE, 5, 7, boolean.class, "shouldConvertTo3D");
    public static final Property<ImageFile> convertedPhoto = new Property<>(__INSTANCE, 6, 8, boolean.class, "convertedPhoto");
// @formatter:on

    @SuppressWarnings("unchecked")
    public final static Property<ImageFile>[] __ALL_PROPERTIES = new Property[]{
        id,
        path,
        checksum,
        depthExists,
        lastModified,
        shouldConvertTo3D,
        convertedPhoto
    };

    public final static Property<ImageFile> __ID_PROPERTY = id;

    @Override
    public Property<ImageFile> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<ImageFile>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Class<ImageFile> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public IdGetter<ImageFile> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ImageFile> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public String getEntityName() {
        // Returns a literal rather than __ENTITY_NAME, so renaming the entity means changing both
        // places; the same holds for getEntityId and __ENTITY_ID.
        return "ImageFile";
    }

    @Override
    public int getEntityId() {
        return 1;
    }

    @SuppressWarnings("unused")
    static final class ImageFileIdGetter implements IdGetter<ImageFile> {
        @Override
        public long getId(ImageFile object) {
            // The store reads each object's key through this getter; a null object throws
            // NullPointerException here.
            return object.getId();
        }
    }
}
