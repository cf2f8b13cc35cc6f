/*
 * Adds detail lines and server-side history reads to the row sync. When the base upload sends a
 * header, uploadDetails copies each local line with the same no_trx to the server; history and
 * detail reads query the server, while saveTransactionBatch writes fetched headers and lines
 * locally in one transaction. JualRepository and BeliRepository only rename these calls.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.PagedResult
import snr.keikopos.models.TransactionDto
import snr.keikopos.models.TransactionHeader

/** A transaction table whose rows carry detail lines in the table named with a _detail suffix. */
open class TransactionRepository(local: KeikoDatabase, server: KeikoDatabase, table: String) :
    SyncedRepository(local, server, table) {
    private val detailTable = "${table}_detail"

    /**
     * Lines go up as stored, with no synced or updated_at stamp, and nothing is marked locally; a
     * header with no lines sends nothing.
     */
    override fun uploadDetails(row: Map<String, Any?>) =
        local.query("SELECT * FROM $detailTable WHERE no_trx = ?", row["no_trx"]).forEach { server.upsert(detailTable, it) }

    /** Server headers whose no_trx contains [search], dated within the given bounds, newest first. */
    fun getPagedHistory(search: String, page: Int, size: Int, startDate: String?, endDate: String?): PagedResult<TransactionHeader> {
        // Bind order follows the clauses below: the pattern first, then each date only if given; %
        // and _ inside search act as wildcards.
        val args = listOfNotNull("%$search%", startDate, endDate).toTypedArray()
        val where = "FROM $table WHERE no_trx LIKE ?" +
            (if (startDate != null) " AND tanggal >= ?" else "") + (if (endDate != null) " AND tanggal <= ?" else "")
        val count = (server.query("SELECT COUNT(*) AS total $where", *args)[0]["total"] as Number).toInt()
        val items = server.query("SELECT * $where ORDER BY tanggal DESC, id DESC LIMIT ? OFFSET ?", *args, size, (page - 1) * size)
        // page is 1-based and size must be above zero: 41 rows at size 20 give (41 + 19) / 20 = 3
        // pages, and page 3 reads from OFFSET 40.
        return PagedResult(items.map(::TransactionHeader), (count + size - 1) / size)
    }

    fun getDetails(noTrx: String): List<Map<String, Any?>> = server.query("SELECT * FROM $detailTable WHERE no_trx = ?", noTrx)

    /** Stores the headers, as synced, and their lines in one local transaction. */
    fun saveTransactionBatch(list: List<TransactionDto>) = local.transaction {
        for (dto in list) {
            // Headers are stored as synced so uploadUnsynced won't send them back.
            local.upsert(table, dto.header + ("synced" to 1))
            dto.details.forEach { local.upsert(detailTable, it) }
        }
    }
}

class JualRepository(local: KeikoDatabase, server: KeikoDatabase) : TransactionRepository(local, server, "jual") {
    fun getRecentSales(page: Int, size: Int, search: String, startDate: String?, endDate: String?) =
        getPagedHistory(search, page, size, startDate, endDate)

    fun getJualDetails(noTrx: String) = getDetails(noTrx)
}

class BeliRepository(local: KeikoDatabase, server: KeikoDatabase) : TransactionRepository(local, server, "beli") {
    fun getRecentPurchases(page: Int, size: Int, search: String, startDate: String?, endDate: String?) =
        getPagedHistory(search, page, size, startDate, endDate)

    fun getBeliDetails(noTrx: String) = getDetails(noTrx)
}
