package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.databases.DatabaseDriverFactory
import de.zalrarix.core.logging.Logger
import kotlin.time.Clock
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import org.koin.core.component.KoinComponent

class AIPModelImpl: AIPModel, KoinComponent {

    companion object {
        private val log = Logger.withTag(AIPModelImpl::class.simpleName!!)
    }

    private val databaseDriverFactory: DatabaseDriverFactory
    private var downloadInitialDatabaseFromServer: Boolean
    private val imageDatabaseFormat: ImageDatabaseFormat

    private lateinit var databaseConfigName: String
    private lateinit var databaseName: String

    private lateinit var aipMetaModelWrapper: AIPMetaModelWrapper

    private lateinit var rootStorageDir: Path
    private lateinit var systemCoreModelMetadataFile: Path
    private lateinit var systemAuxModelMetadataFile: Path
    private lateinit var systemDatabaseFile: Path

    private var _aipDBManager: AIPDBManager? = null

    private val _aipModelState: MutableStateFlow<AIPModelState>
    private val _geoReferenceUpdateState: MutableStateFlow<GeoReferenceUpdate>

    private suspend fun doCoreInitialize() {

        try {

            getPageImageProvider().clear()

            // The server copy is fetched only when no local database file exists, so an existing
            // database is never replaced here.
            if (downloadInitialDatabaseFromServer && !SystemFileSystem.exists(systemDatabaseFile)) {
                collectInitialDatabaseFromServer()
            }

            // Built after any download so the manager opens the fetched file. Both paths live
            // under the root storage directory.
            _aipDBManager = AIPDBManager(
                databaseDriverFactory,
                imageDatabaseFormat,
                "${rootStorageDir}/${databaseConfigName}",
                "${rootStorageDir}/${databaseName}",
                getAipModelState().value.aipVariant
            )
            doResetAIPCoreModel()

            collectAuxModelMetadataFromServer()
            // Runs after the server fetch above, so automatic import reads the freshly collected
            // auxiliary file when one exists.
            if (getAipModelState().value.geoRefAutomaticImport) {
                var noGeoInfosLoadedYet = true
                if (SystemFileSystem.exists(systemAuxModelMetadataFile)) {
                    importAuxModelMetadataFromFile(systemAuxModelMetadataFile, true)
                }
            }

            // The meta model needs both metadata files. Without them it is left unassigned, and
            // the state update below fails and lands in the catch.
            if (SystemFileSystem.exists(systemCoreModelMetadataFile) && SystemFileSystem.exists(systemAuxModelMetadataFile)) {
                aipMetaModelWrapper = AIPMetaModelWrapper(
                    systemCoreModelMetadataFile,
                    systemAuxModelMetadataFile,
                    getAipModelState().value.aipVariant,
                    false
                )
            } else {
                addMessage(AIPModelMessageType.ERROR, "Initialization", "Cannot initialize aerodrome manager.")
            }

            // Both checks add to one list so their messages are published in a single call.
            val messages = mutableListOf<AIPModelMessage>()
            databaseUpdateNecessary(messages)
            checkGeoInfoConsistency(messages)
            addMessages(messages)

            // A completed initialization clears the current selection and turns off use of the
            // current effective date.
            _aipModelState.update { s: AIPModelState ->
                s.copy(
                    lastUpdateDate = Clock.System.now(),
                    initializationInProgress = false,
                    effectiveIsoDateOfRootReference = getAipDBManager().effectiveIsoDateOfRootReference,
                    rootReference = getAipDBManager().getRootReference(),
                    geoRefVfrNav = getAipDBManager().useGeoRefVfrNav,
                    geoRefSimpleVfr = getAipDBManager().useGeoRefSimpleVfr,
                    geoRefEsri = getAipDBManager().useGeoRefEsri,
                    geoRefTiff = getAipDBManager().useGeoRefTiff,
                    geoRefPdf = getAipDBManager().useGeoRefPdf,
                    geoRefMpCoPilot = getAipDBManager().useGeoRefMpCoPilot,
                    geoRefPreTransformImages = getAipDBManager().useGeoRefPreTransformImages,
                    geoRefOverwriteOnImport = getAipDBManager().useGeoRefOverwriteOnImport,
                    geoRefAutomaticImport = getAipDBManager().useGeoRefAutomaticImport,
                    language = getAipDBManager().language,
                    useCurrentEffectiveDate = false,
                    currentSelection = AIPModelSelection(),
                    aerodromeLocations = aipMetaModelWrapper.aerodromeLocations.toPersistentMap()
                )
            }

            // The statistics are gathered only when debug logging is enabled, since they run
            // inside the message lambda.
            log.debug {
                collectModelStatistics()
                "AIP model initialized."
            }

        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR, "Initialization", "Configuration of local AIP database failed."
            )
            log.error(e) { "Exception:" }
        } finally {
            // Initialization has ended, whether it succeeded or not.
            _aipModelState.update {
                it.copy(
                    initializationInProgress = false
                )
            }
        }
    }

    private suspend fun doPostInitialize() {

        // Collecting a StateFlow never completes, so this suspends until the calling coroutine is
        // cancelled. Updates with a blank page id are ignored.
        _geoReferenceUpdateState.collect { s ->
            if (s.pageId.isNotBlank()) {
                // Failures are caught per update so one bad georeference does not end the
                // collection.
                try {
                    setGeoReferenceOfPage(s.pageId, s.geoReference)
                } catch (e: Exception) {
                    addMessage(
                        AIPModelMessageType.ERROR, "Page georeference", "Could not set georeference of selected page."
                    )
                    log.error(e) { "Exception:" }
                }
            }
        }
    }
}
