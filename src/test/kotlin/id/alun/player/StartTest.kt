/*
 * The start: MainActivity opens with the bridge and AlunAudio answers a call from the web layer.
 * README's start command runs this test alone; it prints what the bridge answered.
 */
package id.alun.player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun mainActivityAnswersThroughTheBridge() {
    val host = Host()
    assertTrue(host.activity.bridge.getPlugin("AlunAudio") != null)
    val answer = host.call("mediaVolume", JSONObject().put("level", 3))
    println("MainActivity up, bridge answered AlunAudio.mediaVolume: $answer")
    assertTrue(answer.toString(), answer.getBoolean("success"))
    assertEquals(3, answer.getJSONObject("data").getInt("level"))
    host.close()
  }
}
