/*
 * Holds five focus values as primitive floats that default to zero. Each value also has a getter
 * that returns it as a nullable boxed Float and a setter that accepts a nullable Float.
 */
package com.briravel.reader.metadata

class Focus {
    var blurAtInfinity = 0F

    val blurAtInfinityBoxed: Float?
        get() = blurAtInfinity

    /**
     * Unwraps with !!, so passing null throws a NullPointerException and leaves the old value
     * unchanged; the same holds for every setter below.
     */
    fun setBlurAtInfinity(blurAtInfinity: Float?) {
        this.blurAtInfinity = blurAtInfinity!!
    }

    var focalDistance = 0F

    val focalDistanceBoxed: Float?
        get() = focalDistance

    fun setFocalDistance(focalDistance: Float?) {
        this.focalDistance = focalDistance!!
    }

    var focalPoint = 0F

    val focalPointBoxed: Float?
        get() = focalPoint

    fun setFocalPoint(focalPoint: Float?) {
        this.focalPoint = focalPoint!!
    }

    var focalPointX = 0F

    val focalPointXBoxed: Float?
        get() = focalPointX

    fun setFocalPointX(focalPointX: Float?) {
        this.focalPointX = focalPointX!!
    }

    var focalPointY = 0F

    val focalPointYBoxed: Float?
        get() = focalPointY

    fun setFocalPointY(focalPointY: Float?) {
        this.focalPointY = focalPointY!!
    }
}
