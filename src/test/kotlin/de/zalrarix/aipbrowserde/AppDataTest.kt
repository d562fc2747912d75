package de.zalrarix.aipbrowserde

import de.zalrarix.core.config.SoftwareVersion
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AppDataTest {
    // as AppModel.start decides softwareUpdateNeeded
    private fun updateNeeded(appDataJson: String): Boolean {
        val appData = Json.decodeFromString<AppData>(appDataJson)
        val release = Config(release = ReleaseConfig.release).release
        return SoftwareVersion(version = release.version, build = release.build).isLowerThan(appData.minSoftwareVersion)
    }

    @Test
    fun `the release is compared with the server's minimum version by number`() {
        assertEquals("1.3.13", ReleaseConfig.release.version)
        assertTrue(updateNeeded("""{"minSoftwareVersion":{"version":"1.3.14","build":"b01"}}"""))
        assertTrue(updateNeeded("""{"minSoftwareVersion":{"version":"1.3.13","build":"b02"}}"""))
        assertFalse(updateNeeded("""{"minSoftwareVersion":{"version":"1.3.13","build":"b01"}}"""))
        assertFalse(updateNeeded("""{"minSoftwareVersion":{"version":"1.3.9","build":"b09"}}"""))
    }
}
