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

/**
 * Each test gets a bound Host and a fresh Servers, and close tears both down after it; a, b and c
 * are the first three ids servers.add() hands out, used as track vids throughout.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
  private val host = Host(bind = true)
  private val servers = Servers()
  /**
   * Read anew on every use from PlaybackService.active, so it follows whatever player the service
   * holds at that moment; the cast throws if there is none.
   */
  private val player get() = PlaybackService.active as ExoPlayer

  private val a = servers.add()
  private val b = servers.add()
  private val c = servers.add()

  @After fun close() { host.close(); servers.close() }

  /**
   * org.json's getBoolean throws when "success" is absent, so an answer without it fails the test
   * rather than counting as rejected.
   */
  private fun JSONObject.rejected() = !getBoolean("success")

  @Test
  fun commandLoadsEditsAndControlsTheSessionPlayer() {
    assertTrue(host.load(a, b).getBoolean("success"))
    // until hands each status object to the predicate and gives back the one that matched, so the
    // asserts below read the first playing status.
    val playing = host.until { it.getBoolean("playing") }
    assertEquals(a, playing.getString("vid"))
    assertEquals(0, playing.getInt("index"))
    assertTrue(playing.getBoolean("ready"))
    assertTrue(playing.getString("format").startsWith("audio/raw"))
    // The edit below must land mid-track; waiting for at least 600 lets the later check allow the
    // controller's estimate to fall back as far as 300.
    host.until { it.getLong("position") >= 600 }
    // Replaces the queue a, b with a, c while a is playing.
    host.load(a, c, action = "edit")
    val edited = host.status()
    assertEquals(a, edited.getString("vid"))
    // Not restarted (it may rebuffer where it is, as the next item it had read ahead is replaced);
    // the controller's estimate may step back a little when the session answers.
    assertTrue(edited.toString(), edited.getBoolean("playWhenReady") && edited.getLong("position") >= 300)
    assertEquals(a, host.until { it.getBoolean("playing") }.getString("vid"))
    // The session player's second slot now holds c, the replacement for b.
    host.settle { player.getMediaItemAt(1).mediaId == c }
    host.command("repeat", JSONObject().put("mode", "one"))
    host.settle { player.repeatMode == Player.REPEAT_MODE_ONE }
    host.command("pause")
    host.command("seek", JSONObject().put("value", 1500))
    // Paused at the seek: ready, not set to play, and exactly at 1500.
    host.until { it.getBoolean("ready") && !it.getBoolean("playWhenReady") && it.getLong("position") == 1500L }
    host.command("play")
    host.until { it.getBoolean("playing") }
    host.command("speed", JSONObject().put("value", 1.5))
    // 1.5 here and 0.25 below are exact in binary floating point, so the double sent compares
    // equal to the player's float.
    host.settle { player.playbackParameters.speed == 1.5f }
    host.command("volume", JSONObject().put("value", 0.25))
    host.settle { player.volume == 0.25f }
    // Seven levels are accepted even with a 20 among them; a list of two is refused below.
    assertTrue(host.command("eq", JSONObject().put("levels", JSONArray(listOf(3, 0, -2, 0, 20, 0, 1)))).getBoolean("success"))
    assertEquals("ready", host.status().getString("equalizer"))
    assertTrue(host.command("eq", JSONObject().put("levels", JSONArray(listOf(3, 0)))).rejected())
    assertTrue(host.command("shuffle").rejected())
    // load does not accept a vid with the file- prefix.
    assertTrue(host.load("file-0123456789abcdef0123456789abcdef").rejected())
  }

  @Test
  fun timerFadesThenPauses() {
    host.load(a)
    // Repeat one keeps the short track from ending before the timer fires.
    host.command("repeat", JSONObject().put("mode", "one"))
    host.until { it.getBoolean("playing") }
    host.call("options", JSONObject().put("settings", JSONObject().put("fade", true)))
    host.command("timer", JSONObject().put("value", System.currentTimeMillis() + 15_000).put("mode", "time"))
    // With fade on, a timer 15 s away already brings the volume below 0.6 well before it expires.
    host.settle { player.volume < 0.6f }
    // Re-arming 300 ms ahead replaces the first timer; when it fires, playback stops, the timer
    // reads 0 and off, and the volume is back at 1.
    host.command("timer", JSONObject().put("value", System.currentTimeMillis() + 300).put("mode", "time"))
    val ended = host.until { !it.getBoolean("playing") }
    assertEquals(0, ended.getLong("timerEnd"))
    assertEquals("off", ended.getString("timerMode"))
    assertEquals(1f, player.volume)
  }

  @Test
  fun sectionLoopsBackToItsStart() {
    host.load(a)
    val started = host.until { it.getBoolean("playing") }
    val section = JSONObject().put("vid", a).put("value", 200)
    // Copies go through toString so each put changes only the copy. Start 200 with end 2100 (1900
    // long) is refused, as is a section for b while a plays; end 2500 (2300 long) is accepted.
    assertTrue(host.command("section", JSONObject(section.toString()).put("end", 2_100)).rejected())
    assertTrue(host.command("section", JSONObject(section.toString()).put("vid", b).put("end", 2_500)).rejected())
    assertTrue(host.command("section", section.put("end", 2_500)).getBoolean("success"))
    // The 3 s track would end; the loop seeks back to the section's start instead.
    var last = 0L
    // waitFor ends on the first non-null answer. takeIf yields a position only when it is below
    // the previous reading, that is, a jump back, and also records each reading: readings 1900,
    // 2400, 250 return 250. No reading may show the track ended.
    host.waitFor {
      val now = host.status()
      assertFalse(now.getBoolean("ended"))
      now.getLong("position").takeIf { it < last }.also { last = now.getLong("position") }
    }
    // The loop kept the same track rather than moving on.
    assertEquals(started.getString("vid"), host.status().getString("vid"))
  }

  @Test
  fun streamCacheFillsPrimesAndClears() {
    // The ids in cacheInfo as a set, so their order does not matter.
    fun ids() = host.call("cacheInfo").getJSONObject("data").getJSONArray("ids").let { ids -> List(ids.length()) { ids.getString(it) }.toSet() }
    host.load(a)
    // Played to the end, a is in the stream cache.
    host.until { it.getBoolean("ended") }
    assertEquals(setOf(a), ids())
    assertTrue(host.call("cacheInfo").getJSONObject("data").getLong("size") > 0)
    // Priming c is expected to fetch on wifi; priming b off wifi is expected not to, checked after
    // a fixed 500 ms wait.
    host.network(wifi = true)
    host.command("prime", JSONObject().put("vid", c))
    host.settle { servers.primed(c) }
    host.network(wifi = false)
    host.command("prime", JSONObject().put("vid", b))
    val since = System.currentTimeMillis()
    // Returns true only once 500 ms have passed, a plain wait.
    host.waitFor { (System.currentTimeMillis() - since > 500).takeIf { it } }
    assertEquals(setOf(a, c), ids())
    val cleared = host.call("cacheInfo", JSONObject().put("clear", true)).getJSONObject("data")
    assertEquals(0, cleared.getJSONArray("ids").length())
    assertEquals(0, cleared.getLong("size"))
    // warmDDDDDDD is registered with the stream of a.
    servers.track("warmDDDDDDD", 60, servers.stream(a))
    val requests = servers.server.requestCount
    host.command("warm", JSONObject().put("vid", "warmDDDDDDD"))
    // Waits until warm has made at least one request.
    host.waitFor { (servers.server.requestCount > requests).takeIf { it } }
    assertEquals(servers.url("/audio/$a"), AudioSource.resolve("warmDDDDDDD"))
    // After resolve the count is only one above the start, so warm's request is the only one and
    // resolve answers without another.
    assertEquals(requests + 1, servers.server.requestCount)
  }

  @Test
  fun optionsAreStoredAndApplied() {
    host.load(a)
    host.until { it.getBoolean("playing") }
    // balance 50 is read back below by StereoProcessor.
    val settings = JSONObject().put("balance", 50).put("skip", true).put("cacheMB", 64).put("spatial", true)
    val answer = host.call("options", JSONObject().put("settings", settings)).getJSONObject("data")
    assertTrue(answer.getBoolean("spatial"))
    assertTrue(answer.getString("format").startsWith("audio/raw"))
    host.settle { player.skipSilenceEnabled }
    // Changing cacheMB to 300 leaves the stored value at 64, while spatial does switch off.
    val off = host.call("options", JSONObject().put("settings", settings.put("cacheMB", 300).put("spatial", false)))
    assertFalse(off.getJSONObject("data").getBoolean("spatial"))
    assertEquals(64, host.activity.getSharedPreferences("audio", Context.MODE_PRIVATE).getInt("cacheMB", 0))
    val processor = StereoProcessor(host.activity)
    processor.configure(AudioProcessor.AudioFormat(44_100, 2, C.ENCODING_PCM_16BIT))
    // A flush after configure makes the configured format the active one, as media3's
    // BaseAudioProcessor needs before queueInput.
    processor.flush()
    // One stereo frame, left 1000 and right 1000, written in native order.
    processor.queueInput(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort(1000).putShort(1000).flip() as ByteBuffer)
    val output = processor.output.order(ByteOrder.nativeOrder())
    // With balance 50 stored, the left sample is halved to 500 and the right stays 1000.
    assertEquals(500, output.short.toInt())
    assertEquals(1000, output.short.toInt())
  }

  @Test
  fun a403ReResolvesOnceThenReportsTheError() {
    // ExoPlayer retries a load three times before the player reports the error.
    val refused = AtomicInteger(4)
    // Answers 403 to the first four /audio/ requests; for any other request, or once the count
    // runs out, the lambda gives null.
    servers.answer = { request ->
      MockResponse().setResponseCode(403).takeIf { request.path!!.startsWith("/audio/") && refused.getAndDecrement() > 0 }
    }
    host.load(a)
    host.until { it.getBoolean("playing") }
    // Drains every recorded request in order; requestCount says how many takeRequest can give
    // without blocking.
    val paths = List(servers.server.requestCount) { servers.server.takeRequest().path }
    // /catalog was asked exactly twice: the first resolve and a single re-resolve after the
    // refusals.
    assertEquals(listOf("/catalog", "/catalog"), paths.filter { it == "/catalog" })
    // From here every /audio/ request is refused, so b cannot play.
    refused.set(99)
    host.load(b)
    // 2004 is media3's PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS; waitFor is given 60 here.
    assertEquals(2004, host.waitFor(60) { host.status().takeIf { it.getBoolean("error") } }.getInt("errorCode"))
  }
}
