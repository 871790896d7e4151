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
import android.webkit.WebView
import androidx.media3.session.MediaSessionService
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView
import org.robolectric.RuntimeEnvironment

class Host(intent: Intent? = null, bind: Boolean = false) {
  val service: ServiceController<PlaybackService>? = if (bind) {
    Robolectric.buildService(PlaybackService::class.java).create().also {
      shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        ComponentName(RuntimeEnvironment.getApplication(), PlaybackService::class.java),
        it.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
      )
    }
  } else null
  val controller: ActivityController<MainActivity>
  val activity: MainActivity get() = controller.get()
  /** Every fromNative message the bridge has sent, answers and events alike. */
  val messages = mutableListOf<JSONObject>()
  private var next = 0

  init {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" })
    controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  }

  /** Sends one call and returns its answer's JSON (success, data or error), waiting up to [seconds]. */
  fun call(method: String, options: JSONObject = JSONObject(), seconds: Int = 20): JSONObject {
    val id = "c${next++}"
    val webView = activity.bridge.webView
    val bridge = shadowOf(webView).getJavascriptInterface("androidBridge")
    val message = JSONObject().put("callbackId", id).put("pluginId", "AlunAudio")
      .put("methodName", method).put("options", options)
    bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message.toString())
    return waitFor(seconds) { messages.firstOrNull { it.optString("callbackId") == id } }
  }

  /** Runs the main looper a step at a time, recording the bridge's messages, until [found] gives one. */
  fun <T> waitFor(seconds: Int = 20, found: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000L
    val looper = shadowOf(Looper.getMainLooper())
    var seen: String? = null
    while (System.currentTimeMillis() < end) {
      found()?.let { return it }
      if (looper.isIdle) { looper.idleFor(java.time.Duration.ofMillis(10)); Thread.sleep(5) } else looper.runOneTask()
      val last = shadowOf(activity.bridge.webView as WebView).lastEvaluatedJavascript
      if (last != null && last != seen && last.startsWith("window.Capacitor.fromNative(")) {
        seen = last
        messages += JSONObject(last.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
      }
    }
    error("Nothing came in $seconds s")
  }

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
