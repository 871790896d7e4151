/*
 * Stand-in for NewPipe's search extractor (see NewPipe.kt): fetchPage reads the catalog and keeps
 * the tracks whose name or uploader holds the query.
 */
package org.schabi.newpipe.extractor.search

import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.stream.StreamInfoItem

class SearchExtractor(private val query: String) {
    class InfoItemsPage(val items: List<StreamInfoItem>)

    lateinit var initialPage: InfoItemsPage
        private set

    fun fetchPage() {
        val items = NewPipe.catalog().map(StreamInfoItem::from)
            .filter { it.name.contains(query, true) || it.uploaderName.contains(query, true) }
        initialPage = InfoItemsPage(items)
    }
}
