/*
 * Gathers pending local transactions and runs two-way server sync for the point-of-sale database.
 * Unsynced rows come from ten DAO `selectUnsynced` queries and are flattened into one
 * `STAND_ALONETransaction` list, which two polling flows re-read on a fixed interval. Every sync
 * method reads `RepositoryHelper.switcher.mode` first and returns at once in `STAND_ALONE`. In
 * other modes, uploads run master data first and transactions after, and downloads pull master
 * deltas and then page through the remote history of four transaction types. Saved download counts
 * are reported to `SyncTracker`.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.STAND_ALONETransaction

/**
 * Uses `db` only to read unsynced rows; all network work goes through the shared
 * `RepositoryHelper` repositories.
 */
class SyncRepository(
    private val db: KeikoDatabase
) {
    // Flow that emits every 5 seconds
    fun getUnsyncedCountFlow(): Flow<Int> = kotlinx.coroutines.flow.flow {
        // The flow is cold, so this loop runs only while a collector is active and stops when that
        // collector is cancelled at `emit` or `delay`. Each tick rebuilds the full list just to
        // take its size: three pending sales and two purchases emit 5.
        while (true) {
            val count = getAllUnsyncedTransactions().size
            emit(count)
            // The wait starts after the queries finish, so each cycle takes five seconds plus the
            // query time.
            kotlinx.coroutines.delay(5000)
        }
    }

    // One-shot query for actual unsynced data
    suspend fun getAllUnsyncedTransactions(): List<STAND_ALONETransaction> {
        val list = mutableListOf<STAND_ALONETransaction>()
        // Each DAO gets the same mapping: the row id fills both id slots, and the label, "local"
        // and "Pending" are fixed. A null date becomes an empty string. The list is grouped by
        // type in this call order and is not sorted by date.
        list.addAll(db.jualDao().selectUnsynced().map { STAND_ALONETransaction(it.id, null, "local", "Penjualan", "", "Pending", 0, it.id, it.tanggal ?: "") })
        list.addAll(db.beliDao().selectUnsynced().map { STAND_ALONETransaction(it.id, null, "local", "Pembelian", "", "Pending", 0, it.id, it.tanggal ?: "") })
        list.addAll(db.returJualDao().selectUnsynced().map { STAND_ALONETransaction(it.id, null, "local", "Retur Jual", "", "Pending", 0, it.id, it.tanggal ?: "") })
        list.addAll(db.returBeliDao().selectUnsynced().map { STAND_ALONETransaction(it.id, null, "local", "Retur Beli", "", "Pending", 0, it.id, it.tanggal ?: "") })
        list.addAll(db.biayaOperasionalDao().selectUnsynced().map { STAND_ALONETransaction(it.id, null, "local", "Biaya Operasional", "", "Pending", 0, it.id, it.tanggal ?: "") })
        list.addAll(db.hutangDao().selectUnsynced().map { STAND_ALONETransaction(it.id, null, "local", "Pembayaran Hutang", "", "Pending", 0, it.id, it.tanggal ?: "") })
        list.addAll(db.piutangDao().selectUnsynced().map { STAND_ALONETransaction(it.id, null, "local", "Penerimaan Piutang", "", "Pending", 0, it.id, it.tanggal ?: "") })
        list.addAll(db.stockOpnameDao().selectUnsynced().map { STAND_ALONETransaction(it.id, null, "local", "Stock Opname", "", "Pending", 0, it.id, it.tanggal ?: "") })
        // The two PPOB tables store their date as `tgl_trx` and `tgl_bayar` instead of `tanggal`.
        list.addAll(db.mopulPrepaidDao().selectUnsynced().map { STAND_ALONETransaction(it.id, null, "local", "PPOB Prabayar", "", "Pending", 0, it.id, it.tgl_trx ?: "") })
        list.addAll(db.mopulPostpaidDao().selectUnsynced().map { STAND_ALONETransaction(it.id, null, "local", "PPOB Pascabayar", "", "Pending", 0, it.id, it.tgl_bayar ?: "") })
        return list
    }

    // Flow that emits every 5 seconds for actual unsynced data details
    fun getAllUnsyncedTransactionsFlow(): Flow<List<STAND_ALONETransaction>> = kotlinx.coroutines.flow.flow {
        while (true) {
            // A new list is emitted on every tick even when nothing changed, so collectors receive
            // repeated equal lists.
            emit(getAllUnsyncedTransactions())
            kotlinx.coroutines.delay(5000)
        }
    }

    suspend fun syncAll() {
        // The called methods check the mode again themselves, so they stay inert in standalone
        // mode even when called directly.
        val currentMode = RepositoryHelper.switcher.mode
        if (currentMode == OperationMode.STAND_ALONE) {
            return // Do nothing in standalone mode
        }
        // Nothing here catches exceptions. If any upload throws, the download step is skipped and
        // the exception reaches the caller.
        uploadAllUnsynced()
        downloadAllDeltas()
    }
    
    suspend fun uploadAllUnsynced() {
        val currentMode = RepositoryHelper.switcher.mode
        if (currentMode == OperationMode.STAND_ALONE) {
            return // Do nothing in standalone mode
        }
        // 1. Upload Master Data
        RepositoryHelper.barangRepository.uploadUnsynced()
        // These calls run one after another. An exception in any of them stops the rest, including
        // every transaction upload below.
        RepositoryHelper.customerRepository.uploadUnsynced()
        RepositoryHelper.supplierRepository.uploadUnsynced()
        RepositoryHelper.userRepository.uploadUnsynced()
        RepositoryHelper.EDCRepository.uploadUnsynced()
        RepositoryHelper.lokasiRepository.uploadUnsynced()

        RepositoryHelper.biayaRepository.uploadUnsynced()
        RepositoryHelper.jenisRepository.uploadUnsynced()
        RepositoryHelper.hakAksesRepository.uploadUnsynced()
        RepositoryHelper.perusahaanRepository.uploadUnsynced()
        RepositoryHelper.boundedDeviceRepository.uploadUnsynced()
        
        // 2. Upload Transactions
        RepositoryHelper.jualRepository.uploadUnsynced()
        RepositoryHelper.beliRepository.uploadUnsynced()
        RepositoryHelper.returJualRepository.uploadUnsynced()
        RepositoryHelper.returBeliRepository.uploadUnsynced()
        
        RepositoryHelper.biayaOperasionalRepository.uploadUnsynced()
        RepositoryHelper.hutangRepository.uploadUnsynced()
        RepositoryHelper.piutangRepository.uploadUnsynced()
        RepositoryHelper.stockOpnameRepository.uploadUnsynced()
        RepositoryHelper.mopulPrepaidRepository.uploadUnsynced()
        RepositoryHelper.mopulPostpaidRepository.uploadUnsynced()
    }

    suspend fun forceDownloadAllMasterData() {
        val currentMode = RepositoryHelper.switcher.mode
        if (currentMode == OperationMode.STAND_ALONE) {
            return // Do nothing in standalone mode
        }
        // Uses the repositories exposed on the switcher, whereas the other methods mostly use
        // `RepositoryHelper`'s own properties. `stockRepository` appears here and in the delta
        // download but has no upload step.
        val switcher = RepositoryHelper.switcher
        switcher.userRepository.forceDownloadAll()
        switcher.barangRepository.forceDownloadAll()
        switcher.stockRepository.forceDownloadAll()
        switcher.customerRepository.forceDownloadAll()
        switcher.supplierRepository.forceDownloadAll()
        switcher.biayaRepository.forceDownloadAll()
        switcher.jenisRepository.forceDownloadAll()
        switcher.lokasiRepository.forceDownloadAll()
        switcher.EDCRepository.forceDownloadAll()
        switcher.hakAksesRepository.forceDownloadAll()
        switcher.perusahaanRepository.forceDownloadAll()
        switcher.boundedDeviceRepository.forceDownloadAll()
        // Unlike the lines above, users-master gets a delta download rather than a full forced
        // download.
        switcher.usersMasterRepository.downloadDelta()
    }

    suspend fun downloadAllDeltas() {
        val currentMode = RepositoryHelper.switcher.mode
        if (currentMode == OperationMode.STAND_ALONE) {
            return // Do nothing in standalone mode
        }
        // 1. Download Master Data
        RepositoryHelper.barangRepository.downloadDelta()
        RepositoryHelper.stockRepository.downloadDelta()
        RepositoryHelper.customerRepository.downloadDelta()
        RepositoryHelper.supplierRepository.downloadDelta()
        RepositoryHelper.biayaRepository.downloadDelta()
        RepositoryHelper.jenisRepository.downloadDelta()
        RepositoryHelper.lokasiRepository.downloadDelta()
        RepositoryHelper.EDCRepository.downloadDelta()
        RepositoryHelper.userRepository.downloadDelta()
        RepositoryHelper.usersMasterRepository.downloadDelta()
        RepositoryHelper.hakAksesRepository.downloadDelta()
        RepositoryHelper.boundedDeviceRepository.downloadDelta()
        // `perusahaanRepository` is reached through the switcher here, while the other delta calls
        // use `RepositoryHelper` directly.
        RepositoryHelper.switcher.perusahaanRepository.downloadDelta()
        
        // 2. Download ALL Transactions, page by page
        try {
            val repo = RepositoryHelper.jualRepository
            var page = 1
            var fetchedResult = 0
            val size = 200
            while (true) {
                val res = try { repo.getRecentSales(page, size, "", null, null) } catch (ex: Exception) { null }
                if (res == null || res.items.isNullOrEmpty()) break
                // Each header costs one extra `getJualDetails` call, so up to 200 detail requests
                // per page. An exception thrown there is caught only by the outer `try`, which
                // abandons the remaining Jual pages.
                val list = res.items.map { header ->
                    val details = repo.getJualDetails(header.noTrx)
                    snr.keikopos.models.JualTransactionDto(header, details)
                }
                if (list.isNotEmpty()) {
                    try {
                        // If a batch fails to save, the failure is logged and the loop moves on to
                        // the next page. `fetchedResult` counts only the rows of batches that were
                        // saved.
                        repo.saveTransactionBatch(list)
                        fetchedResult += list.size
                    } catch (ex: Exception) {
                        println("[SyncRepository] Failed saving Jual batch: ${ex.message}")
                    }
                }
                if (page < res.totalPages) page++ else break
            }
            // `SyncTracker` is told about Jual only when at least one batch was saved.
            if (fetchedResult > 0) {
                SyncTracker.addRetrieved("Jual", fetchedResult)
            }
        } catch (e: Exception) {
            println("[SyncRepository] Jual download failed: ${e.message}")
        }

        // Runs even if the Jual block failed, because each transaction type has its own outer
        // `try`. Paging, stop rules and counting match the Jual block.
        try {
            val repo = RepositoryHelper.beliRepository
            var page = 1
            var fetchedResult = 0
            val size = 200
            while (true) {
                // Purchase history takes the same argument order as sales: page, size, search
                // text, then two nulls.
                val res = try { repo.getRecentPurchases(page, size, "", null, null) } catch (ex: Exception) { null }
                if (res == null || res.items.isNullOrEmpty()) break
                val list = res.items.map { header ->
                    val details = repo.getBeliDetails(header.noTrx)
                    snr.keikopos.models.BeliTransactionDto(header, details)
                }
                if (list.isNotEmpty()) {
                    try {
                        repo.saveTransactionBatch(list)
                        fetchedResult += list.size
                    } catch (ex: Exception) {
                        println("[SyncRepository] Failed saving Beli batch: ${ex.message}")
                    }
                }
                if (page < res.totalPages) page++ else break
            }
            if (fetchedResult > 0) {
                // Reported under the label "Beli", which is separate from the Jual count.
                SyncTracker.addRetrieved("Beli", fetchedResult)
            }
        } catch (e: Exception) {
            println("[SyncRepository] Beli download failed: ${e.message}")
        }

        try {
            val repo = RepositoryHelper.returJualRepository
            var page = 1
            var fetchedResult = 0
            val size = 200
            while (true) {
                // Argument order differs from the sales and purchase calls: the search text comes
                // first, then page and size.
                val res = try { repo.getPagedHistory("", page, size, null, null) } catch (ex: Exception) { null }
                if (res == null || res.items.isNullOrEmpty()) break
                val list = res.items.map { header ->
                    val details = repo.getDetails(header.noTrx) ?: emptyList()
                    snr.keikopos.models.ReturJualTransactionDto(header, details)
                }
                if (list.isNotEmpty()) {
                    try {
                        repo.saveTransactionBatch(list)
                        fetchedResult += list.size
                    } catch (ex: Exception) {
                        println("[SyncRepository] Failed saving ReturJual batch: ${ex.message}")
                    }
                }
                if (page < res.totalPages) page++ else break
            }
            if (fetchedResult > 0) {
                // Reported only when saved rows exist for sales returns.
                SyncTracker.addRetrieved("ReturJual", fetchedResult)
            }
        } catch (e: Exception) {
            println("[SyncRepository] ReturJual download failed: ${e.message}")
        }

        try {
            val repo = RepositoryHelper.returBeliRepository
            var page = 1
            var fetchedResult = 0
            val size = 200
            while (true) {
                // Same paging rules as above; a failed fetch quietly ends purchase-return
                // downloading.
                val res = try { repo.getPagedHistory("", page, size, null, null) } catch (ex: Exception) { null }
                if (res == null || res.items.isNullOrEmpty()) break
                val list = res.items.map { header ->
                    val details = repo.getDetails(header.noTrx) ?: emptyList()
                    snr.keikopos.models.ReturBeliTransactionDto(header, details)
                }
                if (list.isNotEmpty()) {
                    try {
                        repo.saveTransactionBatch(list)
                        fetchedResult += list.size
                    } catch (ex: Exception) {
                        println("[SyncRepository] Failed saving ReturBeli batch: ${ex.message}")
                    }
                }
                if (page < res.totalPages) page++ else break
            }
            if (fetchedResult > 0) {
                // Last tracker update of the sync. An exception in this block is only printed, so
                // `downloadAllDeltas` returns normally.
                SyncTracker.addRetrieved("ReturBeli", fetchedResult)
            }
        } catch (e: Exception) {
            println("[SyncRepository] ReturBeli download failed: ${e.message}")
        }
    }
}
