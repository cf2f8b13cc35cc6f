package snr.keikopos.models

/** A transaction shown in the pending list. */
data class STAND_ALONETransaction(
    val id: Long,
    val serverId: Long?,
    val source: String,
    val type: String,
    val description: String,
    val status: String,
    val total: Int,
    val localId: Long,
    val tanggal: String
)
