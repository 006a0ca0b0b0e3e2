/*
 * Builds the binary schema for the ImageFile and ModelFile entities and returns a BoxStoreBuilder
 * set up with that schema and with both entity descriptions. getModel first records the highest
 * entity, index and relation ids, then adds each entity with its properties, indexes and flags,
 * and serializes the result. These ids and names must agree with ImageFile_ and ModelFile_.
 */
package com.briravel.box.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

/**
 * A standard starting class for setting up ObjectBox.
 */
public class MyObjectBox {
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(ImageFile_.__INSTANCE);
        builder.entity(ModelFile_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // Each last*Id pair gives the highest id in use together with its uid. Entity 2 is
        // ModelFile and index 3 is the lastModified index; no entity below declares a standalone
        // relation, so the relation pair is zero.
        modelBuilder.lastEntityId(2, 7761513209322552540L);
        modelBuilder.lastIndexId(3, 1624857559572797631L);
        modelBuilder.lastRelationId(0, 0L);

        buildEntityImageFile(modelBuilder);

        buildEntityModelFile(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntityImageFile(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ImageFile");
        // lastPropertyId 8 carries the same uid as convertedPhoto, the property with the highest
        // id; property ids are not contiguous, since 6 is not used.
        entityBuilder.id(1, 3458430842366844416L).lastPropertyId(8, 3010478996233201987L);
        entityBuilder.property("id", 6).id(1, 3785329510357489691L).flags(1);
        entityBuilder.property("path", 9).id(2, 8035431862102373296L).flags(8).indexId(2, 7039141076743525182L);
        entityBuilder.property("checksum", 9).id(5, 6780172995893687614L);
        entityBuilder.property("depthExists", 1).id(3, 6899229116810044529L).flags(4);
        entityBuilder.property("lastModified", 6).id(4, 9007503746539648997L).flags(10).indexId(3, 1624857559572797631L);
        entityBuilder.property("shouldConvertTo3D", 1).id(7, 6651652193800325537L).flags(4);
        entityBuilder.property("convertedPhoto", 1).id(8, 3010478996233201987L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityModelFile(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ModelFile");
        entityBuilder.id(2, 7761513209322552540L).lastPropertyId(12, 3911330023171091609L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5258369873727375927L).flags(1);
        entityBuilder.property("localToken", 9).id(2, 2678551459813265649L);
        entityBuilder.property("serverToken", 9).id(3, 2896900622095536615L);
        entityBuilder.property("shareUrl", 9).id(6, 8998097187792387639L);
        entityBuilder.property("shareText", 9).id(9, 3495155842251865779L);
        entityBuilder.property("glbUrl", 9).id(7, 40080220067795450L);
        entityBuilder.property("thumbnailUrl", 9).id(8, 6426830619069885185L);
        entityBuilder.property("userEmail", 9).id(11, 4319088276073366444L);
        entityBuilder.property("hidden", 1).id(12, 3911330023171091609L).flags(4);
        // The foreign key names ImageFile as its target entity and imageFile as its relation,
        // matching the RelationInfo in ModelFile_, and it owns index 1.
        entityBuilder.property("imageFileId", "ImageFile", "imageFile", 11).id(10, 7579081625148295089L).flags(1548)
            .indexId(1, 1217308138880462774L);
        entityBuilder.entityDone();
    }
}
