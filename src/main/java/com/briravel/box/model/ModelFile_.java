/*
 * Describes how ModelFile objects map onto the ObjectBox store, in the same way ImageFile_ does
 * for images, and also declares the to-one link from a model to its source image. The link is
 * stored in the long imageFileId. The imageFile RelationInfo ties that property, this entity and
 * ImageFile_.__INSTANCE together, so queries can follow the link through the entity's ToOne field.
 * Property ids must agree with buildEntityModelFile in MyObjectBox.
 */
package com.briravel.box.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

/**
 * Properties for entity "ModelFile".
 * Can be used for QueryBuilder and for referencing DB names.
 */
public final class ModelFile_ implements EntityInfo<ModelFile> {

    public final static String __DB_NAME = "ModelFile";

    public final static int __ENTITY_ID = 2;

    public final static String __ENTITY_NAME = "ModelFile";

    public final static Class<ModelFile> __ENTITY_CLASS = ModelFile.class;

    public final static CursorFactory<ModelFile> __CURSOR_FACTORY = new ModelFileCursor.Factory();

    static final ModelFileIdGetter __ID_GETTER = new ModelFileIdGetter();

    /**
     * Must be initialized before the Property fields and the imageFile relation below, which all
     * read it during static initialization in textual order.
     */
    public final static ModelFile_ __INSTANCE = new ModelFile_();

// @formatter:off
    public static final Property<ModelFile> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<ModelFile> localToken = new Property<>(__INSTANCE, 1, 2, String.class, "localToken");
    public static final Property<ModelFile> serverToken = new Property<>(__INSTANCE, 2, 3, String.class, "serverToken");
    /**
     * Positions run from 0 to 9 in array order while model ids jump: shareUrl has id 6 and
     * shareText has id 9. The ids, not the positions, must match MyObjectBox.
     */
    public static final Property<ModelFile> shareUrl = new Property<>(__INSTANCE, 3, 6, String.class, "shareUrl");
    public static final Property<ModelFile> shareText = new Property<>(__INSTANCE, 4, 9, String.class, "shareText");
    public static final Property<ModelFile> glbUrl = new Property<>(__INSTANCE, 5, 7, String.class, "glbUrl");
    public static final Property<ModelFile> thumbnailUrl = new Property<>(__INSTANCE, 6, 8, String.class, "thumbnailUrl");
    public static final Property<ModelFile> userEmail = new Property<>(__INSTANCE, 7, 11, String.class, "userEmail");
    public static final Property<ModelFile> hidden = new Property<>(__INSTANCE, 8, 12, boolean.class, "hidden");
    /**
     * Holds the id of the linked ImageFile. The imageFile relation below names this field as its
     * target-id property, and MyObjectBox defines it with target entity ImageFile and relation
     * name imageFile, so those names must stay in step.
     */
    public static final Property<ModelFile> imageFileId = new Property<>(__INSTANCE, 9, 10, long.class, "imageFileId", true);
// @formatter:on

    @SuppressWarnings("unchecked")
    public final static Property<ModelFile>[] __ALL_PROPERTIES = new Property[]{
        id,
        localToken,
        serverToken,
        shareUrl,
        shareText,
        glbUrl,
        thumbnailUrl,
        userEmail,
        hidden,
        imageFileId
    };

    public final static Property<ModelFile> __ID_PROPERTY = id;

    @Override
    public Property<ModelFile> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<ModelFile>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Class<ModelFile> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public IdGetter<ModelFile> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ModelFile> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public String getEntityName() {
        return "ModelFile";
    }

    @Override
    public int getEntityId() {
        return 2;
    }

    @SuppressWarnings("unused")
    static final class ModelFileIdGetter implements IdGetter<ModelFile> {
        @Override
        public long getId(ModelFile object) {
            // Supplies the key the store uses to address each ModelFile; a null object throws
            // NullPointerException.
            return object.getId();
        }
    }

    /** To-one relation "ModelFile.imageFile" to target entity "ImageFile". */
    public final static RelationInfo<ModelFile, ImageFile> imageFile =
        new RelationInfo<>(__INSTANCE, ImageFile_.__INSTANCE, imageFileId,
            new ToOneGetter<ModelFile>() {
            @Override
            public ToOne<ImageFile> getToOne(ModelFile entity) {
                // The library reaches the linked image through this getter, using the ToOne the
                // entity exposes; a null entity throws NullPointerException here.
                return entity.getImageFile();
            }
        });
}
