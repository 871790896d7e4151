/*
 * Memoizes fetch results per id for five minutes in an access-ordered map of at most twelve
 * entries. Each entry wraps a FutureTask, so concurrent resolve calls share one fetch. warm runs
 * resolve on a single background worker.
 */
package id.alun.player

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Caches the value fetched for each id for five minutes, warming at most one lookup in the background. */
internal class StreamLookup(
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val fetch: (String) -> String,
) {
    private class Entry(val task: FutureTask<String>, val created: Long)

    // The final true makes iteration least-recently-accessed first, so keys.first() in lookup is
    // the entry evicted.
    private val entries = LinkedHashMap<String, Entry>(16, .75f, true)
    // One thread and a one-slot queue with DiscardOldestPolicy: while one warm runs, a newer warm
    // replaces any still-queued one.
    private val worker = ThreadPoolExecutor(
        0, 1, 15L, TimeUnit.SECONDS, ArrayBlockingQueue(1), ThreadPoolExecutor.DiscardOldestPolicy(),
    )

    @Synchronized
    fun invalidate(id: String) {
        entries.remove(id)
    }

    @Synchronized
    private fun lookup(id: String): Entry {
        val time = now()
        entries[id]?.takeIf { time - it.created < 5 * 60_000 }?.let { return it }
        if (entries.size >= 12) entries.remove(entries.keys.first())
        return Entry(FutureTask { fetch(id) }, time).also { entries[id] = it }
    }

    fun warm(id: String) {
        if (lookup(id).task.isDone) return
        worker.execute { runCatching { resolve(id) } }
    }

    fun resolve(id: String): String {
        val entry = lookup(id)
        // FutureTask.run executes the fetch only once; later callers return at once and get blocks
        // until that fetch finishes.
        entry.task.run()
        return try {
            entry.task.get()
        } catch (e: ExecutionException) {
            // The identity check spares an entry created meanwhile; dropping the failed one lets
            // the next call fetch again.
            synchronized(this) { if (entries[id] == entry) entries.remove(id) }
            throw e.cause ?: e
        }
    }
}
