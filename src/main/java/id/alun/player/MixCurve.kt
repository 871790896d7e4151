/*
 * Sizes the overlap, in milliseconds, between a track and the next one, and gives a quarter-sine
 * gain curve.
 */
package id.alun.player

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

object MixCurve {
    fun window(seconds: Int, auto: Boolean, duration: Long, next: Long): Long {
        if (duration <= 0) return 0
        val span = if (next > 0) minOf(duration, next) else duration
        // In auto mode, a 200,000 ms span gives 6 seconds (range 2–8), always capped at half the
        // span.
        val requested = if (auto) (span / 35_000.0).roundToInt().coerceIn(2, 8) else seconds.coerceIn(0, 12)
        return minOf(requested * 1_000L, span / 2)
    }
    fun gain(fraction: Double) = sin(fraction.coerceIn(0.0, 1.0) * PI / 2).toFloat()
}
