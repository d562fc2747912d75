/*
 * Reads a picked file fully into memory and passes its path, its bytes and the UI progress
 * callbacks to exportTripKit.
 */
package de.zalrarix.aipbrowserde.gui.screens

import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.path
import io.github.vinceglb.filekit.readBytes

suspend fun readAndExportTripKit(
    file: PlatformFile,
    aipModel: AIPModel,
    setActivityProgress: (ActivityProgress?) -> Unit,
    setActivityMessage: (String) -> Unit,
    setShowActivityProgress: (Boolean) -> Unit,
    setProgressReporter: (TripKitExportProgressHandler?) -> Unit,

) {
    val path = file.path
    // Suspends until the whole file is loaded, so the complete content is in memory before the
    // export starts.
    val bytes: ByteArray = file.readBytes()

    // Passes the path along with the bytes.
    exportTripKit(
        aipModel,
        setActivityProgress,
        setActivityMessage,
        setShowActivityProgress,
        setProgressReporter,
        path,
        bytes
    )
}
