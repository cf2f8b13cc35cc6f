package snr.keikopos.db

/** A local transaction row; only the date column its table has is set. */
class TransactionEntity(val id: Long, val tanggal: String?, val tgl_trx: String?, val tgl_bayar: String?)

class TableDao(private val db: KeikoDatabase, private val table: String) {
    fun selectUnsynced(): List<TransactionEntity> = db.query("SELECT * FROM $table WHERE synced = 0").map {
        TransactionEntity((it["id"] as Number).toLong(), it["tanggal"] as String?, it["tgl_trx"] as String?, it["tgl_bayar"] as String?)
    }
}
