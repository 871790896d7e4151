/* Catalog search through the bridge, and AudioSource's stream choice, on a catalog the test serves. */
package id.alun.player

import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
  private val host = Host()
  private val servers = Servers()

  @After fun close() { host.close(); servers.close() }

  @Test
  fun recordingsFiltersAndMapsTheCatalog() {
    servers.track("tooShort000", seconds = 44)
    servers.track("tooLong0000", seconds = 901)
    servers.track("short", seconds = 100)
    servers.track("first000045", seconds = 45)
    servers.track("second00900", seconds = 900)
    for (i in 10..23) servers.track("song0000${i}x", seconds = 200)
    servers.track("other000000", name = "Unrelated", seconds = 200).put("uploader", "Nobody")
    val answer = host.call("recordings", JSONObject().put("query", " song "))
    val items = answer.getJSONObject("data").getJSONArray("items")
    // 17 songs last 45..900 s; the first 15 are kept, and the one without an 11-character v is dropped.
    assertEquals(14, items.length())
    val first = items.getJSONObject(0)
    assertEquals("first000045", first.getString("id"))
    assertEquals("Song first000045", first.getString("name"))
    assertEquals("Artist first000045", first.getString("artist"))
    assertEquals(45, first.getInt("seconds"))
    assertEquals("https://img/first000045/1", first.getString("image"))
    assertEquals("song000021x", items.getJSONObject(13).getString("id"))

    assertEquals("Invalid query", host.call("recordings", JSONObject().put("query", " a ")).getJSONObject("error").getString("message"))
    servers.answer = { MockResponse().setResponseCode(500) }
    assertEquals("Music search unavailable", host.call("recordings", JSONObject().put("query", "song")).getJSONObject("error").getString("message"))
  }

  @Test
  fun streamChoicePrefersTheOriginalTrackThenTheQuality() {
    servers.track(
      "choice00001", 120,
      servers.stream("dub", 320, "DUBBED"),
      servers.stream("zero", 0), servers.stream("low", 64), servers.stream("mid", 128), servers.stream("high", 160),
      servers.stream("plain", 256).put("url", "http://localhost/audio/plain"),
      servers.stream("dash", 300).put("delivery", "DASH"),
      servers.stream("manifest", 310).put("isUrl", false),
    )
    servers.track("nothing0001", 120, servers.stream("dash", 300).put("delivery", "HLS"))
    assertEquals(servers.url("/audio/high"), AudioSource.resolve("choice00001", "best"))
    assertEquals(servers.url("/audio/mid"), AudioSource.resolve("choice00001", "medium"))
    assertEquals(servers.url("/audio/low"), AudioSource.resolve("choice00001", "low"))
    assertEquals("Audio unavailable", assertThrows(IOException::class.java) { AudioSource.resolve("nothing0001", "best") }.message)
    assertTrue(runCatching { AudioSource.resolve("unknown0001", "best") }.isFailure)
  }
}
