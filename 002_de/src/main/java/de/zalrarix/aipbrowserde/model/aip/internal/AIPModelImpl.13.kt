package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.core.logging.Logger
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

/**
 * Implementation of the [AIPModel].
 */
internal class AIPModelImpl(): AIPModel, KoinComponent {

    companion object {
        private val log: Logger = logger<AIPModelImpl>()
    }

    private var coroutineScope: CoroutineScope? = null

    private val _aipModelState: MutableStateFlow<AIPModelState>

    override fun setPageGeoReferenceUpdatesLocked(locked: Boolean) {
        // update retries its lambda until the compare-and-set succeeds. The lambda therefore must
        // stay free of side effects, and the fresh timestamp makes each change distinct.
        _aipModelState.update {
            it.copy(
                timestamp = Clock.System.now(),
                selection = it.selection.copy(pageGeoRefLayerUpdatesLocked = locked)
            )
        }

        log.debug { "Set AIP page georeference locked: $locked" }
    }

    override fun getReferencesForPattern(pattern: String, maxNumReferences: Int): List<AIPReference> {
        // The aerodrome-only filter is read from the current state on every call.
        return getAipDBManager().referencesForPattern(pattern, maxNumReferences, getAipModelState().value.selectOnlyAerodromePages)
    }

    override fun getReferenceForTitle(title: String): AIPReference? {
        return getAipDBManager().referenceForTitle(title)
    }

    override fun getReferencesForTitles(titles: List<String>): List<AIPReference> {
        val references = mutableListOf<AIPReference>()
        for (title in titles) {
            val reference = getAipDBManager().referenceForTitle(title)
            if (reference != null) {
                references.add(reference)
            } else {
                // Fails on the first unknown title, and nothing is returned for the titles already
                // found, so callers get all references or an exception.
                throw IllegalArgumentException("Reference for title '$title' does not exist.")
            }
        }
        return references.toList()
    }

    override fun getReferencesForChildId(childId: String): List<AIPReference> {
        return getAipDBManager().referencesForChildId(childId)
    }

    override fun getAllReferences(): List<AIPReference> {
        return getAipDBManager().getAllReferences()
    }

    override fun getAllPageReferencesWithOutdatedGeoRef(): List<AIPReference> {
        val allPageGeoRefs = getAipDBManager().getAllAIPPageGeoReferences().associateBy { it.info.permPageId }
        val allPages = getAipDBManager().getAllPages().associateBy { it.id }
        // Folders are dropped so that childId maps to page references only. With associateBy, the
        // last entry wins when a key repeats.
        val allPageReferences = getAipDBManager().getAllReferences().filter{ !it.isFolder }.associateBy { it.childId }

        val allPageReferencesWithOutdatedGeoRef = mutableListOf<AIPReference>()

        // A page counts as outdated when its modification date string differs in any way from the
        // one stored with its georeference, not only when it is newer. A missing page or missing
        // reference is logged and skipped, never thrown.
        for (r in allPageGeoRefs.values) {

            val p = allPages[r.info.permPageId]

            if (p != null) {
                if (p.modifIsoDate != r.info.modifIsoDate) {
                    val ref = allPageReferences[p.id]
                    if (ref != null) {
                        allPageReferencesWithOutdatedGeoRef.add(ref)
                    } else {
                        log.warn { "No reference for page ${p.headline} found." }
                    }
                }
            } else {
                log.warn { "Page for georeference with name '${r.name}' does not exist." }
            }
        }

        return allPageReferencesWithOutdatedGeoRef
    }

    /**
     * Needs at least four path entries so that index 2 exists. True only when entry 1 is titled
     * "AD Aerodromes" and entry 2's title starts with none of the listed prefixes. Folders and
     * pages are told apart by the callers through path length.
     */
    private fun isAerodromeFolderOrPageReference(pathToReference: List<AIPReference>): Boolean {
        if (pathToReference.size >= 4 &&
            pathToReference[1].title_en == "AD Aerodromes"
        ) {
            val title = pathToReference[2].title_en
            if (!(
                title.startsWith("AD 0") ||
                title.startsWith("AD 1") ||
                title.startsWith("AD 2 List of Aerodromes") ||
                title.startsWith("AD 3") ||
                title.startsWith("MIL-AD 1")
            )
            ) {
                return true
            }
        }

        return false
    }
    /**
     * Pages must lie deeper than the aerodrome folder level, so the path must be longer than 4,
     * while a folder must be exactly 4 long.
     */
    private fun isAerodromePageReference(reference: AIPReference, pathToReference: List<AIPReference>): Boolean {
        return !reference.isFolder &&
               pathToReference.size > 4 &&
               isAerodromeFolderOrPageReference(pathToReference)
    }

    private fun isDirectAerodromePageReference(reference: AIPReference, pathToReference: List<AIPReference>): Boolean {
        // Pages whose English title starts with "AD " count as aerodrome pages but not as direct
        // ones.
        return isAerodromePageReference(reference, pathToReference) && !reference.title_en.startsWith("AD ")
    }
    private fun isAerodromeFolderReference(reference: AIPReference, pathToReference: List<AIPReference>): Boolean {
        return reference.isFolder &&
                        pathToReference.size == 4 &&
                        isAerodromeFolderOrPageReference(pathToReference)
    }

    override fun isAerodromeFolderReference(reference: AIPReference): Boolean {
        return isAerodromeFolderReference(reference, getAipDBManager().pathToReference(reference))
    }

    override fun isAerodromePageReference(reference: AIPReference): Boolean {
        return isAerodromePageReference(reference, getAipDBManager().pathToReference(reference))
    }

    override fun isDirectAerodromePageReference(reference: AIPReference): Boolean {
        return isDirectAerodromePageReference(reference, getAipDBManager().pathToReference(reference))
    }


    override fun getClosestPageReference(reference: AIPReference?): AIPReference? {
        return getAipDBManager().closestPageReference(reference)
    }

    override fun getFolderChildIdForChildIndex(folderId: String, childIndex: Int): String? {
        return getAipDBManager().folderChildIdForChildIndex(folderId, childIndex)
    }

    override fun getThumbnailImage(id: String): ByteArray? {
        return getAipDBManager().thumbnailImage(id)?.image
    }

    private fun getHighResImage(id: String): ByteArray? {
        return getAipDBManager().highResImage(id)?.image
    }

    override fun setSelectOnlyAerodromePages(value: Boolean) {
        // Unlike the other state changes, this one leaves timestamp unchanged.
        _aipModelState.update {
            it.copy(
                selectOnlyAerodromePages = value
            )
        }
    }

    override fun selectFirstMatch(pattern: String) {
        // Asks for at most one match. No match leaves the selection unchanged.
        val references = getReferencesForPattern(pattern, 1)
        if (references.isNotEmpty()) {
            log.debug { "AIP page for pattern '$pattern' selected." }
            select(references.first())
        }
    }

    private fun selectPage(pageIndex: Int) {
        log.debug { "AIP page index $pageIndex selected." }
        val reference = getAipDBManager().referenceForPageIndex(pageIndex)
        if (reference != null) {
            select(reference)
        }
    }

    override fun selectFirstPage() {
        log.debug { "First AIP page selected." }
        selectPage(0)
    }

    override fun selectLastPage() {
        log.debug { "Last AIP page selected." }
        // Nothing is selected when there are no pages.
        val reference = getAipDBManager().referenceForMaxPageIndex()
        if (reference != null) {
            select(reference)
        }
    }

    override fun selectNextPage() {
        log.debug { "Next AIP page selected." }
        selectPageByOffset(1)
    }

    override fun selectPreviousPage() {
        log.debug { "Previous AIP page selected." }
        selectPageByOffset(-1)
    }

    override fun setPageRotationOfSelectedPage(rotationOffset: Int) {

        // Does nothing when no page is selected. Otherwise coroutineScope must already be set, or
        // `!!` throws a NullPointerException.
        _aipModelState.value.selection.page?.let { selectedPage ->

            coroutineScope!!.launch {
                try {
                    // The database is written before the state. If the write throws, the state
                    // keeps its old rotation and an error message is added instead.
                    getAipDBManager().updatePageRotation(rotationOffset, selectedPage.id)

                    _aipModelState.update {
                        it.copy(
                            timestamp = Clock.System.now(),
                            selection = it.selection.copy(
                                page = selectedPage.copy(rotationAngle = rotationOffset),
                            )
                        )
                    }
                } catch (e: Exception) {
                    addMessage(
                        type = AIPModelMessageType.ERROR,
                        title = "Page rotation",
                        text = "Could not rotate selected page to $rotationOffset˚."
                    )
                    log.error(e) { "Exception:" }
                }
            }
        }
    }

}
