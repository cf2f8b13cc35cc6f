/*
 * Creates one SyncedRepository per master-data table once, at construction, all sharing the given
 * local and server databases. mode is a plain mutable field that can be switched afterwards; none
 * of these repositories reads it.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase

/** Holds the operation mode and the master-data repositories. */
class RepositorySwitcher(private val local: KeikoDatabase, private val server: KeikoDatabase, var mode: OperationMode) {
    private fun repository(table: String) = SyncedRepository(local, server, table)

    /**
     * Each string is the table name used verbatim in that repository's SQL.
     */
    val barangRepository = repository("barang")
    val stockRepository = repository("stock")
    val customerRepository = repository("customer")
    val supplierRepository = repository("supplier")
    val biayaRepository = repository("biaya")
    val jenisRepository = repository("jenis")
    val lokasiRepository = repository("lokasi")
    val EDCRepository = repository("edc")
    val userRepository = repository("users")
    val usersMasterRepository = repository("users_master")
    val hakAksesRepository = repository("hak_akses")
    val perusahaanRepository = repository("perusahaan")
    val boundedDeviceRepository = repository("bounded_device")
}
