/*
 * Stand-in for the web layer's side of the bridge, for the tests alone (robolectric.properties
 * names it): ShadowWebView keeps only the last script the bridge evaluated, and answers and events
 * can come several in one turn of the main looper. Here every script is kept, in order.
 */
package id.alun.player

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    scripts += script
    super.evaluateJavascript(script, callback)
  }
}
