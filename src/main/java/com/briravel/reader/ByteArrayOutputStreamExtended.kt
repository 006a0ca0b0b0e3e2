package com.briravel.reader

import java.io.ByteArrayOutputStream

/**
 * Extension of the ByteArrayOutputStream class that provides an ability to drop trailing bytes and skip bytes matching the given sequence.
 */
class ByteArrayOutputStreamExtended : ByteArrayOutputStream {
    private var skipSequence: ByteArray? = null
    private var matchIndex: Int = 0

    constructor() : super()
    constructor(size: Int) : super(size)
    constructor(skipSequence: ByteArray) : super() {
        this.skipSequence = skipSequence
    }

    override fun write(b: ByteArray?, off: Int, len: Int) {
        // Without a skip sequence, writes go straight to the base stream unchanged.
        if (skipSequence != null) {
            if (b == null) {
                throw NullPointerException()
            } else if (off < 0 || off > b.size || len < 0 ||
                    off + len > b.size || off + len < 0) {
                throw IndexOutOfBoundsException()
            } else if (len == 0) {
                return
            }
            for (index in off until off + len) {
                val byte = b[index]
                write(byte.toInt())
                // The byte is written before matching, so on a full match the whole sequence is
                // already buffered and dropLast removes it. On a mismatch, the longest tail of the
                // buffered bytes that begins the sequence, the current byte included, is kept as
                // the new partial match.
                if (skipSequence!![matchIndex] == byte) {
                    if (matchIndex == skipSequence!!.size - 1) {
                        // Set to -1 so the increment below leaves matching at zero for the next
                        // byte.
                        matchIndex = -1
                        dropLast(skipSequence!!.size)
                    }
                    matchIndex++
                } else matchIndex = (matchIndex downTo 0).first { k -> (0 until k).all { skipSequence!![it] == buf[count - k + it] } }
            }
        } else super.write(b, off, len)
    }

    /**
     * Drops the last [count] elements
     */
    fun dropLast(count: Int) {
        // The count field is lowered without checks, so the buffer contents stay but are no longer
        // reported.
        this.count -= count
    }

    /**
     * Copies the elements from [offset] up to [count]
     */
    fun toByteArray(offset: Int): ByteArray {
        return if (offset >= 0 && offset < count) {
            buf.copyOfRange(offset, count)
        } else {
            throw ArrayIndexOutOfBoundsException("offset=$offset, size=$count")
        }
    }

    /**
     * Copies the elements from [offset] up to [length]
     */
    fun toByteArray(offset: Int, length: Int): ByteArray {
        return if (offset >= 0 && offset < count && length >= 0 && length <= count) {
            // Length is treated as an end index into the buffer, not as a count from offset.
            buf.copyOfRange(offset, length)
        } else {
            throw ArrayIndexOutOfBoundsException("offset=$offset, length=$length, size=$count")
        }
    }
}
