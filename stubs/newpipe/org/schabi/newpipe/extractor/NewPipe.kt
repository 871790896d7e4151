/*
 * Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), which no registry here
 * serves, reading a catalog server instead of the video site. Only the members AudioSource calls.
 *
 * The catalog server's address is the setting `alun.catalog` (a Java system property, default
 * http://localhost:8090/catalog). Every fetch goes through the Downloader given to NewPipe.init.
 * The server answers GET with JSON of its own plain format:
 *   {"tracks": [{"url": "https://www.youtube.com/watch?v=ID", "name": "…", "uploader": "…",
 *     "duration": 215, "thumbnails": ["https://…"],
 *     "audio": [{"url": "https://…", "delivery": "PROGRESSIVE_HTTP", "track": "ORIGINAL",
 *       "bitrate": 128, "isUrl": true}]}]}
 * delivery, track, bitrate and isUrl may be left out (PROGRESSIVE_HTTP, none, -1, true).
 * A search keeps the tracks whose name or uploader holds the query (case ignored); a stream finds
 * the track whose url has the watch URL's v id. A failed fetch or an unknown id throws.
 */
package org.schabi.newpipe.extractor

import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.search.SearchExtractor
import org.schabi.newpipe.extractor.stream.StreamExtractor

object NewPipe {
    lateinit var downloader: Downloader
        private set

    fun init(downloader: Downloader) { this.downloader = downloader }

    /** Fetches the whole catalog through the registered downloader; any non-2xx answer throws. */
    internal fun catalog(): List<JSONObject> {
        val url = System.getProperty("alun.catalog", "http://localhost:8090/catalog")
        val response = downloader.execute(Request(url, emptyMap(), null, "GET"))
        if (response.responseCode !in 200..299) throw ExtractionException("Catalog answered ${response.responseCode}")
        val tracks = JSONObject(response.responseBody).getJSONArray("tracks")
        return List(tracks.length()) { tracks.getJSONObject(it) }
    }
}

class Image(val url: String)

class StreamingService {
    fun getSearchExtractor(query: String, contentFilter: List<String>, sortFilter: String) = SearchExtractor(query)
    fun getStreamExtractor(url: String) = StreamExtractor(url)
}

object ServiceList {
    val YouTube = StreamingService()
}
