/*
 * Keeps seven dB gains at fixed frequencies and maps them onto whatever bands the device Equalizer
 * offers by interpolating on a log-frequency scale. attach moves the effect to a new session and
 * reapplies the remembered gains.
 */
package id.alun.player

import android.media.audiofx.Equalizer
import kotlin.math.ln

/** Attaches the on-device equalizer to the player's audio session. */
object SessionEqualizer {
  private val hz = listOf(60, 170, 600, 1_800, 5_000, 12_000, 16_000)
  private var session = 0
  private var gains = List(hz.size) { 0 }
  private var effect: Equalizer? = null

  val status: String
    get() = when {
      session == 0 -> "waiting"
      effect == null -> "unsupported"
      else -> "ready"
    }

  fun attach(id: Int) {
    // Repeated attaches to the same session are ignored, so the effect is not rebuilt.
    if (id == session) return
    runCatching { effect?.release() }
    session = id
    effect = if (id > 0) runCatching { Equalizer(0, id) }.getOrNull() else null
    // Reapply the remembered gains to the new session.
    update(gains)
  }

  fun update(values: List<Int>) { // dB values, one per 60/170/600/1.8k/5k/12k/16k label.
    // A list of the wrong length is ignored entirely.
    if (values.size != hz.size) return
    gains = values
    val eq = effect ?: return
    try {
      val range = eq.bandLevelRange
      for (band in 0 until eq.numberOfBands) {
        // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz.
        val centerHz = (eq.getCenterFreq(band.toShort()) / 1000).coerceIn(hz.first(), hz.last())
        val right = hz.indexOfFirst { it >= centerHz }.coerceAtLeast(1)
        val left = right - 1
        // E.g. a 1000 Hz band between 600 and 1800 gives ln(1.667)/ln(3) ≈ 0.465; gains 2 and 5 dB
        // yield 3.39 dB, set as 339 millibels.
        val position = ln(centerHz / hz[left].toDouble()) / ln(hz[right] / hz[left].toDouble())
        val mB = (100 * (gains[left] + (gains[right] - gains[left]) * position)).toInt()
        eq.setBandLevel(band.toShort(), mB.coerceIn(range[0].toInt(), range[1].toInt()).toShort())
      }
      eq.enabled = gains.any { it != 0 }
    } catch (e: RuntimeException) {
      // After a failure status reads "unsupported" until a different session is attached.
      runCatching { eq.release() }
      effect = null
    }
  }
}
