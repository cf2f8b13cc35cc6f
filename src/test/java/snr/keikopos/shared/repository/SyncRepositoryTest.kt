/*
 * Checks SyncRepository against two SQLite files in a fresh temporary directory per test, one
 * playing the local database and one the server. setUp rewires RepositoryHelper to them in ONLINE
 * mode and clears SyncTracker, since both are process-wide objects whose state would otherwise
 * carry over between tests. Tests seed rows with raw SQL and read results back through ids or the
 * pending list.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import java.nio.file.Path

class SyncRepositoryTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var local: KeikoDatabase
    private lateinit var server: KeikoDatabase
    private lateinit var sync: SyncRepository

    @BeforeEach
    fun setUp() {
        local = KeikoDatabase("jdbc:sqlite:$dir/local.db")
        server = KeikoDatabase("jdbc:sqlite:$dir/server.db")
        RepositoryHelper.init(local, server, OperationMode.ONLINE)
        sync = SyncRepository(local)
        SyncTracker.retrieved.clear()
    }

    /**
     * Ids in ascending order of rows matching a raw SQL condition; the default condition matches
     * every row.
     */
    private fun ids(db: KeikoDatabase, table: String, where: String = "1 = 1") =
        db.query("SELECT id FROM $table WHERE $where ORDER BY id").map { (it["id"] as Number).toLong() }

    @Test
    fun `lists unsynced rows with their labels and dates`() = runTest {
        // Row 2 carries 1 where row 1 carries 0 and is left out of the expected list, which runs
        // jual, hutang, prepaid, postpaid in that order; the hutang row has no date, so its entry
        // ends in a space.
        local.execute("INSERT INTO jual VALUES (1, 'J1', '2026-01-01', 0, NULL), (2, 'J2', '2026-01-02', 1, NULL)")
        local.execute("INSERT INTO hutang VALUES (3, 'H3', NULL, 0, NULL)")
        local.execute("INSERT INTO mopul_prepaid VALUES (4, '2026-02-01', 0, NULL)")
        local.execute("INSERT INTO mopul_postpaid VALUES (5, '2026-03-01', 0, NULL)")
        assertEquals(
            listOf("Penjualan 1 2026-01-01", "Pembayaran Hutang 3 ", "PPOB Prabayar 4 2026-02-01", "PPOB Pascabayar 5 2026-03-01"),
            sync.getAllUnsyncedTransactions().map { "${it.type} ${it.id} ${it.tanggal}" }
        )
    }

    @Test
    fun `flows emit the unsynced count and list`() = runTest {
        local.execute("INSERT INTO beli VALUES (1, 'B1', '2026-01-01', 0, NULL)")
        // first() takes only the first value each flow emits.
        assertEquals(1, sync.getUnsyncedCountFlow().first())
        assertEquals(sync.getAllUnsyncedTransactions(), sync.getAllUnsyncedTransactionsFlow().first())
    }

    @Test
    fun `syncAll uploads then downloads`() = runTest {
        // customer exists only locally and unsynced, supplier only on the server, so one syncAll
        // must move rows both ways.
        local.execute("INSERT INTO customer VALUES (1, 'Ani', 0, NULL)")
        server.execute("INSERT INTO supplier VALUES (2, 'Toko', 1, 100)")
        sync.syncAll()
        assertEquals(listOf(1L), ids(server, "customer"))
        assertEquals(listOf(2L), ids(local, "supplier"))
    }

    @Test
    fun `uploadAllUnsynced sends master rows and sales with their lines`() = runTest {
        local.execute("INSERT INTO barang VALUES (1, 'Gula', 0, 5)")
        local.execute("INSERT INTO jual VALUES (1, 'J1', '2026-01-01', 0, 5)")
        // Detail id 3 belongs to J9, which has no header, so only details 1 and 2 are expected on
        // the server.
        local.execute("INSERT INTO jual_detail VALUES (1, 'J1', 'G', 2), (2, 'J1', 'K', 1), (3, 'J9', 'K', 1)")
        sync.uploadAllUnsynced()
        // The server copy is restamped with the current time in milliseconds, so its updated_at
        // exceeds the local 5.
        assertEquals(listOf(1L), ids(server, "barang", "updated_at > 5"))
        assertEquals(listOf(1L), ids(server, "jual"))
        assertEquals(listOf(1L, 2L), ids(server, "jual_detail"))
        assertEquals(emptyList<Long>(), ids(local, "barang", "synced = 0"))
        assertEquals(emptyList<Any>(), sync.getAllUnsyncedTransactions())
    }

    @Test
    fun `forceDownloadAllMasterData ignores the watermark`() = runTest {
        // The local row's updated_at of 500 is above the server's 100, so a delta download would
        // skip row 2; the forced one is expected to fetch it anyway.
        local.execute("INSERT INTO jenis VALUES (1, 'A', 1, 500)")
        server.execute("INSERT INTO jenis VALUES (2, 'B', 1, 100)")
        sync.forceDownloadAllMasterData()
        assertEquals(listOf(1L, 2L), ids(local, "jenis", "synced = 1"))
    }

    @Test
    fun `downloadAllDeltas takes newer master rows and every sale page by page`() = runTest {
        local.execute("INSERT INTO barang VALUES (1, 'A', 1, 500)")
        server.execute("INSERT INTO barang VALUES (2, 'B', 1, 100), (3, 'C', 1, 900)")
        // Generates sales 1 through 201 with a recursive query.
        server.execute("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 201) INSERT INTO jual SELECT i, 'J' || i, '2026-01-01', 1, 1 FROM n")
        server.execute("INSERT INTO jual_detail SELECT id, no_trx, 'G', 1 FROM jual")
        sync.downloadAllDeltas()
        // With the local watermark at 500, server row 2 at 100 is skipped and row 3 at 900 taken.
        // Local jual is empty, so all 201 sales are expected, with their lines, and counted under
        // Jual.
        assertEquals(listOf(1L, 3L), ids(local, "barang"))
        assertEquals(201, ids(local, "jual", "synced = 1").size)
        assertEquals(201, ids(local, "jual_detail").size)
        assertEquals(mapOf("Jual" to 201), SyncTracker.retrieved)
    }

    @Test
    fun `stand alone mode touches neither database`() = runTest {
        // The mode is changed on the switcher setUp made, without a new init; every call is then
        // expected to leave both files as they were, with the local sale still pending.
        RepositoryHelper.switcher.mode = OperationMode.STAND_ALONE
        local.execute("INSERT INTO jual VALUES (1, 'J1', '2026-01-01', 0, NULL)")
        server.execute("INSERT INTO barang VALUES (2, 'B', 1, 100)")
        sync.syncAll()
        sync.uploadAllUnsynced()
        sync.forceDownloadAllMasterData()
        sync.downloadAllDeltas()
        assertEquals(emptyList<Long>(), ids(server, "jual"))
        assertEquals(emptyList<Long>(), ids(local, "barang"))
        assertEquals(listOf(1L), ids(local, "jual", "synced = 0"))
    }

    @Test
    fun `a failed upload reaches the caller and stops later uploads`() = runTest {
        // With beli gone from the server, the test expects jual to be uploaded, then the beli
        // failure to surface, and hutang, which comes later, to stay pending with beli.
        server.execute("DROP TABLE beli")
        local.execute("INSERT INTO jual VALUES (1, 'J1', '2026-01-01', 0, NULL)")
        local.execute("INSERT INTO beli VALUES (1, 'B1', '2026-01-01', 0, NULL)")
        local.execute("INSERT INTO hutang VALUES (1, 'H1', '2026-01-01', 0, NULL)")
        assertTrue(runCatching { sync.uploadAllUnsynced() }.isFailure)
        assertEquals(listOf(1L), ids(server, "jual"))
        assertEquals(listOf("Pembelian", "Pembayaran Hutang"), sync.getAllUnsyncedTransactions().map { it.type })
    }

    @Test
    fun `download failures of master data stop all, of one transaction type only that type`() = runTest {
        server.execute("INSERT INTO jual VALUES (1, 'J1', '2026-01-01', 1, 1)")
        server.execute("INSERT INTO retur_beli VALUES (1, 'R1', '2026-01-01', 1, 1)")
        server.execute("INSERT INTO beli VALUES (1, 'B1', '2026-01-01', 1, 1)")
        server.execute("DROP TABLE lokasi")
        // The missing lokasi table is expected to make the call fail with no sale saved locally.
        assertTrue(runCatching { sync.downloadAllDeltas() }.isFailure)
        assertEquals(emptyList<Long>(), ids(local, "jual"))

        // A new connection to the server file creates the dropped table again.
        val reopened = KeikoDatabase("jdbc:sqlite:$dir/server.db")
        reopened.execute("DROP TABLE jual")
        reopened.execute("DROP TABLE beli_detail")
        // Re-init points every repository at the reopened server, where jual and beli_detail are
        // now missing; only retur_beli is expected to arrive, beli is not saved without its lines,
        // and only ReturBeli is counted.
        RepositoryHelper.init(local, reopened, OperationMode.ONLINE)
        sync.downloadAllDeltas()
        assertEquals(listOf(1L), ids(local, "retur_beli"))
        assertEquals(emptyList<Long>(), ids(local, "beli"))
        assertEquals(mapOf("ReturBeli" to 1), SyncTracker.retrieved)
    }
}
