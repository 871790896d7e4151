/* Offline music through `downloads`: catalog saves with progress events, the rules they rest on, and bundled songs. */
package id.alun.player

import android.media.MediaFormat
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
  private val host = Host(bind = true)
  private val servers = Servers()
  private val folder get() = host.activity.noBackupFilesDir

  @After fun close() { host.close(); servers.close() }

  private fun downloads(action: String, id: String? = null) = host.call(
    "downloads",
    JSONObject().put("action", action).put("id", id).put("title", "Title $id").put("artist", "A").put("duration", 3),
  )

  private fun ids(answer: JSONObject) = answer.getJSONObject("data").getJSONArray("ids").toString()

  private fun error(answer: JSONObject) = answer.optJSONObject("error")?.getString("message")

  /** A catalog track whose downloaded file the host's media extractor reports with an audio track. */
  private fun audible(): String = servers.add().also {
    ShadowMediaExtractor.addTrack(
      DataSource.toDataSource(File(folder, "track-$it.audio.part").path), MediaFormat.createAudioFormat("audio/raw", 44_100, 2), ByteArray(0),
    )
  }

  @Test
  fun saveListPlayAndRemove() {
    val events = host.send("addListener", JSONObject().put("eventName", "downloadProgress"))
    val id = audible()
    val saved = downloads("save", id)
    assertEquals("[\"$id\"]", ids(saved))
    val track = saved.getJSONObject("data").getJSONArray("tracks").getJSONObject(0)
    assertEquals(listOf(id, "Title $id", "A", 3.0, servers.files[id]!!.size.toLong()), track.run {
      listOf(getString("vid"), getString("title"), getString("artist"), getDouble("duration"), getLong("size"))
    })
    val percents = host.messages.filter { it.optString("callbackId") == events }.map { it.getJSONObject("data").getInt("percent") }
    assertEquals(99, percents.last())
    assertEquals(percents.sorted(), percents)
    assertEquals("[\"$id\"]", ids(downloads("list")))
    val requests = servers.server.requestCount
    host.load(id)
    host.until { it.getBoolean("playing") }
    assertEquals(requests, servers.server.requestCount)
    assertEquals("[]", ids(downloads("remove", id)))
    assertFalse(File(folder, "track-$id.audio").exists())
  }

  @Test
  fun saveRules() {
    val slow = audible()
    servers.answer = { request ->
      MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(servers.files[slow]!!))
        .throttleBody(64 * 1024, 100, TimeUnit.MILLISECONDS).takeIf { request.path == "/audio/$slow" }
    }
    val first = host.send("downloads", JSONObject().put("action", "save").put("id", slow))
    assertEquals("Download already running", error(downloads("save", slow)))
    assertTrue(host.answer(first).getBoolean("success"))

    // A 403 invalidates the resolved source and the second attempt resolves it again.
    val refused = audible()
    val denied = AtomicInteger(1)
    servers.answer = { request -> MockResponse().setResponseCode(403).takeIf { request.path == "/audio/$refused" && denied.getAndDecrement() > 0 } }
    val catalog = servers.server.requestCount
    assertTrue(downloads("save", refused).getBoolean("success"))
    assertEquals(catalog + 4, servers.server.requestCount)

    // A body that isn't audio, or is shorter than announced, leaves neither file nor record.
    val silent = servers.add()
    val cut = audible()
    servers.answer = { request -> MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(servers.files[cut]!!)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY).takeIf { request.path == "/audio/$cut" } }
    for (id in listOf(silent, cut)) {
      assertEquals("Offline storage unavailable", error(downloads("save", id)))
      assertFalse(File(folder, "track-$id.audio").exists() || File(folder, "track-$id.audio.part").exists())
    }
    assertEquals(2, downloads("list").getJSONObject("data").getJSONArray("ids").length())

    host.call("options", JSONObject().put("settings", JSONObject().put("wifiOnly", true)))
    host.network(wifi = false)
    assertEquals("Wi-Fi required", error(downloads("save", audible())))
  }

  @Test
  fun resumeFromCachedBytesNeedsTheExactRange() {
    host.network(wifi = true)
    val (exact, wrong) = List(2) { audible() }
    val ranges = mutableListOf<String?>()
    servers.answer = { request ->
      if (request.path == "/audio/$exact" || request.path == "/audio/$wrong") ranges += request.getHeader("Range")
      MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 98304-99999/100000").setBody("x")
        .takeIf { request.path == "/audio/$wrong" && ranges.last() != null }
    }
    for (id in listOf(exact, wrong)) {
      host.command("prime", JSONObject().put("vid", id))
      host.settle { servers.primed(id) }
    }
    assertTrue(downloads("save", exact).getBoolean("success"))
    assertArrayEquals(servers.files[exact], File(folder, "track-$exact.audio").readBytes())
    assertEquals("Offline storage unavailable", error(downloads("save", wrong)))
    assertEquals(listOf(null, null, "bytes=98304-", "bytes=98304-"), ranges)
  }

  @Test
  fun bundledSongs() {
    File(folder, "detak-8bit.mp3").writeBytes(ByteArray(1_130_204))
    assertEquals("[\"AlunMix0001\"]", ids(downloads("list")))
    // The bundled host, named in the code, is this machine here (the tests' hosts file), on 443.
    val media = MockWebServer().apply {
      useHttps(Tls.server.sslSocketFactory(), false)
      enqueue(MockResponse().setBody(Buffer().write(ByteArray(1_825_270))))
      start(InetAddress.getByName("127.0.0.1"), 443)
    }
    assertEquals("Offline storage unavailable", error(downloads("save", "AlunMix0002")))
    assertEquals("/audio/embun-pagi.mp3", media.takeRequest().path)
    assertFalse(File(folder, "embun-pagi.mp3").exists() || File(folder, "embun-pagi.mp3.part").exists())
    media.shutdown()
  }
}
