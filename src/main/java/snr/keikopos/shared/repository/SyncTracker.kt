package snr.keikopos.shared.repository

import java.util.concurrent.ConcurrentHashMap

/** Counts the rows downloaded so far, per transaction type. */
object SyncTracker {
    val retrieved = ConcurrentHashMap<String, Int>()

    fun addRetrieved(type: String, count: Int) {
        retrieved.merge(type, count, Int::plus)
    }
}
