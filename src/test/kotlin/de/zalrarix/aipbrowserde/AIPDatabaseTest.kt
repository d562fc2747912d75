/*
 * Builds the schema in a new SQLite file under a temp directory and checks three rules through
 * AipdeQueries. A repeated refId replaces its row, offsets left out of an insert read as 0, and
 * geo-ref tuples inserted with a null id are numbered 1 and 2.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class AIPDatabaseTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `schema is created and the queries round trip`() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:${dir.resolve("t.db")}")
        AIPDatabase.Schema.create(driver)
        val q = AIPDatabase(driver).aipdeQueries
        q.insertOrReplaceReference("r1", null, "root", 0, "Wurzel", "Root", true, null)
        // Same refId as the insert before, so INSERT OR REPLACE leaves a single row, now with
        // pageIndex 7.
        q.insertOrReplaceReference("r1", null, "root", 0, "Wurzel", "Root", true, 7)
        assertEquals(listOf(AIPReference("r1", null, "root", 0, "Wurzel", "Root", true, 7)), q.getAllReferences().executeAsList())
        q.insertOrReplaceDeprecatedHighResImage("p", "2024-01-01", "2024-01-02", 3, byteArrayOf(1, 2, 3))
        assertEquals(0L, q.getDeprecatedHighResImage("p").executeAsOne().xOffset)
        q.insertOrReplaceGeoRefPointTuple(null, "p", 8.0, 50.0, 1.0, 2.0)
        // Both inserts pass a null id, so SQLite assigns rowids in insert order, here 1 then 2.
        q.insertOrReplaceGeoRefPointTuple(null, "p", 9.0, 51.0, 3.0, 4.0)
        assertEquals(listOf(1L, 2L), q.getGeoRefPointTuple("p").executeAsList().map { it.id })
        driver.close()
    }
}
