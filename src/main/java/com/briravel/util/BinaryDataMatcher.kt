/*
 * Finds a byte pattern in a stream of chunks, keeping match progress in matchIndex from one call
 * to the next so a pattern split across chunks is still found. It returns the index of the
 * pattern's last byte within the current chunk, or -1.
 */
package com.briravel.util

/**
 * Matches binary patterns within the data
 */
class BinaryDataMatcher(private val pattern: ByteArray) {
    var matchIndex = 0

    fun match(bytes: ByteArray): Int {
        var index = 0
        for (byte in bytes) {
            if (pattern[matchIndex] == byte) {
                if (matchIndex == pattern.size - 1) {
                    matchIndex = 0
                    return index
                }
                matchIndex++
            } else {
                if (pattern[0] == byte) {
                    matchIndex = 1
                } else {
                    matchIndex = 0
                }
            }
            index++
        }
        return -1
    }
}
