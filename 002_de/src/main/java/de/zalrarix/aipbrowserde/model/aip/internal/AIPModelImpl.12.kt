package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.SelectionResult
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.AIPImporter
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.ServerDelay
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.progress.ProgressEventType
import de.zalrarix.core.progress.ProgressReporter
import kotlin.time.Clock
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

/**
 * Holds the AIP selection state in a MutableStateFlow. Selection changes run on coroutineScope,
 * and load failures are turned into model messages instead of being thrown.
 */
class AIPModelImpl : AIPModel, KoinComponent {

    private companion object {
        private val log = Logger {}
    }

    private val _aipModelState = MutableStateFlow<AIPModelState>(AIPModelState())

    private var coroutineScope: CoroutineScope? = null

    private val aipImporter = AIPImporter()
    private val serverDelay = ServerDelay()

    /**
     * Each geo-ref option is first handed to aipDBManager and then mirrored into the state with a
     * fresh timeStamp.
     */
    override fun setGeoRefPdf(geoRefPdf: Boolean) {
        aipDBManager.setUseGeoRefPdf(geoRefPdf)
        _aipModelState.update { it.copy(timeStamp = Clock.System.now(), useGeoRefPdf = geoRefPdf) }
    }

    override fun setGeoRefMpCoPilot(geoRefMpCoPilot: Boolean) {
        aipDBManager.setUseGeoRefMpCoPilot(geoRefMpCoPilot)
        _aipModelState.update { it.copy(timeStamp = Clock.System.now(), useGeoRefMpCoPilot = geoRefMpCoPilot) }
    }

    override fun setGeoRefPreTransformImages(geoRefPreTransformImages: Boolean) {
        aipDBManager.setUseGeoRefPreTransformImages(geoRefPreTransformImages)
        _aipModelState.update { it.copy(timeStamp = Clock.System.now(), useGeoRefPreTransformImages = geoRefPreTransformImages) }
    }

    override fun setGeoRefOverwriteOnImport(geoRefOverwriteOnImport: Boolean) {
        aipDBManager.setUseGeoRefOverwriteOnImport(geoRefOverwriteOnImport)
        _aipModelState.update { it.copy(timeStamp = Clock.System.now(), useGeoRefOverwriteOnImport = geoRefOverwriteOnImport) }
    }

    override fun setGeoRefAutomaticImport(geoRefAutomaticImport: Boolean) {
        aipDBManager.setUseGeoRefAutomaticImport(geoRefAutomaticImport)
        _aipModelState.update { it.copy(timeStamp = Clock.System.now(), useGeoRefAutomaticImport = geoRefAutomaticImport) }
    }

    /**
     * Developer mode lives only in the state. Unlike the geo-ref options, it is not passed to
     * aipDBManager.
     */
    override fun setDeveloperMode(developerMode: Boolean) {
        _aipModelState.update { it.copy(timeStamp = Clock.System.now(), developerMode = developerMode) }
        log.debug { "AIP developer mode selected: $developerMode" }
    }

    override fun select(reference: AIPReference?) {
        // A reference equal to the current selection, or any selection while the database is
        // updating, is ignored here. This keeps doSelect's require from firing.
        if (reference != aipModelState.value.selection.reference && !aipModelState.value.isUpdatingDatabase) {
            // coroutineScope must be set before select is called, otherwise the !! throws.
            coroutineScope!!.launch {
                doSelect(reference)
            }
        }
    }

    private fun doSelect(reference: AIPReference?) {
        // The state may change between launch and this call. If the reference now equals the
        // selection, or a database update started, this throws IllegalArgumentException.
        require(reference != aipModelState.value.selection.reference && !aipModelState.value.isUpdatingDatabase) { }
        if (reference == null) {
            // No reference given: clear the selection.
            _aipModelState.update {
                it.copy(
                    timeStamp = Clock.System.now(),
                    selection = AIPModelSelection()
                )
            }
        } else if (reference.isFolder) {
            // isBusy is reset in finally, so a failed selection never leaves the model busy. The
            // exception is reported as a message and logged, not rethrown.
            try {
                _aipModelState.update {
                    it.copy(isBusy = true)
                }
                selectFolder(reference)
            } catch (e: Exception) {
                addMessage(
                    type = AIPModelMessageType.ERROR,
                    title = "Folder selection",
                    text = "Could not select folder '${reference.title_en}'."
                )
                log.error(e) {
                    "Exception:"
                }
            } finally {
                _aipModelState.update {
                    it.copy(isBusy = false)
                }
            }
        } else {
            try {
                _aipModelState.update {
                    it.copy(isBusy = true)
                }
                selectPage(reference)
                // Reads the state again after selectPage, so the log shows the selection actually
                // stored.
                val state = aipModelState.value
                log.debug {
                    "Selected AIP page index: [${state.selection.reference?.pageIndex}, ${
                        (state.selection.reference?.title(
                            state.language
                        ))
                    }]"
                }
            } catch (e: Exception) {
                addMessage(
                    type = AIPModelMessageType.ERROR,
                    title = "Page selection",
                    text = "Could not select page '${reference.title_en}'."
                )
                log.error(e) {
                    "Exception:"
                }
            } finally {
                _aipModelState.update {
                    it.copy(isBusy = false)
                }
            }
        }
    }

    private fun resolveModel(
        progressReporter: ProgressReporter,
        referenceFilter: ((reference: AIPReference) -> Boolean)?
    ) {
        // Counts only references that pass the filter. The first reported step is stepsDone = 1.0.
        var counter = 0
        aipDBManager
            .visitAllReferences { reference, _ ->
                if (!progressReporter.isCanceled) {
                    if (referenceFilter == null || referenceFilter(reference)) {
                        progressReporter.setProgress(
                            eventType = ProgressEventType.TRANSIENT,
                            currentStep = reference.title_en,
                            timeStamp = Clock.System.now(),
                            stepsDone = (++counter).toDouble(),
                            userParam = reference
                        )
                        // Selects each matching reference in turn on the calling thread, bypassing
                        // select's checks.
                        doSelect(reference)
                    }
                    true
                } else {
                    false
                }
            }
    }

    /**
     * numCharts is the number of page geo references. numAerodromes counts the folder references
     * accepted by isAerodromeFolderReference.
     */
    private fun collectModelStatistics() {
        val numCharts = aipDBManager.getAllAIPPageGeoReferences().size
        var numAerodromes = 0
        aipDBManager
            .visitAllReferences { reference, _ ->
                if (isAerodromeFolderReference(reference)) {
                    numAerodromes++
                }
                true
            }
        log.debug { "AIP model - Num charts     : $numCharts" }
        log.debug { "AIP model - Num aerodromes : $numAerodromes" }
    }

    override fun resolveCompleteModel(progressReporter: ProgressReporter) {
        resolveModel(
            progressReporter = progressReporter,
            referenceFilter = null
        )
    }

    override fun resolveAerodromeModel(progressReporter: ProgressReporter) {
        resolveModel(
            progressReporter = progressReporter,
            referenceFilter = this::isAerodromeFolderReference
        )
    }

    private fun selectFolder(reference: AIPReference) {
        val selectionResult = doSelectFolder(reference)
        _aipModelState.update {
            it.copy(
                timeStamp = Clock.System.now(),
                selection = selectionResult.selection
            )
        }
        addMessages(selectionResult.messages)
    }

    private fun doSelectFolder(reference: AIPReference): SelectionResult {
        require(reference.isFolder)
        // The folder is resolved before its path is read, and folder selection never adds
        // messages.
        resolveFolder(reference.childId)
        return SelectionResult(
            selection = AIPModelSelection(
                reference = reference,
                pathReferences = aipDBManager.pathToReference(reference).toPersistentList()
            ),
            messages = persistentListOf()
        )
    }

    /**
     * Returns null on failure, after adding an error message, so page selection still succeeds
     * without an image.
     */
    private fun loadPageHighResImageFromServer(reference: AIPReference) : ByteArray? {
        return try {
            log.debug { "Loading page high-res image '${reference.title_en}' from server." }
            val pageUrl = aipDBManager.currentLinkForId(reference.childId)
            // Wait before sending the request to the server.
            serverDelay.execute()
            // The importer stores the image through insertOrReplaceHighResImage before this method
            // returns it.
            val highResImage = aipImporter.resolvePageHighResImage(pageUrl, aipDBManager::insertOrReplaceHighResImage)
            if (highResImage != null) {
                log.debug { "Page high-res image '${reference.title_en}' successfully stored in database." }
                highResImage
            } else {
                addMessage(
                    type = AIPModelMessageType.ERROR,
                    title = "Page loading",
                    text = "Could not get page high-res image '${reference.title_en}' from server."
                )
                null
            }
        } catch (e: Exception) {
            addMessage(
                type = AIPModelMessageType.ERROR,
                title = "Page loading",
                text = "Could not load page high-res image '${reference.title_en}' from server."
            )
            log.error(e) {
                "Exception:"
            }
            // Only the exception path checks for being blocked. A null result from the server does
            // not.
            checkForBeingBlocked(e)
            null
        }
    }

    private fun selectPage(reference: AIPReference) {
        val selectionResult = doSelectPage(reference)
        _aipModelState.update {
            it.copy(
                timeStamp = Clock.System.now(),
                selection = selectionResult.selection
            )
        }
        addMessages(selectionResult.messages)
    }

    private fun resolveFolder(id: String) {
        aipDBManager.resolveFolder(
            id,
            aipImporter::resolveFolder
        )
    }

    private fun resolvePage(id: String, rotationOffset: Int) {
        aipDBManager.resolvePage(
            id,
            aipImporter::resolvePage,
            rotationOffset
        )
    }

    /**
     * Runs inside a database transaction, so a server load for a missing image happens while the
     * transaction is open.
     */
    fun doSelectPage(reference: AIPReference): SelectionResult {
        require(!reference.isFolder)
        return aipDBManager
            .runInsideTransactionWithResult {
                var messages = persistentListOf<AIPModelMessage>()
                // Determine the position of the page within its folder.
                val folderReference =
                    if (reference.hasParent()) aipDBManager.getReference(reference) else null
                // Without a folder the index is 0 and hasPrevious is false. For example,
                // indexInFolder 2 gives hasPrevious true and nextReference = childAt(3).
                val indexInFolder = (folderReference?.indexInFiltered ?: 0)
                val hasPrevious = folderReference != null && indexInFolder > 0
                // Null when there is no folder, or when childAt yields null past the last child.
                val nextReference =
                    folderReference?.childAt?.invoke(indexInFolder + 1)
                // resolve high-res image
                val highResImage =
                    if (hasLocalHighResImage(reference)) {
                        aipDBManager.getHighResImage(reference.id)
                    } else {
                        // An INFO message is added only for a successful server load. A local
                        // image adds none, and server errors are reported directly through
                        // addMessage.
                        loadPageHighResImageFromServer(reference).also {
                            if (it != null) {
                                messages = messages.add(
                                    AIPModelMessage(
                                        type = AIPModelMessageType.INFO,
                                        title = "Page loading",
                                        text = "Page high-res image '${reference.title_en}' successfully loaded from server."
                                    )
                                )
                            }
                        }
                    }
                SelectionResult(
                    selection = AIPModelSelection(
                        reference = reference,
                        highResImage = highResImage?.toImmutableByteArray(),
                        nextReference = nextReference,
                        hasPrevious = hasPrevious,
                        indexInFolder = indexInFolder,
                        pathReferences = aipDBManager.pathToReference(reference).toPersistentList()
                    ),
                    messages = messages
                )
            }
    }

    override fun getChildReferencesOfFolder(folderId: String): List<AIPReference> {
        return aipDBManager.childReferencesOfFolder(folderId)
    }

    override fun getAllAIPPageGeoReferences(): List<AIPPageGeoReference> {
        return aipDBManager.getAllAIPPageGeoReferences()
    }

}
