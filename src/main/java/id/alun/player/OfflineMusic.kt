/*
 * Manages offline audio on the device from three sources: a fixed set of bundled songs checked by
 * exact size and SHA-256, catalog tracks downloaded from a resolved source, and documents imported
 * from a content URI. update is the entry point from a Capacitor PluginCall; it runs on a
 * two-thread pool, rejects a second request for an id already in active, dispatches save, remove
 * or list, and always answers with the current offline ids and track metadata. Files live in
 * noBackupFilesDir, and catalog and imported entries also need a JSON record in the offline-v1
 * preferences. local treats a file as present only when its length matches the expected size.
 * Downloads write to a .part file and rename it only after every check passes.
 */
package id.alun.player

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.StatFs
import android.provider.OpenableColumns
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.ContentMetadata
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object OfflineMusic {
    /**
     * Holds the file name inside noBackupFilesDir, the exact expected byte length, and the
     * lowercase hex SHA-256 of the whole file that update compares against.
     */
    private data class Song(val file: String, val size: Long, val digest: String)

    /**
     * Keys match valid; these entries are stored under their own file names rather than
     * catalogFile and need no preferences record.
     */
    private val songs =
        mapOf(
            "AlunMix0001" to
                Song(
                    "detak-8bit.mp3",
                    1130204L,
                    "78ff37c9e66a6eaf76c21d19dc56fa16c910232084485be1fb82a7667a4f327e",
                ),
            "AlunMix0002" to
                Song(
                    "embun-pagi.mp3",
                    1825270L,
                    "1475b8c82251425f32c30112e71ac1b29cd76b5a877e0df381df69d47871ccf8",
                ),
            "AlunMix0003" to
                Song(
                    "hujan-desember.mp3",
                    1739589L,
                    "3efca9f3126d8cd1910005e62bffb87feaca10d64a27ef51e1585357b189ef31",
                ),
            "AlunMix0004" to
                Song(
                    "kopi-kedua.mp3",
                    1495918L,
                    "5def769837d3541a7351c6ade6e3fe1e9c33db58a25f068ede8e0b880b8ddcf7",
                ),
            "AlunMix0005" to
                Song(
                    "lampu-kota.mp3",
                    1261861L,
                    "c813fab010e18ba4b5ae8ed5fb8e0360846518ccb8208100caf0ab4c613a5b0e",
                ),
            "AlunMix0006" to
                Song(
                    "lantai-dansa.mp3",
                    1291954L,
                    "686c50a4259f35e9af0db187290e8b5ebfb568e48ed984635c2c4a0b0fa6f009",
                ),
            "AlunMix0007" to
                Song(
                    "pelog-senja.mp3",
                    1495918L,
                    "43f05a51eeecd2b3a11a2b26bca6112e824d49bbc0f33e997871f454d8ffafd3",
                ),
            "AlunMix0008" to
                Song(
                    "pulang.mp3",
                    1224663L,
                    "0cf25023fb3c9ded71aa5ca6430432f74298fd879b5cfdf31681c9ecc7dccc98",
                ),
            "AlunMix0009" to
                Song(
                    "senja-malioboro.mp3",
                    1608350L,
                    "382241114324a81a39c60a5e811695a36c482e9d097b881a0612631dbab35c80",
                ),
            "AlunMix0010" to
                Song(
                    "tol-tengah-malam.mp3",
                    1289865L,
                    "f8c331bf1ee01a402b27d5e73d4aed802ea2afde7f048c7a271ab659ad0fad06",
                ),
        )

    /**
     * At most two update actions run at once; further ones queue on the pool.
     */
    private val worker = Executors.newFixedThreadPool(2)
    /**
     * Ids with an action in flight: added in update before queuing and removed in the worker's
     * finally, so a repeated request for the same id is rejected instead of queued.
     */
    private val active = ConcurrentHashMap.newKeySet<String>()
    /**
     * Exactly 11 characters from letters, digits, underscore and hyphen; imported ids match
     * personal instead.
     */
    private val valid = Regex("[A-Za-z0-9_-]{11}")
    private val http = OkHttpClient()

    /**
     * Returns null for any id outside the bundled map, including catalog and imported ids.
     */
    fun originalName(id: String) = songs[id]?.file

    private fun file(context: Context, song: Song) = File(context.noBackupFilesDir, song.file)
    /**
     * Catalog and imported tracks share this naming, so each id maps to exactly one file however
     * it arrived.
     */
    private fun catalogFile(context: Context, id: String) =
        File(context.noBackupFilesDir, "track-$id.audio")

    /**
     * Maps each catalog or imported id to a JSON string with title, artist, duration and size;
     * local compares the file length with that size.
     */
    private fun library(context: Context) =
        context.getSharedPreferences("offline-v1", Context.MODE_PRIVATE)

    // Promote matching byte ranges without fetching any uncached source data.
    private fun cachedPrefix(id: String, source: String, target: File): Long {
        // Returns -1 when nothing can be promoted, otherwise the full content length, which can
        // exceed what was written; saveTrack then resumes over the network from the file's length.
        val cache = PlaybackService.cache ?: return -1
        val key = PlaybackService.streamKey(id, source)
        val length = ContentMetadata.getContentLength(cache.getContentMetadata(key))
        // Uses the same 1 KiB to 150 MB bounds as a network download.
        if (length !in 1024..150_000_000L) return -1
        val space = StatFs(target.parentFile!!.path).availableBytes
        // Needs more than 5 MB free beyond the full length; a 3,000,000-byte track needs over
        // 8,000,000 bytes free.
        if (space <= length + 5_000_000) return -1
        // Counts only the contiguous cached bytes from offset 0, so just a gap-free prefix is
        // copied.
        var bytes = cache.getCachedLength(key, 0, length)
        if (bytes <= 0) return -1
        CacheDataSource.Factory()
            .setCache(cache)
            .createDataSource()
            .run {
                try {
                    // The request length is limited to the cached prefix, so reading stays within
                    // cached spans.
                    open(
                        DataSpec.Builder().setUri(source).setKey(key).setLength(bytes).build()
                    )
                    target.outputStream().buffered(8192).use { output ->
                        val buffer = ByteArray(65536)
                        while (bytes > 0) {
                            val read = read(buffer, 0, minOf(bytes, buffer.size.toLong()).toInt())
                            // A non-positive read before bytes reaches zero means the cache fell
                            // short; the throw is caught in saveTrack and becomes a network
                            // download.
                            check(read > 0)
                            output.write(buffer, 0, read)
                            bytes -= read
                        }
                    }
                } finally {
                    close()
                }
            }
        return length
    }

    private fun transferClient(context: Context): OkHttpClient {
        if (!PlaybackOptions.enabled(context, "wifiOnly")) return http
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork ?: error("Wi-Fi required")
        val capabilities = manager.getNetworkCapabilities(network)
        check(capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true)
        return http
            .newBuilder()
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .socketFactory(network.socketFactory)
            .dns(
                object : Dns {
                    override fun lookup(host: String) = network.getAllByName(host).toList()
                }
            )
            .build()
    }

    /**
     * Fetches a catalog track in at most two attempts. The first may promote cached bytes and
     * resume over the network; a 403, or a 416 on a resume, invalidates the resolved source and
     * runs a second attempt from scratch. After the loop the file must contain an audio track
     * before it is renamed and its record committed. Any failure throws, and the .part file is
     * always removed.
     */
    private fun saveTrack(
        context: Context,
        id: String,
        call: PluginCall,
        progress: (String, Int) -> Unit,
    ) {
        val output = catalogFile(context, id)
        val quality = PlaybackOptions.downloadQuality(context)
        // Partial data survives only within this call, between the cache copy and a network
        // resume; the finally deletes it, so nothing resumes across calls.
        val temp = File("${output.path}.part")
        // Caller text is clipped to 220 and 180 characters, and a missing duration becomes 0.0.
        val meta =
            JSONObject()
                .put("title", call.getString("title").orEmpty().take(220))
                .put("artist", call.getString("artist").orEmpty().take(180))
                .put("duration", call.getDouble("duration") ?: 0.0)
        try {
            for (attempt in 0..1) {
                // Resolved on every attempt, so after invalidate the second attempt gets a fresh
                // source.
                val source = AudioSource.resolve(id, quality)
                val size =
                    if (attempt == 0) {
                        try {
                            cachedPrefix(id, source, temp)
                        } catch (_: Exception) {
                            -1L
                        }
                    } else -1L
                var restart = false
                // The network is needed when nothing came from the cache or the copy is short.
                // Example: size 4,000,000 with 1,500,000 bytes copied gives start 1,500,000 and
                // header bytes=1500000-.
                if (size <= 0 || temp.length() != size) {
                    val start = if (size > 0) temp.length() else 0L
                    restart =
                        transferClient(context)
                            .newCall(
                                Request.Builder()
                                    .url(source)
                                    .apply { if (start > 0) header("Range", "bytes=$start-") }
                                    .build()
                            )
                            .execute()
                            .use { transfer ->
                                if (
                                    (transfer.code == 403 || start > 0 && transfer.code == 416) &&
                                        attempt == 0
                                ) {
                                    // Returning true makes the loop run attempt 1, which skips the
                                    // cache and starts at 0.
                                    AudioSource.invalidate(id, quality)
                                    return@use true
                                }
                                // A resume counts only as a 206 whose Content-Range matches
                                // exactly; start 1,500,000 and size 4,000,000 need "bytes
                                // 1500000-3999999/4000000". A 200 instead rewrites the file from
                                // zero.
                                val partial =
                                    start > 0 &&
                                        transfer.code == 206 &&
                                        transfer.header("Content-Range") ==
                                        "bytes $start-${size - 1}/$size"
                                // Any other status, or a final URL that is not HTTPS after
                                // redirects, throws; on attempt 1 nothing retries, so the failure
                                // reaches update.
                                check((transfer.code == 200 || partial) && transfer.request.url.isHttps)
                                val body = requireNotNull(transfer.body)
                                val type = body.contentType()
                                // Accepts any audio type or any octet-stream subtype.
                                check(type?.type == "audio" || type?.subtype == "octet-stream")
                                val offset = if (partial) start else 0L
                                // An unknown body length of -1 makes total fall below the accepted
                                // range, or off the expected size when resuming, so a check
                                // throws.
                                val total = offset + body.contentLength()
                                check(!partial || total == size)
                                // Free space is counted only for the bytes still to write.
                                check(
                                    total in 1024..150_000_000L &&
                                        StatFs(context.noBackupFilesDir.path).availableBytes >
                                        total - offset + 5_000_000
                                )
                                // Appends when resuming and truncates otherwise.
                                FileOutputStream(temp, partial).buffered(65536).use { fileOutput ->
                                    body.byteStream().use { input ->
                                        var read = offset
                                        val buffer = ByteArray(32768)
                                        var percent = -1
                                        while (true) {
                                            val count = input.read(buffer)
                                            if (count < 0) break
                                            read += count
                                            // Stops a body that runs longer than announced.
                                            check(read <= total)
                                            fileOutput.write(buffer, 0, count)
                                            // Capped at 99 and sent only when the whole percent
                                            // changes; total 2,000,000 with 1,010,000 read reports
                                            // 50.
                                            val value = (read * 100 / total).toInt().coerceAtMost(99)
                                            if (percent != value) {
                                                percent = value
                                                progress(id, value)
                                            }
                                        }
                                    }
                                }
                                // A body ending early leaves the file short and fails here.
                                check(temp.length() == total)
                                meta.put("size", total)
                                false
                            }
                } else {
                    // The cache copy covered the whole track, so size is its full length.
                    meta.put("size", size)
                    progress(id, 99)
                }
                // restart is true only after an invalidate on the first attempt.
                if (restart) continue
                break
            }
            // Requires at least one track with an audio MIME type; otherwise the throw leaves
            // nothing published.
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(temp.path)
                val playable =
                    (0 until extractor.trackCount).any {
                        extractor
                            .getTrackFormat(it)
                            .getString(MediaFormat.KEY_MIME)
                            ?.startsWith("audio/") == true
                    }
                check(playable)
            } finally {
                extractor.release()
            }
            // Renames before committing; if the commit fails, the file is removed so no track
            // remains without its size record.
            check(temp.renameTo(output))
            if (!library(context).edit().putString(id, meta.toString()).commit()) {
                output.delete()
                error("Metadata unavailable")
            }
            temp.delete()
            return
        } finally {
            // Covers every throw path; after a successful rename there is nothing left to delete.
            temp.delete()
        }
    }

    /**
     * Matches ids made by importDocument: "file-" followed by 32 lowercase hex characters.
     */
    fun personal(id: String) = Regex("file-[a-f0-9]{32}").matches(id)

    /**
     * Copies the document into a temp file while hashing it, so the id follows the content and
     * importing the same bytes twice gives the same id. Returns false when that id is already
     * present and true once file and record are published; invalid input throws.
     */
    fun importDocument(c: Context, uri: Uri): Boolean {
        require(uri.scheme == "content")
        val temp = File.createTempFile("music-", ".part", c.noBackupFilesDir)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var size = 0L
            requireNotNull(c.contentResolver.openInputStream(uri)).use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        // Caps imports at 268,435,456 bytes, that is 256 × 1024 × 1024.
                        require(size <= 268_435_456)
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                    }
                }
            }
            // Hex-encodes the first 16 digest bytes, e.g. 0x0a, 0xff gives "0aff", yielding the 32
            // characters personal expects.
            val id = "file-" + digest.digest().take(16).joinToString("") { "%02x".format(it) }
            var meta: JSONObject
            MediaMetadataRetriever().run {
                try {
                    setDataSource(temp.absolutePath)
                    // The file is rejected unless the retriever reports audio as "yes".
                    require(
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
                            ?.trim()
                            ?.take(160) == "yes"
                    )
                    // Milliseconds that must parse and be positive; stored as seconds, so 215000
                    // becomes 215.0.
                    val duration =
                        requireNotNull(
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                ?.trim()
                                ?.take(160)
                                ?.toLongOrNull()
                        )
                    require(duration > 0)
                    var title =
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                            ?.trim()
                            ?.take(160)
                    // Falls back to the display name without its last extension, e.g.
                    // "song.final.mp3" becomes "song.final".
                    if (title == null) {
                        c.contentResolver
                            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                            ?.use { cursor ->
                                if (cursor.moveToFirst()) {
                                    title =
                                        cursor.getString(0)?.substringBeforeLast('.')?.take(160)
                                }
                            }
                    }
                    // Missing title and artist default to "Audio" and "Local music".
                    meta =
                        JSONObject()
                            .put("size", temp.length())
                            .put("duration", duration / 1000.0)
                            .put("title", title ?: "Audio")
                            .put(
                                "artist",
                                extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                    ?.trim()
                                    ?.take(160) ?: "Local music",
                            )
                } finally {
                    release()
                }
            }
            // Serializes the check-and-publish between concurrent imports, so a second import of
            // the same content returns false.
            synchronized(this) {
                if (local(c, id) != null) return false
                val output = catalogFile(c, id)
                check(temp.renameTo(output))
                if (!library(c).edit().putString(id, meta.toString()).commit()) {
                    output.delete()
                    error("Metadata unavailable")
                }
            }
            return true
        } finally {
            temp.delete()
        }
    }

    /**
     * Returns null for ids matching neither pattern. Bundled songs must have their exact expected
     * size; other ids need a stored record and a file whose length equals the recorded size, so a
     * short or missing file reads as absent.
     */
    fun local(context: Context, id: String): File? {
        if (!valid.matches(id) && !personal(id)) return null
        val song = songs[id]
        if (song == null) {
            val meta = library(context).getString(id, null) ?: return null
            val output = catalogFile(context, id)
            return output.takeIf {
                it.isFile && it.length() == JSONObject(meta).optLong("size")
            }
        }
        val output = file(context, song)
        return output.takeIf { it.isFile && it.length() == song.size }
    }

    /**
     * Runs the action on the pool and reports through call; progress receives the id and a percent
     * from saveTrack.
     */
    fun update(context: Context, call: PluginCall, progress: (String, Int) -> Unit) {
        val id = call.getString("id")
        // Calls without an id, such as list, skip the duplicate guard.
        if (id != null && !active.add(id)) return call.reject("Download already running")
        worker.execute {
            try {
                val action = call.getString("action")
                if (action != "list") {
                    val id = requireNotNull(call.getString("id"))
                    // save needs an id matching valid; remove also accepts imported ids.
                    require(valid.matches(id) || (action == "remove" && personal(id)))
                    val song = songs[id]
                    val output = if (song == null) catalogFile(context, id) else file(context, song)
                    if (action == "remove") {
                        // A missing file is fine, a failed delete throws, and the record is
                        // dropped only for non-bundled ids.
                        check(!output.exists() || output.delete())
                        if (song == null) library(context).edit().remove(id).apply()
                    } else {
                        require(action == "save")
                        // Checked early here; transferClient checks the active network again while
                        // building its client.
                        if (
                            PlaybackOptions.enabled(context, "wifiOnly") &&
                                !PlaybackOptions.wifi(context)
                        ) {
                            // The finally still releases the id after this early return.
                            return@execute call.reject("Wi-Fi required")
                        }
                        if (song == null) {
                            saveTrack(context, id, call, progress)
                        } else {
                            val temp = File("${output.path}.part")
                            try {
                                transferClient(context)
                                    .newCall(
                                        Request.Builder()
                                            .url("https://media-host.example/audio/${song.file}")
                                            .build()
                                    )
                                    .execute()
                                    .use { transfer ->
                                        check(transfer.isSuccessful)
                                        val body = requireNotNull(transfer.body)
                                        val source = body.source()
                                        // Reads exactly song.size bytes, throwing if the body is
                                        // shorter; exhausted then rejects any extra bytes.
                                        val data = source.readByteArray(song.size)
                                        check(source.exhausted())
                                        val hash =
                                            MessageDigest.getInstance("SHA-256")
                                                .digest(data)
                                                .joinToString("") { "%02x".format(it) }
                                        // The hash must match before any byte is written to disk.
                                        check(hash == song.digest)
                                        temp.writeBytes(data)
                                    }
                                check(temp.renameTo(output))
                            } finally {
                                temp.delete()
                            }
                        }
                    }
                }
                // Every completed action answers with the current offline list.
                val ids = JSArray()
                // Bundled ids come first, then each record whose file passes local.
                songs.keys.filter { local(context, it) != null }.forEach(ids::put)
                val tracks = JSArray()
                // Records whose files fail local are left out of the answer but not deleted.
                library(context).all.forEach { (saved, value) ->
                    if (local(context, saved) != null) {
                        ids.put(saved)
                        // Each record is returned with its id added as vid.
                        tracks.put(JSONObject(value.toString()).put("vid", saved))
                    }
                }
                call.resolve(JSObject().put("ids", ids).put("tracks", tracks))
            } catch (error: Exception) {
                // Every failure, including the network checks in transferClient, rejects with this
                // message and the exception.
                call.reject("Offline storage unavailable", error)
            } finally {
                if (id != null) active.remove(id)
            }
        }
    }
}
