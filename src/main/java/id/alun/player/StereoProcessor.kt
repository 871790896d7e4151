/*
 * A Media3 audio processor that reads balance and leveller options from the "audio" preferences on
 * every buffer, so changes take effect on the next buffer without reconfiguring. onConfigure
 * accepts only 16-bit stereo; any other format returns NOT_SET and the processor stays inactive.
 * gain carries over between buffers for smooth changes and returns to unity on flush or when
 * levelling is off.
 */
package id.alun.player

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.sqrt

/**
 * Applies stereo balance and an optional smoothed loudness leveller to 16-bit stereo PCM.
 */
@UnstableApi
class StereoProcessor(context: Context) : BaseAudioProcessor() {
  /**
   * Next elapsedRealtime at which outputs are re-checked; starting at 0 makes the first buffer
   * check.
   */
  private var checkAfter = 0L
  private var external = false
  private val prefs: SharedPreferences = context.getSharedPreferences("audio", Context.MODE_PRIVATE)
  private val manager: AudioManager = context.getSystemService(AudioManager::class.java)
  private var gain = 1.0

  override fun onFlush() { gain = 1.0 }

  override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
    return if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT && inputAudioFormat.channelCount == 2) inputAudioFormat
      else AudioProcessor.AudioFormat.NOT_SET
  }

  override fun queueInput(inputBuffer: ByteBuffer) {
    if (!inputBuffer.hasRemaining()) return
    val count = inputBuffer.remaining()
    // Output is the same size as the input because every frame is rewritten in place.
    val output = replaceOutputBuffer(count)
    // Balance -100..100 becomes -1.0..1.0.
    val pan = prefs.getInt("balance", 0) / 100.0
    var level = prefs.getBoolean("level", false)
    if (level && prefs.getBoolean("externalOnly", false)) {
      // Re-check the connected outputs at most every 1.5 s.
      val now = SystemClock.elapsedRealtime()
      if (now >= checkAfter) {
        checkAfter = now + 1500
        external = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
          it.type in listOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
          )
        }
      }
      // With externalOnly set, levelling runs only while a wired, USB or A2DP output is connected.
      level = external
    }
    if (!level) gain = 1.0
    if (count >= 4 && (level || pan != 0.0)) {
      // Only the opposite side is attenuated: pan 0.5 gives left 0.5, right 1.0; pan -0.3 gives
      // left 1.0, right 0.7.
      val left = 1.0 - pan.coerceAtLeast(0.0)
      val right = pan.coerceAtMost(0.0) + 1.0
      var target = 1.0
      if (level) {
        // RMS of the buffer sets a target gain that never boosts above unity.
        var energy = 0.0
        // Sums the squares of every 16-bit sample of both channels; count / 2 is the number of
        // samples.
        for (p in inputBuffer.position() until inputBuffer.limit() - 1 step 2) {
          val sample = inputBuffer.getShort(p).toDouble()
          energy += sample * sample
        }
        // E.g. an RMS of 10400 gives target 0.5; quiet audio with RMS under 5200 stays at 1.0, and
        // loud audio is floored at 0.25.
        target = (5200.0 / sqrt(energy / (count / 2) + 1)).coerceIn(0.25, 1.0)
      }
      // Attack quickly when lowering the gain, release slowly when raising it.
      val rate = 1.0 / (inputAudioFormat.sampleRate * (if (target < gain) 0.08 else 1.5))
      while (inputBuffer.remaining() >= 4) {
        gain += (target - gain) * rate
        // Each iteration handles one 4-byte left/right frame; both multipliers are at most 1, so
        // results stay in 16-bit range.
        output.putShort((inputBuffer.short * left * gain).toInt().toShort())
        output.putShort((inputBuffer.short * right * gain).toInt().toShort())
      }
      // Any trailing bytes shorter than a frame are copied unchanged.
      output.put(inputBuffer)
      output.flip()
      return
    }
    // Pass-through when neither levelling nor balance applies, or the buffer holds less than one
    // frame.
    output.put(inputBuffer)
    output.flip()
  }
}
