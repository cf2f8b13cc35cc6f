package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase

/** Moves the rows of one table between the local database and the server. */
open class SyncedRepository(protected val local: KeikoDatabase, protected val server: KeikoDatabase, protected val table: String) {
    /** Sends each pending local row, stamped with the upload time on the server, then marks it synced. */
    fun uploadUnsynced() {
        for (row in local.query("SELECT * FROM $table WHERE synced = 0")) {
            server.upsert(table, row + mapOf("synced" to 1, "updated_at" to System.currentTimeMillis()))
            uploadDetails(row)
            local.execute("UPDATE $table SET synced = 1 WHERE id = ?", row["id"])
        }
    }

    protected open fun uploadDetails(row: Map<String, Any?>) {}

    /** Fetches the server rows changed after the newest local one. */
    fun downloadDelta() {
        val watermark = local.query("SELECT MAX(updated_at) AS watermark FROM $table")[0]["watermark"]
        save(
            if (watermark == null) server.query("SELECT * FROM $table")
            else server.query("SELECT * FROM $table WHERE updated_at > ?", watermark)
        )
    }

    fun forceDownloadAll() = save(server.query("SELECT * FROM $table"))

    private fun save(rows: List<Map<String, Any?>>) = local.transaction {
        rows.forEach { local.upsert(table, it + ("synced" to 1)) }
    }
}
