/*
 * Bridges the web layer to native Android features. It searches a recording catalog on a
 * two-thread pool, opens account pages and reads back a login redirect code, and imports audio or
 * exports a JSON backup through the system document pickers. It also manages the stream cache,
 * launcher icon aliases, window and volume settings, and cast and output panels. Playback commands
 * and status go through one lazily built MediaController connected to PlaybackService, and run()
 * waits for that connection before each action. The picker results come back through
 * @ActivityCallback methods named by string.
 */
package id.alun.player

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.Executors

@CapacitorPlugin(name = "AlunAudio")
class AlunAudio : Plugin() {
  /**
   * Two threads keep catalog lookups off the plugin call thread; handleOnDestroy calls
   * shutdownNow, which interrupts any search still running.
   */
  private val catalog = Executors.newFixedThreadPool(2)
  /**
   * Becomes true the first time run() touches the controller, so handleOnDestroy releases the
   * future only if the lazy initializer has already built it, instead of building one just to
   * release it.
   */
  private var started = false
  /**
   * The builder returns a future that completes once the connection to PlaybackService's session
   * is made or fails; run() is the only place that reads it.
   */
  private val controller by lazy {
    MediaController
      .Builder(
        context,
        SessionToken(
          context,
          ComponentName(context, PlaybackService::class.java),
        ),
      ).buildAsync()
  }

  @PluginMethod
  fun recordings(call: PluginCall) {
    // A missing query becomes empty, so it fails the length check; for example " a " trims to
    // length 1 and is rejected, and so is a 101-character query.
    val query = call.getString("query")?.trim().orEmpty()
    if (query.length !in 2..100) {
      call.reject("Invalid query")
      return
    }
    catalog.execute {
      try {
        val result = JSArray()
        for (audio in AudioSource.recordings(query)) {
          // Results whose url has no v parameter are skipped, and ids that are not exactly 11
          // letters, digits, underscores or hyphens are dropped, which is the same pattern that
          // command accepts for tracks.
          val id = Uri.parse(audio.url).getQueryParameter("v") ?: continue
          if (!Regex("[a-zA-Z0-9_-]{11}").matches(id)) continue
          // The last thumbnail in the list is used, or an empty string when there are none.
          result.put(
            JSObject()
              .put("id", id)
              .put("name", audio.name)
              .put("artist", audio.uploaderName)
              .put("seconds", audio.duration)
              .put("image", audio.thumbnails.lastOrNull()?.url.orEmpty()),
          )
        }
        call.resolve(JSObject().put("items", result))
      } catch (_: Exception) {
        // Any failure, including one thrown from AudioSource, settles the call with this single
        // generic rejection.
        call.reject("Music search unavailable")
      }
    }
  }

  @PluginMethod
  fun openAccount(call: PluginCall) {
    try {
      val url = call.getString("url") ?: throw IllegalArgumentException()
      val uri = Uri.parse(url)
      val host = uri.host
      require(
        uri.scheme == "https" &&
          host != null &&
          host.endsWith(".supabase.co") &&
          uri.userInfo == null,
      )
      // The call resolves as soon as the view intent is started; it does not wait for the page.
      activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
      call.resolve()
    } catch (_: Exception) {
      call.reject("Account provider unavailable")
    }
  }

  @PluginMethod
  fun accountCode(call: PluginCall) {
    // The activity intent is read and changed on the main thread.
    bridge.executeOnMainThread {
      val uri = activity.intent.data
      val value =
        if (uri != null &&
          uri.scheme == "id.alun.player" &&
          uri.host == "login" &&
          uri.path == "/complete"
        ) {
          // The code is clipped to 1024 characters. Because also runs on the possibly-null result,
          // the intent data is cleared whenever the redirect matches, even when it has no code, so
          // a second call returns null.
          uri.getQueryParameter("code")?.take(1024).also { activity.intent.data = null }
        } else {
          null
        }
      call.resolve(JSObject().put("code", value))
    }
  }

  @PluginMethod
  fun pickMusic(call: PluginCall) {
    // The string must match the name of the @ActivityCallback method below, so renaming that
    // method requires changing this argument too.
    startActivityForResult(
      call,
      Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "audio/*"
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
      },
      "importMusic",
    )
  }

  @ActivityCallback
  private fun importMusic(call: PluginCall?, result: ActivityResult) {
    // With no saved call there is nothing to settle.
    if (call == null) return
    val data = result.data
    // A cancelled picker resolves with no fields rather than rejecting.
    if (result.resultCode != Activity.RESULT_OK || data == null) {
      call.resolve()
      return
    }
    // A single pick arrives in data and multiple picks in clipData, and the same uri can appear in
    // both. The linked set removes duplicates and keeps the pick order.
    val uris = linkedSetOf<Uri>()
    data.data?.let(uris::add)
    val clip = data.clipData
    if (clip != null) {
      for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(uris::add)
    }
    // For example, 51 distinct picks are rejected before any import starts.
    if (uris.size > 50) {
      call.reject("Limit 50")
      return
    }
    // The application context is used because the worker may outlive the activity.
    val app = context.applicationContext
    // Each import gets its own single thread; shutdown right after execute lets the queued task
    // finish and then ends the thread.
    val worker = Executors.newSingleThreadExecutor()
    worker.execute {
      var imported = 0
      var failed = 0
      for (uri in uris) {
        try {
          // A false return counts as neither added nor failed. For example, with three uris where
          // one returns true, one returns false and one throws, the result is added 1, failed 1.
          if (OfflineMusic.importDocument(app, uri)) imported++
        } catch (_: Exception) {
          failed++
        }
      }
      call.resolve(JSObject().put("added", imported).put("failed", failed))
    }
    worker.shutdown()
  }

  @PluginMethod
  fun downloads(call: PluginCall) {
    // Each progress callback emits a downloadProgress event with the whole percent.
    OfflineMusic.update(context, call) { id, progress ->
      notifyListeners("downloadProgress", JSObject().put("id", id).put("percent", progress))
    }
  }

  @PluginMethod
  fun cacheInfo(call: PluginCall) {
    bridge.execute {
      try {
        // When the service holds no cache, clearing deletes the stream-parts directory under
        // cacheDir directly, and the size reported is 0.
        val cache = PlaybackService.cache
        if (call.getBoolean("clear", false) == true) {
          if (cache != null) {
            cache.keys.forEach(cache::removeResource)
          } else {
            val directory = java.io.File(context.cacheDir, "stream-parts")
            SimpleCache.delete(directory, StandaloneDatabaseProvider(context))
          }
        }
        val ids = JSArray()
        // Keys are cut at the first dot and then deduplicated, so "abcdefghijk.0" and
        // "abcdefghijk.1" give one id; prefixes that do not match the 11-character pattern are
        // dropped.
        cache
          ?.keys
          ?.map { it.substringBefore(".") }
          ?.distinct()
          ?.filter { Regex("[a-zA-Z0-9_-]{11}").matches(it) }
          ?.forEach(ids::put)
        call.resolve(JSObject().put("size", cache?.cacheSpace ?: 0L).put("ids", ids))
      } catch (_: Exception) {
        call.reject("Cache unavailable")
      }
    }
  }

  @PluginMethod
  fun clearWebCache(call: PluginCall) {
    bridge.executeOnMainThread {
      bridge.webView.clearCache(true)
      call.resolve()
    }
  }

  @PluginMethod
  fun changeIcon(call: PluginCall) {
    val selected = call.getString("name")
    val icons =
      listOf("Default", "Mono", "Pearl", "Ruby", "Dusk", "Lagoon", "Lilac", "Solar", "Ink", "Forest", "Ice", "Coral")
    // A null or unknown name is not in the list and is rejected before anything is changed.
    if (selected !in icons) {
      call.reject("Invalid icon")
      return
    }
    try {
      // Each name maps to the component packageName.Launcher<name>; DONT_KILL_APP keeps the
      // process alive while the aliases change.
      val manager = context.packageManager
      // The chosen launcher alias is enabled before the others are disabled.
      icons.sortedBy { it != selected }.forEach { name ->
        manager.setComponentEnabledSetting(
          ComponentName(context, "${context.packageName}.Launcher$name"),
          if (name == selected) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
          } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
          },
          PackageManager.DONT_KILL_APP,
        )
      }
      call.resolve()
    } catch (_: Exception) {
      call.reject("Icon unavailable")
    }
  }

  @PluginMethod
  fun networkInfo(call: PluginCall) {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    // The wifi flag is PlaybackOptions.wifi, the active network's transport, not a stored option.
    val networkWifi = PlaybackOptions.wifi(context)
    val capabilities =
      manager.getNetworkCapabilities(manager.activeNetwork)
    // With no active network the capabilities are null, so online is false. unmeteredWifi also
    // needs wifi and a network that is not metered.
    val online = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    call.resolve(
      JSObject()
        .put("wifi", networkWifi)
        .put("online", online)
        .put(
          "unmeteredWifi",
          online && networkWifi && !manager.isActiveNetworkMetered,
        ),
    )
  }

  @PluginMethod
  fun options(call: PluginCall) {
    bridge.executeOnMainThread {
      try {
        val settings = call.getObject("settings")
        val status = PlaybackOptions.configure(context, settings)
        val window = activity.window
        // The refresh rate is touched only when settings are passed; fast picks the highest rate
        // among the display's supported modes, and 0f means no preference.
        if (settings != null) {
          window.attributes =
            window.attributes.apply {
              preferredRefreshRate =
                if (settings.optBoolean("fast")) {
                  @Suppress("DEPRECATION")
                  activity.windowManager.defaultDisplay.supportedModes.maxOf { it.refreshRate }
                } else {
                  0f
                }
            }
        }
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // The status bar is hidden only when the view is expanded and hideBars is enabled; every
        // other call shows it again.
        if (call.getBoolean("expanded", false) == true) {
          if (PlaybackOptions.enabled(context, "hideBars")) {
            controller.hide(WindowInsetsCompat.Type.statusBars())
          } else {
            controller.show(WindowInsetsCompat.Type.statusBars())
          }
        } else {
          controller.show(WindowInsetsCompat.Type.statusBars())
        }
        call.resolve(status)
      } catch (error: Exception) {
        call.reject("Playback setting unavailable", error)
      }
    }
  }

  private fun run(
    call: PluginCall,
    action: (MediaController) -> Unit,
  ) {
    // addListener runs the action on the main executor once the connection future completes, or
    // right away if it already has. get() throws if the connection failed, which rejects the call;
    // otherwise the action itself must settle the call.
    bridge.executeOnMainThread {
      started = true
      controller.addListener(
        {
          try {
            action(controller.get())
          } catch (error: Exception) {
            call.reject("Playback unavailable", error)
          }
        },
        ContextCompat.getMainExecutor(context),
      )
    }
  }

  @PluginMethod
  fun saveLibrary(call: PluginCall) {
    val content = call.getString("content")
    // The limit counts UTF-8 bytes, not characters. The content stays in the saved call and is
    // read again in writeLibrary.
    if (content == null || content.toByteArray(Charsets.UTF_8).size > 5_000_000) {
      call.reject("Invalid backup size")
      return
    }
    startActivityForResult(
      call,
      Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "application/json"
        // This is the file name the picker suggests.
        putExtra(Intent.EXTRA_TITLE, "koleksi-alun.json")
      },
      "writeLibrary",
    )
  }

  @ActivityCallback
  private fun writeLibrary(call: PluginCall?, result: ActivityResult) {
    if (call == null) return
    val target = result.data?.data
    if (result.resultCode != Activity.RESULT_OK || target == null) {
      call.resolve()
      return
    }
    bridge.execute {
      try {
        val content = requireNotNull(call.getString("content"))
        // Mode "wt" truncates an existing file, so a shorter backup leaves no leftover bytes from
        // the old one.
        requireNotNull(context.contentResolver.openOutputStream(target, "wt"))
          .use { it.write(content.toByteArray(Charsets.UTF_8)) }
        call.resolve(JSObject().put("saved", true))
      } catch (error: Exception) {
        call.reject("Cannot save backup", error)
      }
    }
  }

  @PluginMethod
  fun castOriginal(call: PluginCall) {
    // A missing vid is passed as empty; a null file name means there is no local original to cast.
    val file = OfflineMusic.originalName(call.getString("vid").orEmpty())
    if (file == null) {
      call.reject("Unavailable")
      return
    }
    activity.runOnUiThread { CastSender.show(activity, call, file) }
  }

  @PluginMethod
  fun castSettings(call: PluginCall) {
    activity.runOnUiThread {
      try {
        // The Settings action is deprecated, hence the suppression; any failure to start it, such
        // as no activity handling it, rejects the call.
        @Suppress("DEPRECATION") activity.startActivity(Intent(Settings.ACTION_CAST_SETTINGS))
        call.resolve()
      } catch (_: Exception) {
        call.reject("Cast unavailable")
      }
    }
  }

  @PluginMethod
  fun outputPanel(call: PluginCall) {
    activity.runOnUiThread {
      try {
        // The panel opens only when open is true; the selected audio route name is reported either
        // way. On Android Q and later the volume panel opens, and on older versions the sound
        // settings.
        if (call.getBoolean("open", false) == true) {
          activity.startActivity(
            Intent(
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Settings.Panel.ACTION_VOLUME
              } else {
                Settings.ACTION_SOUND_SETTINGS
              },
            ),
          )
        }
        val route = context.getSystemService(MediaRouter::class.java).getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)
        call.resolve(JSObject().put("name", route.name.toString()))
      } catch (error: Exception) {
        call.reject("Audio panel unavailable", error)
      }
    }
  }

  @PluginMethod
  fun mediaVolume(call: PluginCall) {
    try {
      val manager = context.getSystemService(AudioManager::class.java)
      val stream = AudioManager.STREAM_MUSIC
      val maximum = manager.getStreamMaxVolume(stream)
      // The stream minimum can be read only from Android P onward; earlier versions assume 0.
      val minimum = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.getStreamMinVolume(stream) else 0
      // Volume counts as fixed when the device says so or when the range is empty, and then a
      // requested level is ignored.
      val fixed = manager.isVolumeFixed || maximum <= minimum
      call.getInt("level")?.let {
        // For example, with a range of 0 to 15, a level of 20 is set to 15; flag 0 shows no system
        // volume UI. The level reported is read back after setting.
        if (!fixed) manager.setStreamVolume(stream, it.coerceIn(minimum, maximum), 0)
      }
      call.resolve(
        JSObject()
          .put("min", minimum)
          .put("max", maximum)
          .put("fixed", fixed)
          .put("level", manager.getStreamVolume(stream)),
      )
    } catch (error: Exception) {
      call.reject("Media volume unavailable", error)
    }
  }

  @PluginMethod
  fun command(call: PluginCall) {
    run(call) {
      // The value defaults to 0 and serves as the start position in milliseconds for load, edit
      // and seek, as well as speed, volume, the timer's wall-clock deadline and the section start.
      // optDouble also reads a deadline that JSON parsed as a Long, which getDouble drops.
      val number = call.data.optDouble("value", 0.0)
      when (call.getString("action")) {
        "load",
        "edit",
        -> {
          val items =
            requireNotNull(call.getArray("tracks")).let { values ->
              List(values.length()) { index ->
                val value = values.getJSONObject(index)
                val id = value.getString("vid")
                // An id must match the 11-character pattern or be personal, and a personal id with
                // no local file fails the whole command.
                require(Regex("[a-zA-Z0-9_-]{11}").matches(id) || OfflineMusic.personal(id))
                val local = OfflineMusic.local(context, id)?.let(Uri::fromFile)
                if (local == null && OfflineMusic.personal(id)) {
                  error("Missing imported audio")
                }
                val remote = value.optString("audioUrl").takeIf { it.startsWith("https://") }
                val source = local?.toString() ?: remote
                MediaItem
                  .Builder()
                  .setMediaId(id)
                  .setUri(
                    source ?: "alun://track/$id",
                  ).setMediaMetadata(
                    MediaMetadata
                      .Builder()
                      .setTitle(value.getString("title"))
                      .setArtist(value.getString("artist"))
                      .build(),
                  ).build()
              }
            }
          // An index outside the list throws at items[start], and run() turns that into a
          // rejection.
          val start = call.getInt("index") ?: 0
          // Edit keeps the current item playing when it is the same as items[start]. The tail is
          // replaced first so currentMediaItemIndex is still valid for the head. For example, if
          // the current item is at index 2 of 5 and the new list has 4 items with start 1, indices
          // 3 to 5 become items 2 and 3, then indices 0 to 2 become item 0.
          if (call.getString("action") == "edit" &&
            it.currentMediaItem?.mediaId == items[start].mediaId
          ) {
            it.replaceMediaItems(it.currentMediaItemIndex + 1, it.mediaItemCount, items.drop(start + 1))
            it.replaceMediaItems(0, it.currentMediaItemIndex, items.take(start))
          } else {
            // The queue counts as unchanged when the player is not idle and the ids and uris match
            // in order; then only a seek is done, which avoids rebuilding the playlist.
            val unchanged =
              it.playbackState != Player.STATE_IDLE &&
                it.mediaItemCount == items.size &&
                items.indices.all { index ->
                  val current = it.getMediaItemAt(index)
                  current.mediaId == items[index].mediaId &&
                    current.localConfiguration?.uri == items[index].localConfiguration?.uri
                }
            if (unchanged) {
              it.seekTo(start, number.toLong())
            } else {
              it.setMediaItems(items, start, number.toLong())
            }
            if (call.getBoolean("autoplay", true) == true) it.play() else it.pause()
            it.prepare()
          }
        }
        "play" -> {
          // From idle, for example after an error, the player must be prepared before play has any
          // effect.
          if (it.playbackState == Player.STATE_IDLE) it.prepare()
          it.play()
        }
        "pause" -> it.pause()
        "seek" -> it.seekTo(number.toLong())
        "speed" -> it.setPlaybackSpeed(number.toFloat())
        "timer" -> PlaybackService.timer(number.toLong(), call.getString("mode") ?: "off")
        "repeat" ->
          it.repeatMode =
            when (call.getString("mode")) {
              "one" -> Player.REPEAT_MODE_ONE
              "all" -> Player.REPEAT_MODE_ALL
              else -> Player.REPEAT_MODE_OFF
            }
        "section" ->
          PlaybackService.setSection(
            call.getString("vid"),
            number.toLong(),
            call.getInt("end")?.toLong() ?: 0L,
          )
        "warm" -> AudioSource.warm(call.getString("vid").orEmpty())
        "prime" -> PlaybackService.prime(context, call.getString("vid").orEmpty())
        "volume" -> it.volume = number.toFloat().coerceIn(0f, 1f)
        "eq" -> {
          val values = requireNotNull(call.getArray("levels"))
          // Exactly seven bands are read, each clamped to between -12 and 12; a shorter array
          // throws and the call is rejected.
          SessionEqualizer.update(List(7) { index -> values.getInt(index).coerceIn(-12, 12) })
        }
        else -> error("Unknown command")
      }
      // Every branch ends here, while unknown actions throw above and are rejected by run().
      call.resolve()
    }
  }

  @PluginMethod
  fun status(call: PluginCall) {
    run(call) {
      // A negative duration, which means it is unknown, is reported as 0; errorCode is 0 when
      // there is no error.
      call.resolve(
        JSObject()
          .put("vid", it.currentMediaItem?.mediaId.orEmpty())
          .put("index", it.currentMediaItemIndex)
          .put("position", it.currentPosition)
          .put("duration", it.duration.coerceAtLeast(0))
          .put("buffered", it.bufferedPosition)
          .put("playing", it.isPlaying)
          .put("playWhenReady", it.playWhenReady)
          .put("loading", it.playbackState == Player.STATE_BUFFERING)
          .put("ready", it.playbackState == Player.STATE_READY)
          .put("ended", it.playbackState == Player.STATE_ENDED)
          .put("timerEnd", PlaybackService.timerEnd)
          .put("timerMode", PlaybackService.timerMode)
          .put("format", PlaybackOptions.configure(context).optString("format"))
          .put("equalizer", SessionEqualizer.status)
          .put("error", it.playerError != null)
          .put("errorCode", it.playerError?.errorCode ?: 0),
      )
    }
  }

  override fun handleOnDestroy() {
    catalog.shutdownNow()
    // The controller is released only if run() has started it, which avoids building a connection
    // just to release it.
    if (started) MediaController.releaseFuture(controller)
    super.handleOnDestroy()
  }
}
