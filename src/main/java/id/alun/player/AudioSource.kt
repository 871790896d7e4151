/*
 * Turns a video id into a direct audio stream URL and runs song searches, using the NewPipe
 * extractor with this object as its HTTP downloader. Every request the extractor makes goes
 * through execute, which sends it on one OkHttp client with an 18-second call timeout. warm,
 * invalidate and resolve hand the id to the StreamLookup for a quality name, which by default is
 * whatever network() returns.
 */
package id.alun.player

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfoItem

object AudioSource : Downloader() {
    private val http = OkHttpClient.Builder().callTimeout(18, TimeUnit.SECONDS).build()
    /**
     * There is one StreamLookup per quality name, and each lambda fixes its quality, so a lookup
     * only passes the id to extract.
     */
    private val lookups = listOf("best", "medium", "low").associateWith { quality ->
        StreamLookup(fetch = { extract(it, quality) })
    }
    private val valid = Regex("[a-zA-Z0-9_-]{11}")
    var network: () -> String = { "best" }

    /**
     * Runs on first access of the object, so the downloader is registered before recordings or
     * extract makes its first request.
     */
    init { NewPipe.init(this) }

    @Throws(IOException::class)
    override fun execute(request: Request): Response {
        val builder = okhttp3.Request.Builder().url(request.url()).apply {
            // Every value of a multi-valued header is added as its own header line.
            request.headers().forEach { header -> header.value.forEach { addHeader(header.key, it) } }
        }
        val body = request.dataToSend()?.toRequestBody()
        builder.method(request.httpMethod(), body)
        // use closes the OkHttp response after the whole body has been read into a string; a
        // missing body becomes an empty string.
        return http.newCall(builder.build()).execute().use {
            Response(it.code, it.message, it.headers.toMultimap(), it.body?.string().orEmpty(), it.request.url.toString())
        }
    }

    /**
     * Any unknown quality name falls back to the "best" lookup.
     */
    private fun lookup(quality: String) = lookups[quality] ?: lookups.getValue("best")
    fun warm(id: String) { if (valid.matches(id)) lookup(network()).warm(id) }
    fun invalidate(id: String, quality: String = network()) = lookup(quality).invalidate(id)
    fun resolve(id: String, quality: String = network()) = lookup(quality).resolve(id)

    @Throws(IOException::class, ExtractionException::class)
    fun recordings(query: String): List<StreamInfoItem> {
        val page = ServiceList.YouTube.getSearchExtractor(query, listOf("music_songs"), "")
        page.fetchPage()
        // Only stream items between 45 and 900 seconds long, inclusive, are kept, and then at most
        // the first 15 of them.
        return page.initialPage.items.filterIsInstance<StreamInfoItem>()
            .filter { it.duration in 45..900 }.take(15)
    }

    private fun extract(id: String, quality: String): String {
        // An id that fails the 11-character pattern throws IllegalArgumentException before any
        // network request; warm instead skips such ids without a call.
        require(valid.matches(id))
        val extractor = ServiceList.YouTube.getStreamExtractor("https://www.youtube.com/watch?v=$id")
        extractor.fetchPage()
        // Prefer the original audio track, then the bitrate that fits the requested quality.
        return extractor.audioStreams
            .filter { it.isUrl && it.content.startsWith("https://") && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
            .maxWithOrNull(compareBy<AudioStream>({ it.audioTrackType == AudioTrackType.ORIGINAL }, {
                // Only https progressive streams are compared, and an original track beats any
                // other track whatever its bitrate. With "low", 64 beats 128, and a bitrate of 0
                // or less ranks last. With "medium", 160 (score -32) beats 64 (score -64). Any
                // other quality takes the highest bitrate. If no stream is left, IOException is
                // thrown.
                when (quality) {
                    "low" -> if (it.averageBitrate > 0) -it.averageBitrate else Int.MIN_VALUE
                    "medium" -> -abs(it.averageBitrate - 128)
                    else -> it.averageBitrate
                }
            }))?.content ?: throw IOException("Audio unavailable")
    }
}
