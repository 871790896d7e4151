/* Crossfade into the next track (TrackMix along MixCurve) as PlaybackService joins it, and MixCurve's rules. */
package id.alun.player

import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrossfadeTest {
  private val host = Host(bind = true)
  private val servers = Servers()
  private val a = servers.add()
  private val b = servers.add()

  @After fun close() { host.close(); servers.close() }

  private fun mix() = host.call("options", JSONObject().put("settings", JSONObject().put("mixSeconds", 2)))

  @Test
  fun crossfadePromotesTheNextTracksPlayer() {
    val widgets = shadowOf(AppWidgetManager.getInstance(host.activity))
    val widget = widgets.createWidget(PlaybackWidget::class.java, R.layout.playback_widget)
    // 5 s then 4 s: the next player waits prepared for 3 s before autoMix's 2 s window starts it.
    val (long, short) = servers.add(5.0) to servers.add(4.0)
    host.call("options", JSONObject().put("settings", JSONObject().put("autoMix", true)))
    host.load(long, short)
    host.until { it.getBoolean("playing") }
    val first = PlaybackService.active!!
    host.settle { first.volume < 0.9f && first.currentMediaItem?.mediaId == long }
    val promoted = host.until { it.getString("vid") == short }
    assertEquals(1, promoted.getInt("index"))
    assertTrue(promoted.getBoolean("playing"))
    assertNotSame(first, PlaybackService.active)
    assertEquals(1f, PlaybackService.active!!.volume)
    host.settle { widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_title).text == "Title $short" }
  }

  @Test
  fun noCrossfadeWithRepeatOneOrATimer() {
    for (blocked in listOf("repeat", "timer")) {
      mix()
      host.load(a, b)
      if (blocked == "repeat") host.command("repeat", JSONObject().put("mode", "one"))
      else host.command("timer", JSONObject().put("value", System.currentTimeMillis() + 60_000).put("mode", "time"))
      host.until { it.getBoolean("playing") }
      val first = PlaybackService.active!!
      host.waitFor { first.volume.takeIf { first.currentPosition >= 2_600 } }
      assertEquals(blocked, 1f, first.volume)
      assertSame(blocked, first, PlaybackService.active)
      host.command("timer", JSONObject().put("value", 0))
      host.command("repeat", JSONObject().put("mode", "off"))
    }
  }

  @Test
  fun mixCurveWindowAndGain() {
    // Auto: span / 35 s within 2..8 s, at most half the span; the shorter of the two tracks is the span.
    assertEquals(6_000, MixCurve.window(0, true, 200_000, 0))
    assertEquals(2_000, MixCurve.window(0, true, 30_000, 0))
    assertEquals(8_000, MixCurve.window(0, true, 600_000, 600_000))
    assertEquals(2_000, MixCurve.window(0, true, 300_000, 70_000))
    // Manual: 0..12 s, at most half the span; nothing for an unknown duration.
    assertEquals(12_000, MixCurve.window(20, false, 600_000, 0))
    assertEquals(0, MixCurve.window(-3, false, 600_000, 0))
    assertEquals(5_000, MixCurve.window(12, false, 10_000, 0))
    assertEquals(0, MixCurve.window(5, false, 0, 100_000))
    assertEquals(0f, MixCurve.gain(-1.0))
    assertEquals(0.7071f, MixCurve.gain(0.5), 0.0001f)
    assertEquals(1f, MixCurve.gain(2.0))
  }
}
