/*
 * Stand-in for the device's document providers (what the system pickers hand back), for the tests
 * alone: content://id.alun.player.documents/NAME reads and writes the file NAME in [folder], and
 * queries answer its display name and size.
 */
package id.alun.player

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.nio.file.Files

class DocumentProvider : ContentProvider() {
  override fun onCreate() = true

  private fun file(uri: Uri) = File(folder, uri.lastPathSegment!!)

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
      addRow(arrayOf<Any>(file(uri).name, file(uri).length()))
    }

  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

  companion object {
    const val AUTHORITY = "id.alun.player.documents"
    val folder: File = Files.createTempDirectory("documents").toFile()

    /** Writes [data] as the document [name] and gives its content uri. */
    fun add(name: String, data: ByteArray): Uri {
      File(folder, name).writeBytes(data)
      return Uri.parse("content://$AUTHORITY/$name")
    }
  }
}
