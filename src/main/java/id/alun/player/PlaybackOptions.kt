/*
 * Stores the user's audio options in the "audio" shared preferences and applies them to whichever
 * ExoPlayer is held in player. configure validates and writes supplied values, then, if a player
 * is set, calls applyOutput, which sets silence skipping, rebuilds the Virtualizer through effect
 * and picks a USB output. effect records the audio session id that applyOutput later reuses, so
 * effect must run with a real session before applyOutput can attach anything. quality and
 * downloadQuality choose a stream quality from the stored values and the current network
 * transport.
 */
package id.alun.player

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.Virtualizer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.media3.exoplayer.ExoPlayer
import com.getcapacitor.JSObject

/** Shared, persisted playback options applied to the active player. */
object PlaybackOptions {
  private const val PREFS = "audio"
  private const val BALANCE = "balance"
  private const val LEVEL = "level"
  private const val EXTERNAL_ONLY = "externalOnly"
  private const val CACHE_MB = "cacheMB"
  /**
   * Set from outside; configure touches output routing only while this is non-null.
   */
  var player: ExoPlayer? = null
  private var spatial: Virtualizer? = null

  private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Keys that were never written read as false.
   */
  fun enabled(c: Context, key: String) = prefs(c).getBoolean(key, false)

  fun wifi(c: Context): Boolean {
    val manager = c.getSystemService(ConnectivityManager::class.java)
    // With no active network the capabilities are null, which counts as not Wi-Fi.
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
    return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
  }

  /**
   * Reads the "wifi" or "mobile" key depending on transport, e.g. on Wi-Fi with "wifi" stored as
   * "low" it returns "low"; a missing key gives "best".
   */
  fun quality(c: Context) = prefs(c).getString(
    if (wifi(c)) "wifi" else "mobile",
    "best",
  ) ?: "best"

  /**
   * With no explicit download quality stored, downloads follow the current streaming quality.
   */
  fun downloadQuality(c: Context) = prefs(c).getString("downloadQuality", null) ?: quality(c)

  /** Rebuilds the spatial (virtualizer) effect on the given audio session when the option is enabled. */
  @Suppress("DEPRECATION")
  fun effect(c: Context, id: Int) {
    sessionId = id
    // The previous effect is released before rebuilding, and a failing release does not stop the
    // rebuild.
    runCatching { spatial?.release() }
    spatial = null
    // A session id of 0 or below leaves spatial null, as does a Virtualizer constructor failure.
    if (id > 0 && enabled(c, "spatial")) runCatching {
      spatial = Virtualizer(0, id)
      spatial?.apply {
        if (strengthSupported) setStrength(550)
        enabled = true
      }
    }
  }

  /**
   * Persists any supplied options and returns the current spatial state and the active audio format.
   */
  fun configure(c: Context, data: JSObject? = null): JSObject {
    if (data != null) prefs(c).edit().apply {
      // Balance is clamped to -100..100, e.g. 150 is stored as 100.
      if (data.has(BALANCE)) putInt(BALANCE, data.optInt(BALANCE).coerceIn(-100, 100))
      listOf(LEVEL, EXTERNAL_ONLY).forEach { key -> if (data.has(key)) putBoolean(key, data.optBoolean(key)) }
      if (data.has("warmChart")) putBoolean("warmChart", data.optBoolean("warmChart", true))
      if (data.has("mixSeconds")) putInt("mixSeconds", data.optInt("mixSeconds").coerceIn(0, 12))
      if (data.has("autoMix")) putBoolean("autoMix", data.optBoolean("autoMix"))
      val cacheMB = data.optInt(CACHE_MB, -1)
      // Only these cache sizes are stored; an absent key yields -1 and, like any other value such
      // as 300, leaves the previous size in place.
      if (cacheMB in listOf(0, 64, 128, 256, 512, 1024)) putInt(CACHE_MB, cacheMB)
      // These flags are written on every call with data; a key missing from data is stored as
      // false.
      listOf("skip", "wifiOnly", "fade", "stopClose", "spatial", "usb", "floatOutput", "fast", "hideBars")
        .forEach { key -> putBoolean(key, data.optBoolean(key)) }
      val download = data.optString("downloadQuality")
      // optString gives an empty string when the key is absent; a present but invalid value
      // removes the key so downloadQuality falls back to quality.
      when {
        download in listOf("best", "medium", "low") -> putString("downloadQuality", download)
        data.has("downloadQuality") -> remove("downloadQuality")
      }
      // Streaming qualities change only on a valid value; anything else keeps the previous
      // setting.
      listOf("wifi", "mobile").forEach { key ->
        val value = data.optString(key)
        if (value in listOf("best", "medium", "low")) putString(key, value)
      }
    }.apply()
    val currentPlayer = player
    val result = JSObject()
    // A call without data only reports state and leaves the player untouched.
    if (currentPlayer != null && data != null) applyOutput(c, currentPlayer)
    result.put("spatial", spatial?.enabled == true)

    // Describe the current audio format; fields the codec does not report are left out.
    val fmt = currentPlayer?.audioFormat
    if (fmt != null) {
      val mime = fmt.sampleMimeType
      // Non-positive fields are omitted, e.g. bitrate 320000 gives "320 kbps" and the result reads
      // like "audio/flac · 320 kbps · 44100 Hz · 2 ch".
      val kbps = if (fmt.bitrate > 0) "${fmt.bitrate / 1000} kbps" else null
      val hz = if (fmt.sampleRate > 0) "${fmt.sampleRate} Hz" else null
      val ch = if (fmt.channelCount > 0) "${fmt.channelCount} ch" else null
      result.put("format", listOfNotNull(mime, kbps, hz, ch).joinToString(" · "))
    }
    return result
  }

  /** Audio session the effects were last attached to. */
  private var sessionId = 0

  /**
   * Applies the silence-skip flag, reattaches the spatial effect and, when enabled, prefers a connected USB output.
   */
  fun applyOutput(c: Context, p: ExoPlayer) {
    p.skipSilenceEnabled = enabled(c, "skip")
    effect(c, sessionId)
    val usb = c.getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      .firstOrNull { it.type in setOf(
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
      ) }
    // With the option off, or on but no USB output connected, null is passed and no device is
    // preferred.
    p.setPreferredAudioDevice(if (enabled(c, "usb")) usb else null)
  }
}
