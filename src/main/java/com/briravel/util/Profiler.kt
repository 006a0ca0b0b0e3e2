/*
 * Measures the time between start and end for named markers. start stamps a marker and registers
 * it by name, and end removes it and appends "name: N ms" to a shared report. print logs that
 * report and then resets both the report and the registry. A marker's timestamp is overwritten on
 * each start, so overlapping uses of one marker measure from the latest start.
 */
package com.briravel.util

import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger

object Profiler {

    private var logger: Logger = Logger.getLogger(Profiler::class.java.simpleName)

    private const val HEADER: String = "Kotlin Profiler:"

    private val markers: ConcurrentHashMap<String, Marker> = ConcurrentHashMap()

    private var result: StringBuilder = StringBuilder(HEADER)

    fun start(marker: Marker?) {
        if (marker?.name != null) {
            marker.timestamp = System.currentTimeMillis()
            markers[marker.name!!] = marker
        }
        logger.log(Level.INFO, "start: " + (marker?.name))
    }

    @Synchronized
    fun end(marker: Marker?) {
        var delay: Long = 0
        if (marker?.name != null) {
            val foundMarker = markers.remove(marker.name!!)
            // An end without a matching start, or after reset, adds nothing to the report and logs
            // delay=0.
            if (foundMarker != null) {
                delay = System.currentTimeMillis() - foundMarker.timestamp!!
                val message = marker.name + ": " + delay + " ms"
                result.append("\n").append(message)
            }
        }

        logger.log(Level.INFO, "end: " + (marker?.name) + " delay=" + delay)
    }

    @Synchronized
    fun print() {
        logger.log(Level.INFO, result.toString())
        reset()
    }

    @Synchronized
    fun reset() {
        result = StringBuilder(HEADER)
        markers.clear()
    }

    class Marker(name: String) {
        var timestamp: Long? = System.currentTimeMillis()
        var name: String? = name
    }
}
