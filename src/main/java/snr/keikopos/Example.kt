/*
 * Runs one sync from the command line: opens the local SQLite file, joins the repositories to it
 * and the server in the named mode, then prints the pending list before and after syncAll, and the
 * per-type download counts.
 */
package snr.keikopos

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.SyncRepository
import snr.keikopos.shared.repository.SyncTracker

/** Arguments: local SQLite file, server JDBC URL, mode (ONLINE or STAND_ALONE). */
fun main(args: Array<String>) = runBlocking {
    val db = KeikoDatabase("jdbc:sqlite:${args[0]}")
    RepositoryHelper.init(db, KeikoDatabase(args[1]), OperationMode.valueOf(args[2]))
    val sync = SyncRepository(db)
    println("Pending: ${sync.getAllUnsyncedTransactions()}")
    sync.syncAll()
    println("Pending after sync: ${sync.getAllUnsyncedTransactions()}")
    println("Retrieved: ${SyncTracker.retrieved}")
}
