/*
 * Supplies the desktop build's platform values and services: pointer input as the default device,
 * an AWT wait cursor, a sleep blocker, folder opening, a server model export and the Koin
 * bindings. One macOS check picks both the sleep blocker and the PDF backend: PDFKit on macOS,
 * PDFBox on all other systems.
 */
package de.zalrarix.aipbrowserde

import androidx.compose.ui.input.pointer.PointerIcon

import de.zalrarix.aipbrowserde.model.MapModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelServerExporter
import de.zalrarix.aipbrowserde.model.maps.MapModelImpl
import de.zalrarix.core.logging.logging
import de.zalrarix.core.pdf.PDFPageRendererFactory
import de.zalrarix.core.pdf.pdfbox.PDFPageRendererFactoryPDFBoxImpl
import de.zalrarix.core.pdf.pdfkit.PDFPageRendererFactoryPDFKitImpl
import de.zalrarix.system.StorageService

import java.awt.Cursor
import java.awt.Desktop
import java.io.File

import kotlinx.io.files.Path

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

private val log = logging()

val defaultPrimaryDevice = PrimaryDevice.POINTER

val target: Target = Target.Desktop

val waitCursorPointerIcon: PointerIcon = PointerIcon(Cursor(Cursor.WAIT_CURSOR))

/**
 * This matches on the os.name prefix, so any macOS name reports true.
 */
fun isMac() = System.getProperty("os.name").startsWith("Mac")

val doNotGoToSleep: DoNotGoToSleep = if (isMac()) DoNotGoToSleepMacOS() else DoNotGoToSleepRobot()

fun openSystemExplorer(directory: String) {
    // Nothing happens when AWT Desktop is unavailable or the path is not an existing directory,
    // and open failures are only logged.
    if (Desktop.isDesktopSupported()) {
        val directoryFile = File(directory)
        if (directoryFile.isDirectory) {
            try {
                // open system explorer
                Desktop.getDesktop().open(directoryFile)
            } catch (e: Exception) {
                log.error(e) { "Could not open export directory in system explorer." }
            }
        }
    }
}

fun exportAIPServerModel() {
    // StorageService is resolved from Koin through a throwaway KoinComponent, so Koin must be
    // started first.
    val storageService = object: KoinComponent {
        val storageService by inject<StorageService>()
    }.storageService
    // This throws if no private storage path is set, and output goes to a ServerExport folder
    // beside that path.
    val rootInputDir = Path(storageService.privateStoragePath()!!)
    val rootOutputDir = Path(storageService.privateStoragePath()!!, "../ServerExport")

    AIPModelServerExporter(rootInputDir, rootOutputDir).exportAIPServerModel()
}

val platformModule = module {
    singleOf(::MapModelImpl) { bind<MapModel>() }
    if (isMac())
        singleOf(::PDFPageRendererFactoryPDFKitImpl) { bind<PDFPageRendererFactory>() }
    else
        singleOf(::PDFPageRendererFactoryPDFBoxImpl) { bind<PDFPageRendererFactory>() }
}
