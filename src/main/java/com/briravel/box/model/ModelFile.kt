package com.briravel.box.model

import io.objectbox.BoxStore
import io.objectbox.relation.ToOne

/**
 * A 3D model: local files named by localToken, the server's share fields, and its source photo.
 */
class ModelFile {
    var id: Long = 0
    var localToken: String? = null
    var serverToken: String? = null
    var shareUrl: String? = null
    var shareText: String? = null
    var glbUrl: String? = null
    var thumbnailUrl: String? = null
    var userEmail: String? = null
    var hidden: Boolean = false
    /**
     * Each ModelFile owns its own ToOne; ModelFile_.imageFile names the relation property it
     * stores.
     */
    var imageFile: ToOne<ImageFile> = ToOne(this, ModelFile_.imageFile)

    /** Set by ObjectBox when the entity is put or read, so the relation can resolve its target. */
    @JvmField
    var __boxStore: BoxStore? = null
}
