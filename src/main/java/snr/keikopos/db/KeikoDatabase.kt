/*
 * Runs parameterised SQL over one JDBC connection per instance, opened on first use, when each
 * nonblank ';'-separated statement of schema.sql is executed on it. query reads every result row
 * into a map keyed by column label, upsert builds an insert-or-update keyed on id from such a map,
 * and transaction wraps calls in one commit or rollback.
 */
package snr.keikopos.db

import java.sql.Connection
import java.sql.DriverManager

/** A JDBC database holding the schema in schema.sql: the local SQLite file, or the shared server. */
class KeikoDatabase(private val url: String) {
    private val connection: Connection by lazy {
        DriverManager.getConnection(url).also { conn ->
            conn.createStatement().use { st ->
                javaClass.getResource("/schema.sql")!!.readText().split(";").filter { it.isNotBlank() }.forEach { st.execute(it) }
            }
        }
    }

    fun query(sql: String, vararg args: Any?): List<Map<String, Any?>> = prepare(sql, args).use { st ->
        val rs = st.executeQuery()
        val columns = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
        // Rows are read eagerly, before use closes the statement, so the list outlives it; no rows
        // give an empty list.
        generateSequence { if (rs.next()) columns.associateWith { rs.getObject(it) } else null }.toList()
    }

    fun execute(sql: String, vararg args: Any?): Int = prepare(sql, args).use { it.executeUpdate() }

    fun upsert(table: String, row: Map<String, Any?>) {
        val columns = row.keys
        // Only values are bound; table and column names go into the SQL text. A map of id and name
        // yields INSERT INTO t (id, name) VALUES (?, ?) ON CONFLICT (id) DO UPDATE SET id =
        // excluded.id, name = excluded.name.
        execute(
            "INSERT INTO $table (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }}) " +
                "ON CONFLICT (id) DO UPDATE SET ${columns.joinToString { "$it = excluded.$it" }}",
            *row.values.toTypedArray()
        )
    }

    fun <T> transaction(block: () -> T): T {
        connection.autoCommit = false
        try {
            // Commits only if block returns; an Exception rolls back and is rethrown, and
            // autocommit is switched back on in either case.
            return block().also { connection.commit() }
        } catch (e: Exception) {
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    private fun prepare(sql: String, args: Array<out Any?>) =
        connection.prepareStatement(sql).apply { args.forEachIndexed { i, arg -> setObject(i + 1, arg) } }

    fun jualDao() = TableDao(this, "jual")
    fun beliDao() = TableDao(this, "beli")
    fun returJualDao() = TableDao(this, "retur_jual")
    fun returBeliDao() = TableDao(this, "retur_beli")
    fun biayaOperasionalDao() = TableDao(this, "biaya_operasional")
    fun hutangDao() = TableDao(this, "hutang")
    fun piutangDao() = TableDao(this, "piutang")
    fun stockOpnameDao() = TableDao(this, "stock_opname")
    fun mopulPrepaidDao() = TableDao(this, "mopul_prepaid")
    fun mopulPostpaidDao() = TableDao(this, "mopul_postpaid")
}
