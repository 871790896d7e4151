/* Stand-in for NewPipe's extraction failure (see NewPipe.kt). */
package org.schabi.newpipe.extractor.exceptions

open class ExtractionException(message: String) : Exception(message)
