/*
 * The program's start: a Capacitor BridgeActivity that registers the AlunAudio plugin before the
 * bridge is built, so the web layer can call it.
 */
package id.alun.player

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    registerPlugin(AlunAudio::class.java)
    super.onCreate(savedInstanceState)
  }
}
