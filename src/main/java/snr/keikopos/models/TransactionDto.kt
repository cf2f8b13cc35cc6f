package snr.keikopos.models

/** A header row of a transaction table, read as column to value. */
class TransactionHeader(row: Map<String, Any?>) : Map<String, Any?> by row {
    val noTrx = row["no_trx"] as String
}

data class PagedResult<T>(val items: List<T>, val totalPages: Int)

/** A transaction header with its detail lines. */
data class TransactionDto(val header: TransactionHeader, val details: List<Map<String, Any?>>)

typealias JualTransactionDto = TransactionDto
typealias BeliTransactionDto = TransactionDto
typealias ReturJualTransactionDto = TransactionDto
typealias ReturBeliTransactionDto = TransactionDto
