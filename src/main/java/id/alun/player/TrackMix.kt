/*
 * Crossfades the playing ExoPlayer into a second player prepared on the next playlist item,
 * polling through the handler. On each tick, step either waits, prepares the incoming player,
 * starts it, or sets both volumes. Near the track end, promote receives the incoming player, and
 * this object moves its listener to it and releases the old one. Exceptions or mismatches set
 * failed, which blocks mixing until a position discontinuity or playlist change clears it.
 */
package id.alun.player

import android.content.SharedPreferences
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer

/**
 * Blends a track into the next one on a second ExoPlayer, crossfading the
 * volumes of both players along MixCurve.
 */
class TrackMix(
    private var current: ExoPlayer,
    private val handler: Handler,
    private val prefs: SharedPreferences,
    private val blocked: () -> Boolean,
    private val create: () -> ExoPlayer,
    private val promote: (ExoPlayer) -> Unit,
) : Runnable, Player.Listener {
    private var incoming: ExoPlayer? = null
    /**
     * Remaining time when the fade began; zero means no fade is running.
     */
    private var span = 0L
    /**
     * The current player's volume captured at fade start; both players scale by it.
     */
    private var level = 1f
    private var failed = false
    private var closed = false

    fun start() {
        current.addListener(this)
        schedule(0L)
    }

    fun close() {
        closed = true
        handler.removeCallbacks(this)
        current.removeListener(this)
        cancel()
    }

    private fun schedule(ms: Long) {
        handler.removeCallbacks(this)
        // Polling stops while paused; onIsPlayingChanged reschedules when playback resumes.
        if (!closed && current.isPlaying) handler.postDelayed(this, ms)
    }

    private fun cancel() {
        incoming?.let {
            incoming = null
            it.release()
            // The original volume is restored only if a fade had already altered it.
            if (span > 0) current.volume = level
            span = 0L
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        if (!playing) cancel()
        schedule(0L)
    }

    override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
        cancel()
        failed = false
        schedule(0L)
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
            cancel()
            failed = false
        }
    }

    override fun run() {
        if (closed) return
        try { step() } catch (_: Exception) {
            // A failed candidate must never interrupt the currently healthy track.
            cancel()
            failed = true
            schedule(1_000L)
        }
    }

    private fun step() {
        val p = current
        val next = p.nextMediaItemIndex
        val auto = prefs.getBoolean("autoMix", false)
        val seconds = prefs.getInt("mixSeconds", 0)
        val remaining = p.duration - p.currentPosition
        if (!p.isPlaying || failed || blocked() || p.repeatMode == Player.REPEAT_MODE_ONE ||
            next == C.INDEX_UNSET || next == p.currentMediaItemIndex || remaining <= 0L || (!auto && seconds == 0)
        ) {
            cancel()
            schedule(500L)
            return
        }
        val duration = MixCurve.window(seconds, auto, p.duration, incoming?.duration ?: 0L)
        // Preparation starts no more than 6 seconds before the window; for example, an 8000 ms
        // window begins preparing at 14000 ms remaining.
        if (remaining > duration + 6_000L || duration < 500L) {
            cancel()
            schedule(400L)
            return
        }
        val other = incoming ?: create().also {
            incoming = it
            it.volume = 0f
            it.repeatMode = p.repeatMode
            it.skipSilenceEnabled = p.skipSilenceEnabled
            // The whole playlist is copied, positioned at next from 0, so the queue continues
            // unchanged after promotion.
            it.setMediaItems(List(p.mediaItemCount) { i -> p.getMediaItemAt(i) }, next, 0L)
            it.prepare()
        }
        // An error or a different item at next means the candidate no longer matches the playlist.
        if (other.playerError != null || other.currentMediaItemIndex != next || other.currentMediaItem?.mediaId != p.getMediaItemAt(next).mediaId) {
            failed = true
            cancel()
            schedule(500L)
            return
        }
        other.playbackParameters = p.playbackParameters
        other.repeatMode = p.repeatMode
        if (span == 0L) {
            // Waits for the window and a ready candidate; less than 400 ms left is too short to
            // begin.
            if (remaining > duration || other.playbackState != Player.STATE_READY || remaining < 400L) {
                schedule(60L)
                return
            }
            level = p.volume
            span = remaining
            other.play()
        }
        if (!other.isPlaying) {
            if (remaining < 300L || other.playbackState != Player.STATE_READY) {
                failed = true
                cancel()
            }
            schedule(25L)
            return
        }
        // t rises from 0 to 1 as remaining falls; with span 8000 and remaining 2000, t is 0.75, so
        // current gets gain(0.25) and incoming gain(0.75).
        val t = 1.0 - remaining.toDouble() / span
        p.volume = level * MixCurve.gain(1 - t)
        other.volume = level * MixCurve.gain(t)
        // Within 120 ms of the end, the listener moves to the new player before the old one is
        // released.
        if (remaining <= 120L) {
            other.volume = level
            promote(other)
            incoming = null
            span = 0L
            p.removeListener(this)
            current = other
            other.addListener(this)
            p.release()
            schedule(350L)
        } else {
            schedule(25L)
        }
    }
}
