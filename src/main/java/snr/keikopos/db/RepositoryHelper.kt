/*
 * Process-wide holder of the repositories: init must run before any property is read, since an
 * unset lateinit field throws, and each later init replaces every repository with ones bound to
 * the new databases. The mode goes only into the switcher; the transaction repositories built here
 * take none.
 */
package snr.keikopos.db

import snr.keikopos.shared.repository.BeliRepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SyncedRepository
import snr.keikopos.shared.repository.TransactionRepository

/** The app's repositories; [init] joins them to the local database and the server. */
object RepositoryHelper {
    /**
     * switcher.mode can be changed after init without rebuilding anything.
     */
    lateinit var switcher: RepositorySwitcher
    lateinit var jualRepository: JualRepository
    lateinit var beliRepository: BeliRepository
    lateinit var returJualRepository: TransactionRepository
    lateinit var returBeliRepository: TransactionRepository
    lateinit var biayaOperasionalRepository: SyncedRepository
    lateinit var hutangRepository: SyncedRepository
    lateinit var piutangRepository: SyncedRepository
    lateinit var stockOpnameRepository: SyncedRepository
    lateinit var mopulPrepaidRepository: SyncedRepository
    lateinit var mopulPostpaidRepository: SyncedRepository

    /**
     * These are getters rather than stored copies, so they always read from the switcher made by
     * the latest init.
     */
    val barangRepository get() = switcher.barangRepository
    val stockRepository get() = switcher.stockRepository
    val customerRepository get() = switcher.customerRepository
    val supplierRepository get() = switcher.supplierRepository
    val biayaRepository get() = switcher.biayaRepository
    val jenisRepository get() = switcher.jenisRepository
    val lokasiRepository get() = switcher.lokasiRepository
    val EDCRepository get() = switcher.EDCRepository
    val userRepository get() = switcher.userRepository
    val usersMasterRepository get() = switcher.usersMasterRepository
    val hakAksesRepository get() = switcher.hakAksesRepository
    val perusahaanRepository get() = switcher.perusahaanRepository
    val boundedDeviceRepository get() = switcher.boundedDeviceRepository

    fun init(db: KeikoDatabase, server: KeikoDatabase, mode: OperationMode) {
        switcher = RepositorySwitcher(db, server, mode)
        // jual and beli get subclasses with paged-history reads; both retur tables use
        // TransactionRepository, so their _detail lines go up with each header; the six tables
        // below are synced row by row with no detail lines.
        jualRepository = JualRepository(db, server)
        beliRepository = BeliRepository(db, server)
        returJualRepository = TransactionRepository(db, server, "retur_jual")
        returBeliRepository = TransactionRepository(db, server, "retur_beli")
        biayaOperasionalRepository = SyncedRepository(db, server, "biaya_operasional")
        hutangRepository = SyncedRepository(db, server, "hutang")
        piutangRepository = SyncedRepository(db, server, "piutang")
        stockOpnameRepository = SyncedRepository(db, server, "stock_opname")
        mopulPrepaidRepository = SyncedRepository(db, server, "mopul_prepaid")
        mopulPostpaidRepository = SyncedRepository(db, server, "mopul_postpaid")
    }
}
