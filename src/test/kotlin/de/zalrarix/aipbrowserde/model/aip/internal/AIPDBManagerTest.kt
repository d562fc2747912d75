/*
 * Exercises AIPDBManager on a fresh database and config file in a temp folder. The tests cover
 * schema versioning through the config file, the tree of folders, pages and references with its
 * lookups, image storage with re-encoding, and page geo references with their points. Managers are
 * opened through open(), which records them so AfterTest disposes each one even when an assertion
 * fails. The tree() helper fills the same small tree for the tests that need it.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.GeoRefPoint
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.GeoInfo
import de.zalrarix.aipbrowserde.model.databases.internal.DatabaseDriverFactoryImpl
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.collections.immutable.persistentListOf
import org.junit.jupiter.api.io.TempDir

class AIPDBManagerTest {
    @TempDir
    lateinit var dir: Path

    private val opened = mutableListOf<AIPDBManager>()

    /**
     * Both files sit in the per-test temp folder, so each test starts with no database and no
     * config.
     */
    private fun open(format: ImageDatabaseFormat = ImageDatabaseFormat.PNG) = AIPDBManager(
        DatabaseDriverFactoryImpl(), format, "$dir/aip-de-vfr-config.json", "$dir/aip-de-vfr.db", AIPVariant.VFR
    ).also { opened += it }

    @AfterTest
    fun close() = opened.forEach { it.dispose() }

    /**
     * A 4 x 3 RGB image encoded as PNG, used as the input for every image slot.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Root folder VC00001 holds folder VC00002, which holds the pages VP1 and VP2. */
    private fun AIPDBManager.tree() {
        insertOrReplaceFolder("VC00001", null, "2024-01-25", false)
        insertOrReplaceFolder("VC00002", "VC00001", "2024-01-25", false)
        insertOrReplacePage("VP1", "2024-01-25", "2024-01-20", "EDFE Egelsbach", 0)
        insertOrReplacePage("VP2", "2024-01-25", "2024-01-21", "EDFE Egelsbach 2", 0)
        // The last argument of each reference is its page index, or null for folders, as the
        // lookups by page index show.
        insertOrReplaceReference("R0", null, "VC00001", 0, "Inhalt", "Contents", true, null)
        insertOrReplaceReference("R1", "VC00001", "VC00002", 1, "AD Flugplätze", "AD Aerodromes", true, null)
        // R3 is inserted before R2, yet childReferencesOfFolder returns R2 then R3, so children
        // come back ordered by index, not by insertion.
        insertOrReplaceReference("R3", "VC00002", "VP2", 2, "Egelsbach Anflug", "Egelsbach Approach", false, 2)
        insertOrReplaceReference("R2", "VC00002", "VP1", 1, "Egelsbach Platz", "Egelsbach Field", false, 1)
    }

    @Test
    fun `schema is created on a new file, kept with the config version and re-created without it`() {
        val config = dir.resolve("aip-de-vfr-config.json")
        open().run {
            tree()
            // These are the defaults of a new database: English, VFR-nav geo references on, ESRI
            // off.
            assertEquals(AIPLang.EN, language)
            assertTrue(useGeoRefVfrNav)
            assertFalse(useGeoRefEsri)
            language = AIPLang.DE
            useGeoRefVfrNav = false
            useGeoRefEsri = true
            useGeoRefMpCoPilot = true
            latestEffectiveVfrIsoDate = "2024-01-25"
            dispose()
        }
        // By the time the first manager is disposed, the config records database version 5.
        assertTrue(config.readText().contains("\"localDatabaseVersion\": 5"))
        open().run {
            // When reopened with version 5 in the config, all four references and every setting
            // survive.
            assertEquals(4, allReferences.size)
            assertEquals("5", queries.getProperty("aipDatabaseVersion").executeAsOne().stringValue)
            assertEquals(AIPLang.DE, language)
            assertFalse(useGeoRefVfrNav)
            assertTrue(useGeoRefEsri && useGeoRefMpCoPilot)
            assertFalse(useGeoRefPdf)
            assertEquals("2024-01-25", latestKnownEffectiveIsoDate())
            dispose()
        }
        // An older version in the config makes the next open start over, with no references or
        // folders and the language back to English.
        config.writeText("""{"localDatabaseVersion": 4}""")
        open().run {
            assertTrue(allReferences.isEmpty() && allFolders.isEmpty())
            assertEquals(AIPLang.EN, language)
        }
    }

    @Test
    fun `folders, pages and references are written and read back`() = open().run {
        tree()
        val root = rootReference!!
        assertEquals("2024-01-25", effectiveIsoDateOfRootReference)
        assertEquals(listOf("R2", "R3"), childReferencesOfFolder("VC00002").map { it.refId })
        assertEquals("VP2", folderChildIdForChildIndex("VC00002", 2))
        val page1 = referenceForPageIndex(1)!!
        assertEquals(listOf(root.refId, "R1", "R2"), pathToReference(page1).map { it.refId })
        // With null, the closest page here is the one with page index 1.
        assertEquals(page1, closestPageReference(null))
        assertEquals("R3", referenceForMaxPageIndex()!!.refId)
        // The lookup matches the English title because the language is still EN.
        assertEquals(page1, referenceForTitle("Egelsbach Field"))
        language = AIPLang.DE
        // Under DE the pattern is matched against the German titles, ignoring case: egelsbach hits
        // both pages, while Platz, which appears only in R2's German title, hits R2 alone.
        assertEquals(listOf("R2", "R3"), referencesForPattern("egelsbach", 5, false).map { it.refId })
        assertEquals(listOf("R2"), referencesForPattern("Platz", 5, false).map { it.refId })

        updatePageRotation(90, "VP1")
        assertEquals(90L, page("VP1")!!.rotationOffset)
        assertFalse(isFolderResolved("VC00002"))
        updateFolderIsResolved(true, "VC00002")
        assertTrue(isFolderResolved("VC00002"))
        // Link paths use the id without its leading V.
        assertTrue(currentLinkForId("VC00002").endsWith("/BasicVFR/pages/C00002.html"))
        resetLinkResolution()
        assertFalse(isFolderResolved("VC00002"))
        assertTrue(currentLinkForId("VC00001").endsWith("/BasicVFR/pages/C00001.html"))

        // Purging empties folders and pages, leaving no root and no closest page.
        purgeAIPCoreModel()
        assertNull(rootReference)
        assertTrue(allPages.isEmpty() && allFolders.isEmpty())
        assertNull(closestPageReference(null))
    }

    @Test
    fun `images are stored, re-encoded where the format differs, and removed by an empty image`() {
        val png = png()
        open().run {
            insertOrReplaceThumbnailImage("VC00002", png)
            insertOrReplaceHighResImage("VP1", "2024-01-25", "2024-01-20", png)
            insertOrReplaceDeprecatedHighResImage("VP1", "2023-11-30", "2023-11-01", png)
            updateDeprecatedHighResImageOffset(3, -4, "VP1")
            val thumbnail = thumbnailImage("VC00002")!!
            assertContentEquals(png, thumbnail.image)
            assertEquals(png.size.toLong(), thumbnail.imgSize)
            assertContentEquals(png, highResImage("VP1")!!.image)
            val sha = MessageDigest.getInstance("SHA-256").digest(png).joinToString("") { "%02x".format(it) }
            // The checksum is the lowercase hex SHA-256 of the bytes handed in, and imgSize is
            // their length.
            assertEquals(sha, highResImageOrigChecksum("VP1")!!.checksumHexValue)
            assertEquals(3L to -4L, deprecatedHighResImage("VP1")!!.let { it.xOffset to it.yOffset })

            // An empty image deletes the page's high-res image, its checksum and its deprecated
            // image as well.
            insertOrReplaceHighResImage("VP1", "2024-01-25", "2024-01-20", ByteArray(0))
            assertNull(highResImage("VP1"))
            assertNull(highResImageOrigChecksum("VP1"))
            assertNull(deprecatedHighResImage("VP1"))
            insertOrReplaceThumbnailImage("VC00002", ByteArray(0))
            assertNull(thumbnailImage("VC00002"))
            dispose()
        }
        // Deleting only the database gives the JPEG manager a new, empty database file.
        dir.resolve("aip-de-vfr.db").toFile().delete()
        open(ImageDatabaseFormat.JPEG).run {
            insertOrReplaceHighResImage("VP1", "2024-01-25", "2024-01-20", png)
            val stored = highResImage("VP1")!!
            // The stored bytes start with the JPEG start-of-image marker FF D8, so the PNG was
            // re-encoded; imgSize still reports the PNG's length.
            assertEquals(0xFF.toByte(), stored.image[0])
            assertEquals(0xD8.toByte(), stored.image[1])
            assertEquals(png.size.toLong(), stored.imgSize)
        }
    }

    /**
     * Builds a geo reference named EDFE for the given page; the references in this test differ
     * only in page, modification date and points.
     */
    private fun geoRef(page: String, modif: String, vararg points: GeoRefPoint) = AIPPageGeoReference(
        name = "EDFE",
        info = GeoInfo(page, "2024-01-25", modif, "SHA-256", "ab", 500000, 90, 1200, 1700, 10, 20, 1100, 1600),
        refPoints = persistentListOf(*points)
    )

    @Test
    fun `geo infos with their reference points are replaced and purged`() = open().run {
        tree()
        val first = geoRef("VP1", "2024-01-10", GeoRefPoint(8.6, 49.9, 100.0, 200.0), GeoRefPoint(8.7, 50.0, 900.0, 1300.0))
        setGeoReferenceOfPage("VP1", first)
        assertEquals(first, pageGeoReference("VP1"))
        // VP1's geo info, modified 2024-01-10, is older than the page's date 2024-01-20, so it is
        // listed as needing an update.
        assertEquals(listOf("EDFE"), allGeoInfosWhichNeedUpdates.map { it.name })

        val second = geoRef("VP1", "2024-01-22", GeoRefPoint(8.5, 49.8, 50.0, 60.0), GeoRefPoint(8.6, 49.9, 70.0, 80.0),
            GeoRefPoint(8.7, 50.1, 90.0, 100.0))
        setGeoReferenceOfPage("VP1", second)
        // Setting again replaces the old reference: one geo reference remains, with the three new
        // points. Its date, 2024-01-22, is after 2024-01-20, so it no longer needs an update.
        assertEquals(listOf(second), allAIPPageGeoReferences)
        assertEquals(3, geoRefPointTuples("VP1").size)
        assertTrue(allGeoInfosWhichNeedUpdates.isEmpty())

        // A geo reference whose info names VP1 is refused for VP2, and VP1 keeps its own.
        assertFailsWith<IllegalArgumentException> { setGeoReferenceOfPage("VP2", second) }
        assertEquals(second, pageGeoReference("VP1"))
        // Setting null removes the page's geo info and its points.
        setGeoReferenceOfPage("VP1", null)
        assertNull(pageGeoInfo("VP1"))
        assertTrue(geoRefPointTuples("VP1").isEmpty())

        setGeoReferenceOfPage("VP1", second)
        purgeAIPGeoInfos()
        assertTrue(allPageGeoInfos.isEmpty() && geoRefPointTuples("VP1").isEmpty())
    }
}
