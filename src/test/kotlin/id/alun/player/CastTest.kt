/* castOriginal: the Cast dialog for a bundled song, loading it on a connected receiver (the Cast stand-in). */
package id.alun.player

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.common.api.Status
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(
  instrumentedPackages = ["com.google.android.gms.cast.framework"],
  shadows = [ShadowCastContext::class, ShadowSessionManager::class, ShadowCastSession::class, ShadowRemoteMediaClient::class, ShadowCastButtonFactory::class],
)
class CastTest {
  private val host = Host()

  @After fun close() { host.close(); CastDevice.connected = false; CastDevice.status = Status.RESULT_SUCCESS }

  private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  /** Sends castOriginal and gives its callback id and the dialog it opens. */
  private fun open(options: JSONObject): Pair<String, AlertDialog> {
    val id = host.send("castOriginal", options.put("vid", "AlunMix0001"))
    return id to host.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
  }

  @Test
  fun castOriginalLoadsTheBundledSongOnTheReceiver() {
    val (id, dialog) = open(JSONObject().put("title", "Detak").put("position", 12))
    val message = views(dialog.window!!.decorView).filterIsInstance<TextView>().single { it.text.startsWith("Choose") }
    assertTrue(views(dialog.window!!.decorView).any { it is MediaRouteButton })
    assertEquals("Play", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    assertEquals("Connect to a Cast device first.", message.text)
    assertTrue(dialog.isShowing)
    CastDevice.connected = true
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    assertTrue(host.answer(id).getJSONObject("data").getBoolean("playing"))
    val media = CastDevice.loads.single().mediaInfo!!
    assertEquals("https://stream-host.example/audio/detak-8bit.mp3", media.contentId)
    assertEquals("Detak", media.metadata!!.getString(MediaMetadata.KEY_TITLE))
    assertEquals(12L, CastDevice.loads.single().currentTime)
    assertTrue(CastDevice.loads.single().autoplay!!)

    CastDevice.status = Status.RESULT_INTERNAL_ERROR
    val (failed, again) = open(JSONObject())
    again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    assertEquals("Cast unavailable", host.answer(failed).getJSONObject("error").getString("message"))
    val (cancelled, closed) = open(JSONObject().put("indonesian", true))
    assertEquals("Putar", closed.getButton(DialogInterface.BUTTON_POSITIVE).text)
    closed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    assertEquals(0, host.answer(cancelled).optJSONObject("data")?.length() ?: 0)
    for (vid in listOf("dQw4w9WgXcQ", "unknown")) {
      assertEquals("Unavailable", host.call("castOriginal", JSONObject().put("vid", vid)).getJSONObject("error").getString("message"))
    }
  }
}
