/*
 * Stand-in for NewPipe's downloader types (see NewPipe.kt): the HTTP hook the app implements, the
 * request it is handed and the response it gives back.
 */
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response
}

class Request(
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?,
    private val httpMethod: String,
) {
    fun url() = url
    fun headers() = headers
    fun dataToSend() = dataToSend
    fun httpMethod() = httpMethod
}

class Response(
    val responseCode: Int,
    val responseMessage: String,
    val responseHeaders: Map<String, List<String>>,
    val responseBody: String,
    val latestUrl: String,
)
