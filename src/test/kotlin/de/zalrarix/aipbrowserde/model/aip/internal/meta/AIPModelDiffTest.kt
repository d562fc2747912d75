/*
 * Checks exportPageDiffs. It compares new against old core metadata by page id and writes one CSV
 * row for each created, updated or deleted page. Each row carries a geo-info action taken from the
 * aux geo references.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

import kotlinx.collections.immutable.persistentListOf
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class AIPModelDiffTest {
    @TempDir
    lateinit var dir: File

    private fun page(id: String, modif: String, headline: String = id) = PageMetadata(id, "2025-01-23", modif, headline, 0)
    private fun core(vararg pages: PageMetadata) = CoreModelMetadata("1.0.0", emptyList(), pages.toList(), emptyList())
    private fun geoRef(id: String) = AIPPageGeoReference(
        id, GeoInfo(id, "2025-01-23", "2024-12-01", "SHA-256", "00", 50000, 0, 100, 100, 0, 0, 100, 100), persistentListOf()
    )

    @Test
    fun `created, updated and deleted pages are written with their geo-info action`() {
        val old = core(page("VP1", "2024-12-01"), page("VP2", "2024-12-01"), page("VP3", "2024-12-01"))
        val new = core(page("VP1", "2025-01-10"), page("VP3", "2024-12-01"), page("VP4", "2025-01-10"), page("VP5", "2025-01-10"))
        val aux = AuxModelMetadata("1.0.0", listOf(geoRef("VP1"), geoRef("VP2")))
        val file = File(dir, "diff.csv")
        val diffs = exportPageDiffs(Path(file.path), new, old, aux) { it == "VP4" }
        // New pages come first in their own order (VP1 updated, VP4 and VP5 created), then the
        // deleted VP2; VP3, whose date is unchanged, is left out.
        assertEquals(listOf("VP1", "VP4", "VP5", "VP2"), diffs.map { it.id })
        // After the change kind come the old modification date, empty for created pages, and the
        // action. It is UPDATE or DELETE where a geo reference exists, CHECK for VP4, which the
        // lambda accepts, and empty for VP5; drop(1) skips the header line.
        assertEquals(
            listOf(
                "VP1,VP1,2025-01-10,UPDATED,2024-12-01,UPDATE",
                "VP4,VP4,2025-01-10,CREATED,,CHECK",
                "VP5,VP5,2025-01-10,CREATED,,",
                "VP2,VP2,2024-12-01,DELETED,2024-12-01,DELETE",
            ),
            file.readLines().drop(1)
        )
    }
}
