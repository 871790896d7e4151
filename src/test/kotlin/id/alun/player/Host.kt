/*
 * The tests' one helper: opens MainActivity under Robolectric, sends plugin calls the way the web
 * layer does (the androidBridge message) and reads the bridge's fromNative answers, and plays the
 * host's part of binding PlaybackService.
 */
package id.alun.player

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.media3.session.MediaSessionService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWebView

/**
 * MainActivity opened with [intent]; with [bind], PlaybackService is built first and its binder
 * handed to bindService, as the device would when the plugin's MediaController connects.
 */
class Host(intent: Intent? = null, bind: Boolean = false) {
  init {
    // Before any OkHttp client is made, so that every one trusts the tests' servers.
    Tls
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" })
  }

  val service: ServiceController<PlaybackService>? = if (bind) {
    Robolectric.buildService(PlaybackService::class.java).create().also {
      shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        ComponentName(RuntimeEnvironment.getApplication(), PlaybackService::class.java),
        it.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
      )
    }
  } else null
  val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  val activity: MainActivity get() = controller.get()

  /** The device's free space, about 2 GB, where offline music lives. */
  init { ShadowStatFs.registerStats(activity.noBackupFilesDir, 500_000, 500_000, 500_000) }
  /** Every fromNative message the bridge has sent, answers and events alike, in order. */
  val messages: List<JSONObject>
    get() = (Shadow.extract<RecordingWebView>(activity.bridge.webView)).scripts.toList()
      .filter { it.startsWith("window.Capacitor.fromNative(") }
      .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
  private var next = 0

  /** Sends one call and returns its answer's JSON (success, data or error), waiting up to [seconds]. */
  fun call(method: String, options: JSONObject = JSONObject(), seconds: Int = 20): JSONObject {
    return answer(send(method, options), seconds)
  }

  /** Waits for the answer to the call sent as [id]. */
  fun answer(id: String, seconds: Int = 20) = waitFor(seconds) { messages.firstOrNull { it.optString("callbackId") == id } }

  /** Sends one call without waiting and gives its callback id, which its answers and events carry. */
  fun send(method: String, options: JSONObject = JSONObject()): String {
    val id = "c${next++}"
    val bridge = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge")
    val message = JSONObject().put("callbackId", id).put("pluginId", "AlunAudio")
      .put("methodName", method).put("options", options)
    bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message.toString())
    return id
  }

  /** Sends a call that opens a picker, then answers the picker with [code] and [data]. */
  fun pick(method: String, options: JSONObject, code: Int, data: Intent?): JSONObject {
    val id = send(method, options)
    val request = waitFor { shadowOf(activity).nextStartedActivityForResult }
    shadowOf(activity).receiveResult(request.intent, code, data)
    return answer(id)
  }

  /** Runs the main looper a step at a time, its clock following the real one, until [found] gives one. */
  fun <T> waitFor(seconds: Int = 20, found: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000L
    val looper = shadowOf(Looper.getMainLooper())
    var clock = System.nanoTime()
    while (System.currentTimeMillis() < end) {
      found()?.let { return it }
      if (looper.isIdle) {
        Thread.sleep(5)
        val now = System.nanoTime()
        looper.idleFor(Duration.ofNanos(now - clock))
        clock = now
      } else looper.runOneTask()
    }
    error("Nothing came in $seconds s")
  }

  fun status() = call("status").getJSONObject("data")

  fun until(test: (JSONObject) -> Boolean) = waitFor { status().takeIf(test) }

  /** Waits until the session's player shows what the plugin's controller asked of it. */
  fun settle(check: () -> Boolean) = waitFor { check().takeIf { it } }

  fun command(action: String, options: JSONObject = JSONObject()) = call("command", options.put("action", action))

  fun load(vararg ids: String, action: String = "load") = command(
    action,
    JSONObject().put("tracks", JSONArray(ids.map { JSONObject().put("vid", it).put("title", "Title $it").put("artist", "A") })),
  )

  /** Makes the host's active network Wi-Fi (validated, unmetered), mobile (validated, metered) or none. */
  fun network(wifi: Boolean?) {
    val manager = activity.getSystemService(ConnectivityManager::class.java)
    val shadow = shadowOf(manager)
    if (wifi == null) return shadow.setActiveNetworkInfo(null)
    val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
    shadow.setActiveNetworkInfo(
      ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
    )
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadow.setNetworkCapabilities(manager.activeNetwork, capabilities)
  }

  fun close() {
    controller.pause().stop().destroy()
    service?.destroy()
  }
}

/**
 * Loopback HTTPS for the tests: one CA, trusted by HttpsURLConnection (ExoPlayer) and, through the
 * JVM's trust store setting, by every OkHttp client made after it.
 */
object Tls {
  /** One CA for the whole JVM: a test class with its own sandbox must not replace the JVM's trust. */
  private val ca = System.getProperty("alun.test.ca")?.let(HeldCertificate::decode)
    ?: HeldCertificate.Builder().certificateAuthority(0).build().also {
      System.setProperty("alun.test.ca", it.certificatePem() + it.privateKeyPkcs8Pem())
    }
  val server = HandshakeCertificates.Builder()
    .heldCertificate(
      HeldCertificate.Builder().addSubjectAlternativeName("localhost").addSubjectAlternativeName("media-host.example").signedBy(ca).build(),
    ).build()

  init {
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate).build().sslSocketFactory(),
    )
    val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca.certificate) }
    val file = File.createTempFile("alun-ca", ".p12").apply { deleteOnExit() }
    file.outputStream().use { store.store(it, "alun".toCharArray()) }
    System.setProperty("javax.net.ssl.trustStore", file.path)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    System.setProperty("javax.net.ssl.trustStorePassword", "alun")
  }
}

/**
 * Plays the catalog server (GET /catalog, the NewPipe stand-in's `alun.catalog`) and the stream
 * host (GET /audio/NAME from [files], with Range) on loopback HTTPS. [answer] may replace any answer.
 */
class Servers {
  val tracks = JSONArray()
  val files = ConcurrentHashMap<String, ByteArray>()
  @Volatile var answer: (RecordedRequest) -> MockResponse? = { null }
  val server = MockWebServer().apply {
    useHttps(Tls.server.sslSocketFactory(), false)
    dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = answer(request) ?: serve(request)
    }
    start()
  }

  init { System.setProperty("alun.catalog", url("/catalog")) }

  fun url(path: String) = server.url(path).toString()

  /** Adds a catalog track; each stream is (file name, bitrate), original, progressive https unless given. */
  fun track(id: String, seconds: Int = 120, vararg streams: JSONObject, name: String = "Song $id") =
    JSONObject().put("url", "https://www.youtube.com/watch?v=$id").put("name", name).put("uploader", "Artist $id")
      .put("duration", seconds).put("thumbnails", JSONArray().put("https://img/$id/0").put("https://img/$id/1"))
      .put("audio", JSONArray(streams.toList())).also { tracks.put(it) }

  /** Adds a catalog track with a fresh id (resolved urls outlive a test) streaming a WAV of [seconds]. */
  fun add(seconds: Double = 3.0): String {
    val id = UUID.randomUUID().toString().replace("-", "").take(11)
    files[id] = wav(seconds)
    track(id, 60, stream(id))
    return id
  }

  /** Whether prime has cached the first 96 KiB that the stream host serves for [id]. */
  fun primed(id: String) = PlaybackService.cache?.isCached(PlaybackService.streamKey(id, url("/audio/$id")), 0, 96 * 1024) == true

  fun stream(file: String, bitrate: Int = 128, track: String = "ORIGINAL") =
    JSONObject().put("url", url("/audio/$file")).put("bitrate", bitrate).put("track", track)

  private fun serve(request: RecordedRequest): MockResponse {
    val path = request.path.orEmpty()
    if (path == "/catalog") return MockResponse().setBody(JSONObject().put("tracks", tracks).toString())
    val data = files[path.removePrefix("/audio/")] ?: return MockResponse().setResponseCode(404)
    val start = request.getHeader("Range")?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toInt() } ?: 0
    val response = MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(data, start, data.size - start))
    return if (start == 0) response
    else response.setResponseCode(206).setHeader("Content-Range", "bytes $start-${data.size - 1}/${data.size}")
  }

  fun close() = server.shutdown()
}

/** A 16-bit stereo 44.1 kHz WAV of [seconds] of a quiet tone. */
fun wav(seconds: Double): ByteArray {
  val frames = (44_100 * seconds).toInt()
  val buffer = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN)
  buffer.put("RIFF".toByteArray()).putInt(36 + frames * 4).put("WAVEfmt ".toByteArray()).putInt(16)
    .putShort(1).putShort(2).putInt(44_100).putInt(44_100 * 4).putShort(4).putShort(16)
    .put("data".toByteArray()).putInt(frames * 4)
  repeat(frames) { val v = (3000 * Math.sin(it / 20.0)).toInt().toShort(); buffer.putShort(v).putShort(v) }
  return buffer.array()
}
