/* Playback through the plugin: command, status, options and the stream cache, end to end. */
package id.alun.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.ExoPlayer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
  private val host = Host(bind = true)
  private val servers = Servers()
  private val player get() = PlaybackService.active as ExoPlayer

  private val a = servers.add()
  private val b = servers.add()
  private val c = servers.add()

  @After fun close() { host.close(); servers.close() }

  private fun status() = host.call("status").getJSONObject("data")

  private fun until(test: (JSONObject) -> Boolean) = host.waitFor { status().takeIf(test) }

  /** Waits until the session's player shows what the plugin's controller asked of it. */
  private fun settle(check: () -> Boolean) = host.waitFor { check().takeIf { it } }

  private fun command(action: String, options: JSONObject = JSONObject()) = host.call("command", options.put("action", action))

  private fun load(vararg ids: String, action: String = "load") = command(
    action,
    JSONObject().put("tracks", JSONArray(ids.map { JSONObject().put("vid", it).put("title", "Title $it").put("artist", "A") })),
  )

  private fun JSONObject.rejected() = !getBoolean("success")

  @Test
  fun commandLoadsEditsAndControlsTheSessionPlayer() {
    assertTrue(load(a, b).getBoolean("success"))
    val playing = until { it.getBoolean("playing") }
    assertEquals(a, playing.getString("vid"))
    assertEquals(0, playing.getInt("index"))
    assertTrue(playing.getBoolean("ready"))
    assertTrue(playing.getString("format").startsWith("audio/raw"))
    until { it.getLong("position") >= 600 }
    load(a, c, action = "edit")
    val edited = status()
    assertEquals(a, edited.getString("vid"))
    // Not restarted: the controller's estimate may step back a little when the session answers.
    assertTrue(edited.toString(), edited.getBoolean("playing") && edited.getLong("position") >= 300)
    settle { player.getMediaItemAt(1).mediaId == c }
    command("repeat", JSONObject().put("mode", "one"))
    settle { player.repeatMode == Player.REPEAT_MODE_ONE }
    command("pause")
    command("seek", JSONObject().put("value", 1500))
    until { it.getBoolean("ready") && !it.getBoolean("playWhenReady") && it.getLong("position") == 1500L }
    command("play")
    until { it.getBoolean("playing") }
    command("speed", JSONObject().put("value", 1.5))
    settle { player.playbackParameters.speed == 1.5f }
    command("volume", JSONObject().put("value", 0.25))
    settle { player.volume == 0.25f }
    assertTrue(command("eq", JSONObject().put("levels", JSONArray(listOf(3, 0, -2, 0, 20, 0, 1)))).getBoolean("success"))
    assertEquals("ready", status().getString("equalizer"))
    assertTrue(command("eq", JSONObject().put("levels", JSONArray(listOf(3, 0)))).rejected())
    assertTrue(command("shuffle").rejected())
    assertTrue(load("file-0123456789abcdef0123456789abcdef").rejected())
  }

  @Test
  fun timerFadesThenPauses() {
    load(a)
    command("repeat", JSONObject().put("mode", "one"))
    until { it.getBoolean("playing") }
    host.call("options", JSONObject().put("settings", JSONObject().put("fade", true)))
    command("timer", JSONObject().put("value", System.currentTimeMillis() + 15_000).put("mode", "time"))
    settle { player.volume < 0.6f }
    command("timer", JSONObject().put("value", System.currentTimeMillis() + 300).put("mode", "time"))
    val ended = until { !it.getBoolean("playing") }
    assertEquals(0, ended.getLong("timerEnd"))
    assertEquals("off", ended.getString("timerMode"))
    assertEquals(1f, player.volume)
  }

  @Test
  fun sectionLoopsBackToItsStart() {
    load(a)
    val started = until { it.getBoolean("playing") }
    val section = JSONObject().put("vid", a).put("value", 200)
    assertTrue(command("section", JSONObject(section.toString()).put("end", 2_100)).rejected())
    assertTrue(command("section", JSONObject(section.toString()).put("vid", b).put("end", 2_500)).rejected())
    assertTrue(command("section", section.put("end", 2_500)).getBoolean("success"))
    // The 3 s track would end; the loop seeks back to the section's start instead.
    var last = 0L
    host.waitFor {
      val now = status()
      assertFalse(now.getBoolean("ended"))
      now.getLong("position").takeIf { it < last }.also { last = now.getLong("position") }
    }
    assertEquals(started.getString("vid"), status().getString("vid"))
  }

  @Test
  fun streamCacheFillsPrimesAndClears() {
    fun ids() = host.call("cacheInfo").getJSONObject("data").getJSONArray("ids").let { ids -> List(ids.length()) { ids.getString(it) }.toSet() }
    load(a)
    until { it.getBoolean("ended") }
    assertEquals(setOf(a), ids())
    assertTrue(host.call("cacheInfo").getJSONObject("data").getLong("size") > 0)
    host.network(wifi = true)
    command("prime", JSONObject().put("vid", c))
    host.waitFor { ids().takeIf { c in it } }
    host.network(wifi = false)
    command("prime", JSONObject().put("vid", b))
    val since = System.currentTimeMillis()
    host.waitFor { (System.currentTimeMillis() - since > 500).takeIf { it } }
    assertEquals(setOf(a, c), ids())
    val cleared = host.call("cacheInfo", JSONObject().put("clear", true)).getJSONObject("data")
    assertEquals(0, cleared.getJSONArray("ids").length())
    assertEquals(0, cleared.getLong("size"))
    servers.track("warmDDDDDDD", 60, servers.stream(a))
    val requests = servers.server.requestCount
    command("warm", JSONObject().put("vid", "warmDDDDDDD"))
    host.waitFor { (servers.server.requestCount > requests).takeIf { it } }
    assertEquals(servers.url("/audio/$a"), AudioSource.resolve("warmDDDDDDD"))
    assertEquals(requests + 1, servers.server.requestCount)
  }

  @Test
  fun optionsAreStoredAndApplied() {
    load(a)
    until { it.getBoolean("ready") }
    val settings = JSONObject().put("balance", 50).put("skip", true).put("cacheMB", 64)
    val answer = host.call("options", JSONObject().put("settings", settings)).getJSONObject("data")
    assertFalse(answer.getBoolean("spatial"))
    assertTrue(answer.getString("format").startsWith("audio/raw"))
    settle { player.skipSilenceEnabled }
    host.call("options", JSONObject().put("settings", settings.put("cacheMB", 300)))
    assertEquals(64, host.activity.getSharedPreferences("audio", Context.MODE_PRIVATE).getInt("cacheMB", 0))
    val processor = StereoProcessor(host.activity)
    processor.configure(AudioProcessor.AudioFormat(44_100, 2, C.ENCODING_PCM_16BIT))
    processor.flush()
    processor.queueInput(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort(1000).putShort(1000).flip() as ByteBuffer)
    val output = processor.output.order(ByteOrder.nativeOrder())
    assertEquals(500, output.short.toInt())
    assertEquals(1000, output.short.toInt())
  }

  @Test
  fun a403ReResolvesOnceThenReportsTheError() {
    // ExoPlayer retries a load three times before the player reports the error.
    val refused = AtomicInteger(4)
    servers.answer = { request ->
      MockResponse().setResponseCode(403).takeIf { request.path!!.startsWith("/audio/") && refused.getAndDecrement() > 0 }
    }
    load(a)
    until { it.getBoolean("playing") }
    val paths = List(servers.server.requestCount) { servers.server.takeRequest().path }
    assertEquals(listOf("/catalog", "/catalog"), paths.filter { it == "/catalog" })
    refused.set(99)
    load(b)
    assertEquals(2004, host.waitFor(60) { status().takeIf { it.getBoolean("error") } }.getInt("errorCode"))
  }
}
