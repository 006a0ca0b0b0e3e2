/*
 * Each wrapper calls one Directory getter and turns any exception it throws into null, so callers
 * get null for a tag that can't be read.
 */
package com.briravel.extention

import com.drew.metadata.Directory

fun Directory.getStringSafe(tagType: Int): String? {
    return try {
        getString(tagType)
    } catch (ex: Exception) {
        null
    }
}

fun Directory.getIntSafe(tagType: Int): Int? {
    return try {
        getInt(tagType)
    } catch (ex: Exception) {
        null
    }
}

/**
 * getInteger can also return null by itself, not only through the catch.
 */
fun Directory.getIntegerSafe(tagType: Int): Int? {
    return try {
        getInteger(tagType)
    } catch (ex: Exception) {
        null
    }
}

fun Directory.getFloatSafe(tagType: Int): Float? {
    return try {
        getFloat(tagType)
    } catch (ex: Exception) {
        null
    }
}
