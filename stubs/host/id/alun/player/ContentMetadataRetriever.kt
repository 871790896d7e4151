/*
 * Stand-in for the device's media metadata reader, for the tests alone (robolectric.properties
 * names it): Robolectric's ShadowMediaMetadataRetriever keys metadata by the literal path, but the
 * import reads a temp file with a random name. Here a path is keyed by its content instead:
 * register metadata under key(bytes).
 */
package id.alun.player

import android.media.MediaMetadataRetriever
import java.io.File
import java.security.MessageDigest
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@Implements(MediaMetadataRetriever::class)
class ContentMetadataRetriever : ShadowMediaMetadataRetriever() {
  @Implementation
  override fun setDataSource(path: String) = super.setDataSource(key(File(path).readBytes()))

  companion object {
    fun key(data: ByteArray) = "sha256:" + MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
  }
}
