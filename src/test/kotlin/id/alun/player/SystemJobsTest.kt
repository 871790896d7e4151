/* The plugin's system jobs through the bridge: account, launcher icon, network, volume, panels. */
package id.alun.player

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test opens one Host through open, which records it so close can shut it afterwards; a test
 * that opens a second host closes the first itself.
 */
@RunWith(RobolectricTestRunner::class)
class SystemJobsTest {
  private var host: Host? = null

  private fun open(intent: Intent? = null) = Host(intent).also { host = it }

  @After fun close() { host?.close() }

  /**
   * Gives null on success, else the error's message, so a failure can be compared with the
   * expected text.
   */
  private fun JSONObject.error() = if (getBoolean("success")) null else getJSONObject("error").getString("message")

  @Test
  fun openAccountStartsOnlySupabaseHttpsPages() {
    val host = open()
    val url = "https://abc.supabase.co/auth/v1/authorize"
    assertTrue(host.call("openAccount", JSONObject().put("url", url)).getBoolean("success"))
    val started = shadowOf(host.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals(Uri.parse(url), started.data)
    for (bad in listOf("http://abc.supabase.co/", "https://abc.example.com/", "https://me@abc.supabase.co/")) {
      assertEquals(bad, "Account provider unavailable", host.call("openAccount", JSONObject().put("url", bad)).error())
    }
    assertNull(shadowOf(host.activity).nextStartedActivity)
  }

  @Test
  fun accountCodeIsReadOnceFromTheLoginRedirect() {
    // The redirect is the intent the host starts with.
    val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("id.alun.player://login/complete?code=abc"))
    val host = open(redirect)
    assertEquals("abc", host.call("accountCode").getJSONObject("data").optString("code"))
    // A second call finds the code gone: it is handed out once.
    assertFalse(host.call("accountCode").getJSONObject("data").has("code"))
    host.close()
    // Only the login/complete path yields a code; login/other gives none even with a code
    // parameter.
    val other = open(Intent(Intent.ACTION_VIEW, Uri.parse("id.alun.player://login/other?code=abc")))
    assertFalse(other.call("accountCode").getJSONObject("data").has("code"))
  }

  @Test
  fun changeIconEnablesOneLauncherAlias() {
    val host = open()
    val manager = host.activity.packageManager
    fun state(name: String) = manager.getComponentEnabledSetting(ComponentName(host.activity, "id.alun.player.Launcher$name"))
    // An unknown name is refused and leaves Ruby's alias in its default state.
    assertEquals("Invalid icon", host.call("changeIcon", JSONObject().put("name", "Gold")).error())
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("Ruby"))
    assertTrue(host.call("changeIcon", JSONObject().put("name", "Ruby")).getBoolean("success"))
    // Across all twelve aliases, only Ruby is enabled after choosing it and the other eleven are
    // disabled.
    val names = listOf("Default", "Mono", "Pearl", "Ruby", "Dusk", "Lagoon", "Lilac", "Solar", "Ink", "Forest", "Ice", "Coral")
    for (name in names) {
      val expected = if (name == "Ruby") PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
      assertEquals(name, expected, state(name))
    }
  }

  @Test
  fun networkInfoFollowsTheHostsNetwork() {
    val host = open()
    fun info() = host.call("networkInfo").getJSONObject("data").let {
      listOf(it.getBoolean("wifi"), it.getBoolean("online"), it.getBoolean("unmeteredWifi"))
    }
    // wifi true gives online, wifi and unmetered; false gives online only; null gives none of
    // them.
    host.network(wifi = true)
    assertEquals(listOf(true, true, true), info())
    host.network(wifi = false)
    assertEquals(listOf(false, true, false), info())
    host.network(wifi = null)
    assertEquals(listOf(false, false, false), info())
  }

  @Test
  fun mediaVolumeClampsAndIgnoresAFixedVolume() {
    val host = open()
    val audio = host.activity.getSystemService(AudioManager::class.java)
    val data = host.call("mediaVolume", JSONObject().put("level", 99)).getJSONObject("data")
    // The music stream's maximum is 15 here, so 99 is clamped to 15 and set.
    assertEquals(15, data.getInt("max"))
    assertEquals(15, data.getInt("level"))
    assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    // With a maximum of 0 the volume counts as fixed; the call then reports fixed and does not set
    // 4.
    shadowOf(audio).setStreamMaxVolume(0)
    val fixed = host.call("mediaVolume", JSONObject().put("level", 4)).getJSONObject("data")
    assertTrue(fixed.getBoolean("fixed"))
    assertFalse(audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 4)
  }

  @Test
  fun panelsAndWebCache() {
    val host = open()
    val name = host.call("outputPanel").getJSONObject("data").getString("name")
    // Without open, outputPanel only answers its name and starts nothing.
    assertNull(shadowOf(host.activity).nextStartedActivity)
    assertEquals(name, host.call("outputPanel", JSONObject().put("open", true)).getJSONObject("data").getString("name"))
    // With open, it starts the volume panel and answers the same name.
    assertEquals(Settings.Panel.ACTION_VOLUME, shadowOf(host.activity).nextStartedActivity.action)
    assertTrue(host.call("castSettings").getBoolean("success"))
    assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)
    assertTrue(host.call("clearWebCache").getBoolean("success"))
  }
}
