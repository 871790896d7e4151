/*
 * Stand-in for NewPipe's stream types (see NewPipe.kt): a catalog item, its audio streams, and the
 * extractor that finds the streams of a watch URL's v id in the catalog.
 */
package org.schabi.newpipe.extractor.stream

import org.json.JSONObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.exceptions.ExtractionException

enum class DeliveryMethod { PROGRESSIVE_HTTP, DASH, HLS }

enum class AudioTrackType { ORIGINAL, DUBBED, DESCRIPTIVE }

class AudioStream(
    val isUrl: Boolean,
    val content: String,
    val deliveryMethod: DeliveryMethod,
    val audioTrackType: AudioTrackType?,
    val averageBitrate: Int,
)

class StreamInfoItem(
    val url: String,
    val name: String,
    val uploaderName: String,
    val duration: Long,
    val thumbnails: List<Image>,
) {
    companion object {
        internal fun from(track: JSONObject): StreamInfoItem {
            val images = track.optJSONArray("thumbnails")
            return StreamInfoItem(
                track.getString("url"), track.optString("name"), track.optString("uploader"),
                track.optLong("duration", -1),
                List(images?.length() ?: 0) { Image(images!!.getString(it)) },
            )
        }
    }
}

class StreamExtractor(private val url: String) {
    lateinit var audioStreams: List<AudioStream>
        private set

    fun fetchPage() {
        val id = videoId(url) ?: throw ExtractionException("No video id in $url")
        val track = NewPipe.catalog().firstOrNull { videoId(it.getString("url")) == id }
            ?: throw ExtractionException("Unknown id $id")
        val audio = track.optJSONArray("audio")
        audioStreams = List(audio?.length() ?: 0) { index ->
            val stream = audio!!.getJSONObject(index)
            AudioStream(
                stream.optBoolean("isUrl", true), stream.getString("url"),
                DeliveryMethod.valueOf(stream.optString("delivery", "PROGRESSIVE_HTTP")),
                stream.optString("track").takeIf { it.isNotEmpty() }?.let(AudioTrackType::valueOf),
                stream.optInt("bitrate", -1),
            )
        }
    }

    /**
     * Only a v= query parameter yields an id here; NewPipe's YouTube link handling also accepts
     * other forms such as youtu.be links, which this stub rejects by throwing.
     */
    private fun videoId(url: String) = Regex("[?&]v=([^&#]*)").find(url)?.groupValues?.get(1)
}
