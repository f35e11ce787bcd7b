package app.util

import android.location.Location
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * WGS-84 <-> GCJ-02 ("Mars coordinates") offset used by maps inside mainland China. Points outside
 * China are returned unchanged, so the offset can stay enabled everywhere.
 */
object LocationConverter {
    @JvmField
    var offsetEnabled = true
    val isEnable get() = offsetEnabled
    val isOffsetEnabled get() = offsetEnabled

    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    private fun outOfChina(lat: Double, lng: Double) = lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

    private fun wave(x: Double, y: Double) =
        (20 * sin(6 * x * PI) + 20 * sin(2 * x * PI)) * 2 / 3 + (20 * sin(y * PI) + 40 * sin(y / 3 * PI)) * 2 / 3

    /** The GCJ offset (dLat, dLng) at a point. */
    private fun delta(lat: Double, lng: Double): DoubleArray {
        val x = lng - 105.0
        val y = lat - 35.0
        val dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) + wave(x, y) +
                (160 * sin(y / 12 * PI) + 320 * sin(y * PI / 30)) * 2 / 3
        val dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) + wave(x, x) +
                (150 * sin(x / 12 * PI) + 300 * sin(x / 30 * PI)) * 2 / 3
        val radLat = lat / 180 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        return doubleArrayOf(
            dLat * 180 / (A * (1 - EE) / (magic * sqrtMagic) * PI),
            dLng * 180 / (A / sqrtMagic * cos(radLat) * PI)
        )
    }

    /** WGS-84 to GCJ-02 as {lat, lng}. */
    @JvmStatic
    fun gcjCoordinates(lat: Double, lng: Double): DoubleArray {
        if (outOfChina(lat, lng)) return doubleArrayOf(lat, lng)
        val d = delta(lat, lng)
        return doubleArrayOf(lat + d[0], lng + d[1])
    }

    private fun location(lat: Double, lng: Double) = Location("").apply { latitude = lat; longitude = lng }

    @JvmStatic
    fun toGcjLocation(lat: Double, lng: Double): Location = gcjCoordinates(lat, lng).let { location(it[0], it[1]) }

    /** GCJ-02 back to WGS-84 (one-step inverse, accurate to a few metres). */
    @JvmStatic
    fun toWgsLocation(lat: Double, lng: Double): Location {
        if (outOfChina(lat, lng)) return location(lat, lng)
        val d = delta(lat, lng)
        return location(lat - d[0], lng - d[1])
    }
}
