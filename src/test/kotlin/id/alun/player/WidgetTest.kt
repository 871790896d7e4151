/* The home-screen widget kept in step by PlaybackService, its taps, and stopClose on task removal. */
package id.alun.player

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets a bound Host and fresh Servers, closed after it; a and b are the first two ids
 * from servers.add().
 */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  private val host = Host(bind = true)
  private val servers = Servers()
  private val a = servers.add()
  private val b = servers.add()

  @After fun close() { host.close(); servers.close() }

  @Test
  fun widgetFollowsThePlayerAndSendsTaps() {
    val manager = shadowOf(AppWidgetManager.getInstance(host.activity))
    val id = manager.createWidget(PlaybackWidget::class.java, R.layout.playback_widget)
    // Both look the view up afresh on every call, so each check sees the widget's latest update.
    fun view(res: Int) = manager.getViewFor(id).findViewById<View>(res)
    fun text(res: Int) = (view(res) as TextView).text.toString()
    // Before any playback, the widget shows a placeholder title and a note sign.
    assertEquals("Alun", text(R.id.widget_title))
    assertEquals("♫", text(R.id.widget_artist))
    host.load(a, b)
    host.until { it.getBoolean("playing") }
    host.settle { text(R.id.widget_title) == "Title $a" && view(R.id.widget_play).contentDescription == "Pause" }
    assertEquals("A", text(R.id.widget_artist))
    // Next is shown while a track follows a.
    assertEquals(View.VISIBLE, view(R.id.widget_next).visibility)
    // A tap on play pauses; a second tap plays again.
    view(R.id.widget_play).performClick()
    host.until { !it.getBoolean("playWhenReady") }
    host.settle { view(R.id.widget_play).contentDescription == "Play" }
    view(R.id.widget_play).performClick()
    host.until { it.getBoolean("playing") }
    view(R.id.widget_next).performClick()
    host.until { it.getString("vid") == b }
    // On b, the last of two, next is gone.
    host.settle { text(R.id.widget_title) == "Title $b" && view(R.id.widget_next).visibility == View.GONE }
  }

  @Test
  fun stopCloseStopsTheServiceWithTheTask() {
    val service = host.service!!.get()
    // false runs first, so the service is stopped only in the last pass; each pass sets the
    // option, plays a, then removes the task.
    for (stopClose in listOf(false, true)) {
      host.call("options", JSONObject().put("settings", JSONObject().put("stopClose", stopClose)))
      host.load(a)
      host.until { it.getBoolean("playing") }
      service.onTaskRemoved(Intent())
      assertEquals(stopClose, shadowOf(service).isStoppedBySelf)
      // Without stopClose, playback carries on after the task is removed; with it, playWhenReady
      // is off.
      assertEquals(!stopClose, PlaybackService.active!!.playWhenReady)
    }
  }
}
