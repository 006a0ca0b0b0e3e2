/*
 * Returns the XMP property only when doesPropertyExist confirms it, otherwise null. Other XMP
 * failures still propagate as XMPException.
 */
package com.briravel.extention

import com.adobe.xmp.XMPException
import com.adobe.xmp.XMPMeta
import com.adobe.xmp.properties.XMPProperty

@Throws(XMPException::class)
fun XMPMeta.getPropertySafe(schemaNS: String, propName: String): XMPProperty? {
    return if (doesPropertyExist(schemaNS, propName)) getProperty(schemaNS, propName) else null
}
