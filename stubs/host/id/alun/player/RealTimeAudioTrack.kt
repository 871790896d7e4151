/*
 * Stand-in for the device's audio output, for the tests alone (robolectric.properties names it):
 * Robolectric's ShadowAudioTrack reports every written frame as played at once, so a track would
 * end as soon as it loads. Here the playback head moves in real time while the track plays, from
 * play() on and up to what was written, as a speaker's would.
 */
package id.alun.player

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
  @RealObject private lateinit var track: AudioTrack
  private var played = 0.0
  private var last = System.nanoTime()

  @Implementation
  override fun getPlaybackHeadPosition(): Int {
    val now = System.nanoTime()
    if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - last) * track.sampleRate / 1e9
    last = now
    // What was written: 0 again after a flush.
    played = minOf(played, super.getPlaybackHeadPosition().toDouble())
    return played.toInt()
  }

  /** The time before play(), such as a prepared player's wait, is not played. */
  @Implementation
  override fun play() {
    super.play()
    last = System.nanoTime()
  }
}
