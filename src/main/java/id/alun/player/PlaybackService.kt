/*
 * Runs a media session service whose player streams tracks by resolving "alun" URIs through an
 * optional on-disk LRU cache, and can hand the session over to a second player built on demand.
 * onCreate builds the data source chain (resolver over cache over default source), creates the
 * primary player, wires it up through observe, and starts TrackMix, whose callback rebinds the
 * session to the secondary player. The companion holds process-wide state: the active player, the
 * sleep timer and its fade, the A-B section loop, the cache, and a single-thread prefetcher.
 * Timer, fade and loop callbacks all run on a main-looper Handler. onDestroy clears timers and
 * statics before releasing the player, cache and session.
 */
package id.alun.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@OptIn(UnstableApi::class)
class PlaybackService : MediaSessionService() {

    private lateinit var session: MediaSession
    /**
     * Set once a 403 retry has been tried for the current item. It is cleared on every item
     * transition and when a secondary player takes over, so each item gets at most one retry.
     */
    private var refreshed = false
    private var transitions: TrackMix? = null

    override fun onCreate() {
        super.onCreate()
        // This must happen before TrackMix is built, because requireNotNull(fadePrefs) below
        // depends on it, and fadeTick reads the "fade" flag from it.
        fadePrefs = getSharedPreferences("audio", MODE_PRIVATE)
        val app = applicationContext
        AudioSource.network = { PlaybackOptions.quality(app) }

        // A cacheMB of 0 turns caching off. The default of 128 gives an eviction limit of 128 *
        // 1024 * 1024 = 134,217,728 bytes.
        val mb = getSharedPreferences("audio", MODE_PRIVATE).getInt("cacheMB", 128)
        val direct = DefaultDataSource.Factory(this)
        val upstream: DataSource.Factory = if (mb == 0) direct else {
            val cache = SimpleCache(File(cacheDir, "stream-parts"),
                LeastRecentlyUsedCacheEvictor(mb * 1024L * 1024L),
                StandaloneDatabaseProvider(app))
            // Publishing the cache lets prime() fill the same cache the player reads. It stays
            // null when caching is off, so prime() then returns at once.
            PlaybackService.cache = cache
            CacheDataSource.Factory().setCache(cache)
                .setUpstreamDataSourceFactory(direct)
                // Read straight from upstream once the cache itself fails.
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }
        // Only "alun" URIs are rewritten. The track id is the last path segment, and a failed
        // resolve is rethrown as an IOException. The cache key comes from streamKey, so a new URL
        // for the same id does not match bytes cached under the old one.
        val resolve = ResolvingDataSource.Resolver { spec ->
            if (spec.uri.scheme != "alun") return@Resolver spec
            val id = spec.uri.lastPathSegment ?: throw IOException("Missing track")
            val uri = try {
                Uri.parse(AudioSource.resolve(id))
            } catch (error: Exception) {
                throw IOException("No public audio available", error)
            }
            spec.withUri(uri).buildUpon().setKey(streamKey(id, uri.toString())).build()
        }
        val source = ResolvingDataSource.Factory(upstream, resolve)
        val player = newPlayer(this, source, audio = true)
        observe(this, player)
        session = MediaSession.Builder(this, player).build()
        // The first lambda reports whether a section loop or sleep timer is set. The second builds
        // a player with audio focus handling off. The third turns focus handling on for the player
        // it is given, attaches listeners, makes it active and binds it to the session.
        transitions = TrackMix(player, clock, requireNotNull(fadePrefs),
            { sectionEnd > 0 || timerMode != "off" || timerEnd > 0 },
            { newPlayer(this, source, audio = false) },
            { secondary ->
                refreshed = false
                secondary.setAudioAttributes(AudioAttributes.DEFAULT, true)
                observe(this, secondary)
                session.player = secondary
            }).apply { start() }
    }

    /**
     * The audio flag decides whether the player handles audio focus. Every player's sink runs a
     * StereoProcessor, and float output follows the floatOutput option. Buffering is 50 s minimum
     * and maximum, 300 ms to start, and 2.5 s after a rebuffer.
     */
    private fun newPlayer(service: PlaybackService, source: ResolvingDataSource.Factory, audio: Boolean) =
        ExoPlayer.Builder(service, object : DefaultRenderersFactory(service) {
            override fun buildAudioSink(
                context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean
            ) = DefaultAudioSink.Builder(context).setEnableFloatOutput(enableFloatOutput)
                .setAudioProcessors(arrayOf<AudioProcessor>(StereoProcessor(context))).build()
        }.setEnableAudioFloatOutput(PlaybackOptions.enabled(service, "floatOutput")))

        // Start playback after only 300 ms of buffered audio.
        .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(50_000, 50_000, 300, 2_500).build())
        .setMediaSourceFactory(DefaultMediaSourceFactory(source))
        .setAudioAttributes(AudioAttributes.DEFAULT, audio)
        .setHandleAudioBecomingNoisy(true)
        .setWakeMode(C.WAKE_MODE_LOCAL)
        .build()

    /**
     * Adds the listener and makes p the active player, so whichever player was observed most
     * recently drives the widget, equalizer and output options.
     */
    private fun observe(service: PlaybackService, p: ExoPlayer) {
        p.addListener(object : Player.Listener {
            // Keep the widget in step with the live player.
            override fun onEvents(player: Player, events: Player.Events) {
                // Only the active player's events refresh the widget. Events from the other player
                // are ignored here.
                if (player == active && events.containsAny(
                        Player.EVENT_PLAY_WHEN_READY_CHANGED, Player.EVENT_TIMELINE_CHANGED,
                        Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_REPEAT_MODE_CHANGED))
                    PlaybackWidget.refresh(service)
                // While playing, warm the audio source of the next queued track.
                if (player.isPlaying &&
                        (events.contains(Player.EVENT_IS_PLAYING_CHANGED) ||
                                events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION) ||
                                events.contains(Player.EVENT_TIMELINE_CHANGED))) {
                    val next = player.nextMediaItemIndex
                    // The next index follows repeat and shuffle. Skipping it when it equals the
                    // current index avoids warming the track that is already playing, as under
                    // repeat-one.
                    if (next != C.INDEX_UNSET && next != player.currentMediaItemIndex) {
                        val item = player.getMediaItemAt(next)
                        if (item.localConfiguration?.uri?.scheme == "alun")
                            AudioSource.warm(item.mediaId)
                    }
                }
            }
            // Move the equalizer and effects to the new audio session.
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                SessionEqualizer.attach(audioSessionId)
                PlaybackOptions.effect(service.applicationContext, audioSessionId)
            }
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                setSection()
                service.refreshed = false
            }
            override fun onPlayerError(error: PlaybackException) {
                // Walks the cause chain, so an HTTP status error is found however deeply it is
                // wrapped.
                val http = generateSequence<Throwable>(error) { it.cause }
                    .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                    .firstOrNull()
                val item = p.currentMediaItem ?: return
                // Only our own streams are re-resolved; a 403 gets one retry.
                when (item.localConfiguration?.uri?.scheme) {
                    "alun" -> {
                        val id = item.mediaId
                        // Every error on an "alun" item drops its resolved source, but only the
                        // first 403 re-prepares. prepare() reloads the item through the resolver
                        // again.
                        AudioSource.invalidate(id)
                        if (!service.refreshed && http?.responseCode == 403) {
                            service.refreshed = true
                            p.prepare()
                        }
                    }
                }
            }
        })
        // This covers the session id the player has now, for the equalizer and the effects. Later
        // changes arrive through onAudioSessionIdChanged.
        SessionEqualizer.attach(p.audioSessionId)
        PlaybackOptions.effect(service, p.audioSessionId)
        active = p
        PlaybackWidget.refresh(service)
        PlaybackOptions.player = p
        PlaybackOptions.applyOutput(service, p)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // With stopClose on, removing the task pauses playback and stops the service. Otherwise
        // the default behaviour applies.
        if (PlaybackOptions.enabled(this, "stopClose")) { session.player.pause(); stopSelf() } else super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Timers, fade, section loop and the active player are cleared first, which removes every
        // posted callback before the player is released.
        transitions?.close()
        AudioSource.network = { "best" }
        PlaybackOptions.player = null
        PlaybackOptions.effect(this, 0)
        fadePrefs = null
        timer(0, "off")
        setSection()
        active = null
        PlaybackWidget.refresh(this)
        SessionEqualizer.attach(0)
        session.player.release()
        // cache is nulled before release, so an in-flight prime() fails its target === cache check
        // and stops reading.
        val released = cache
        cache = null
        released?.release()
        session.release()
        super.onDestroy()
    }

    companion object {
        /**
         * Wall-clock deadline in milliseconds, or 0 when no timer is set.
         */
        var timerEnd = 0L
            private set
        var timerMode = "off"
            private set
        // The player currently bound to the session, whichever of the two it is.
        internal var active: Player? = null
        // Shared state for the sleep-timer fade and the A-B section loop.
        private var fadePrefs: SharedPreferences? = null
        /**
         * Set only when fadeTick has lowered the volume, so clearFade restores volume only in that
         * case.
         */
        private var fading = false
        private var sectionStart = 0L
        private var sectionEnd = 0L
        private val clock = Handler(Looper.getMainLooper())
        /**
         * At most one worker thread, with a queue of one that discards the oldest entry. A burst
         * of prime calls therefore keeps the running task and the newest pending one. An idle
         * worker exits after 10 s.
         */
        private val preloader = ThreadPoolExecutor(
            0, 1, 10L, TimeUnit.SECONDS, ArrayBlockingQueue(1),
            ThreadPoolExecutor.DiscardOldestPolicy())

        // Disk cache for streamed audio; null while caching is off.
        @Volatile
        var cache: SimpleCache? = null
            private set

        /**
         * Result is the id, a dot and the Base64 of the 32-byte SHA-256 of the URL. For example,
         * id "abc" gives "abc." followed by 44 characters.
         */
        fun streamKey(id: String, url: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(url.toByteArray())
                .let { Base64.encodeToString(it, Base64.NO_WRAP) }
            return "$id.$digest"
        }

        // Prefetches the opening bytes of a track into the cache, only on unmetered Wi-Fi.
        fun prime(context: Context, id: String) {
            val target = cache ?: return
            val app = context.applicationContext
            // Only ids of exactly 11 letters, digits, underscores or hyphens are prefetched.
            // Anything else is ignored.
            if (!id.matches(Regex("[a-zA-Z0-9_-]{11}"))) return
            preloader.execute {
                // runCatching swallows every failure, so a failed prefetch never reaches the
                // caller or stops the worker.
                runCatching {
                    // Checked again after resolving and before each read, so a switch to a metered
                    // network, a disabled option or a replaced cache stops the prefetch partway.
                    fun canPrime() = app.getSystemService(ConnectivityManager::class.java).run {
                        target === cache && PlaybackOptions.wifi(app) &&
                            !isActiveNetworkMetered &&
                            app.getSharedPreferences("audio", Context.MODE_PRIVATE)
                                .getBoolean("warmChart", true)
                    }
                    // Offline local playback needs no resolver and no bytes cached.
                    if (!canPrime() || OfflineMusic.local(app, id) != null) return@runCatching
                    val url = AudioSource.resolve(id)
                    val key = streamKey(id, url)
                    // 96 KiB is 98,304 bytes, read in 16 KiB chunks, so at most six reads.
                    val peekLength = 96 * 1024
                    // Skips the network when the first 96 KiB under this key are already cached.
                    if (!canPrime() || target.isCached(key, 0, peekLength.toLong())) return@runCatching
                    val upstream = DefaultDataSource.Factory(app)
                    val reader = CacheDataSource.Factory()
                        .setCache(target)
                        .setUpstreamDataSourceFactory(upstream)
                        .createDataSource()
                    val spec = DataSpec.Builder().setUri(url).setKey(key).build()
                    try {
                        reader.open(spec)
                        val buffer = ByteArray(16 * 1024)
                        var remaining = peekLength
                        while (remaining > 0 && canPrime()) {
                            val bytesRead = reader.read(buffer, 0, minOf(remaining, buffer.size))
                            if (bytesRead <= 0) break
                            remaining -= bytesRead
                        }
                    } finally {
                        reader.close()
                    }
                }
            }
        }

        fun setSection(vid: String? = null, start: Long = 0, end: Long = 0) {
            // Setting a section requires that the id matches the current item, start is not
            // negative, and the section is at least 2,000 ms long. For example, 10,000 to 11,500
            // throws. Calling with the defaults clears the loop.
            if (end > 0) require(active?.currentMediaItem?.mediaId == vid && start >= 0 && end - start >= 2_000)
            clock.removeCallbacks(sectionWatch)
            sectionStart = start
            sectionEnd = end
            // The loop watcher runs only while a section is set.
            if (end > 0) clock.post(sectionWatch)
        }

        /**
         * end is a wall-clock deadline. Any earlier timer and fade are cancelled and the volume is
         * restored first. end 0 with "off" just clears the timer.
         */
        fun timer(end: Long, mode: String) {
            clock.removeCallbacks(endTimer)
            clearFade()
            if (end > 0) clock.post(fadeTick)
            timerEnd = end; timerMode = mode
            // A deadline that has already passed fires at once.
            if (end > 0) clock.postDelayed(endTimer, (end - System.currentTimeMillis()).coerceAtLeast(0))
        }

        /**
         * Pauses the active player, restores full volume if it was faded and resets the timer
         * fields.
         */
        private val endTimer = Runnable { active?.pause(); clearFade(); timerEnd = 0; timerMode = "off" }

        // Ramps the volume down over the last 30 s before the timer pauses playback,
        // when the "fade" preference is on.
        private val fadeTick = object : Runnable {
            override fun run() {
                val p = active ?: return
                // For a deadline 90,000 ms away, the first run waits 60,000 ms. After that it runs
                // every 250 ms and sets the volume to left/30,000, so 15,000 ms left gives 0.5.
                val left = timerEnd - System.currentTimeMillis()
                // Once the deadline passes, the tick stops rescheduling and endTimer finishes the
                // job.
                if (left <= 0) return
                if (left <= 30_000 && fadePrefs?.getBoolean("fade", false) == true) {
                    p.volume = (left / 30_000f).coerceIn(0f, 1f)
                    fading = true
                }
                clock.postDelayed(this, if (left > 30_000) left - 30_000 else 250L)
            }
        }

        private fun clearFade() {
            clock.removeCallbacks(fadeTick)
            if (fading) active?.volume = 1f
            fading = false
        }

        private val sectionWatch = object : Runnable {
            override fun run() {
                val p = active ?: return
                // A sectionEnd of 0 means the loop was cleared, and polling stops.
                if (sectionEnd == 0L) return
                // Poll often while playing so the loop point is hit closely.
                if (p.isPlaying && p.currentPosition >= sectionEnd) p.seekTo(sectionStart)
                // Polling goes on while paused, just slower, so the loop takes effect again once
                // playback resumes.
                clock.postDelayed(this, if (p.isPlaying) 100L else 500L)
            }
        }
    }
}
