/*
 * Connects the AIP page screen to the AIP, app and master models and, when map display is
 * supported, to a map model. Two coroutines launched in init feed every app and AIP model state
 * into one MutableStateFlow, and a changed AIP selection rebuilds the geo-reference editor and
 * refreshes the map overlay. Most user actions only call the AIP model, and its next state comes
 * back through the collector at the end of the file. The map overlay crops and exports the
 * selected page image into a private cache directory, and the last result is kept keyed by its
 * GeoInfo so an unchanged geo info reuses the bytes. Automatic offset alignment runs a discrete
 * minimizer over the pixel difference of two page images on the default dispatcher.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import androidx.compose.ui.graphics.ImageBitmap
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.AppModelState
import de.zalrarix.aipbrowserde.model.MapModel
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.GeoPoint
import de.zalrarix.aipbrowserde.model.aip.MoveHandlerImpl
import de.zalrarix.aipbrowserde.model.aip.PageGeoReferenceEditor
import de.zalrarix.aipbrowserde.model.aip.PageImageProvider
import de.zalrarix.aipbrowserde.model.aip.internal.DiscreteMinimizer
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.GeoRefType
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.createGeoChartAreaBoundary
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.toGeoCorners
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AerodromeLocation
import de.zalrarix.aipbrowserde.model.aip.internal.meta.GeoInfo
import de.zalrarix.aipbrowserde.model.aip.internal.normDiffValueOfRawArgbIntImageData
import de.zalrarix.aipbrowserde.supportMapDisplay
import de.zalrarix.compose.images.ImageFactoryService
import de.zalrarix.core.logging.logging
import de.zalrarix.system.StorageService
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

private val log = logging()

private val mapSelection1 = "Streets"

private val mapSelection2 = "Satellite"

private val defaultMapSelection: String = mapSelection1

/**
 * The given scope owns both collector coroutines and every autoAdjustImageOffset job, so they run
 * as long as that scope does.
 */
class AIPPageViewModelImpl(private val scope: CoroutineScope) : AIPPageViewModel, KoinComponent {
    private val storageService: StorageService by inject()
    private val masterModel: MasterModel by inject()
    private val appModel: AppModel by inject()
    private val aipModel: AIPModel by inject()

    private val ifs: ImageFactoryService by inject()

    /**
     * Internal so the collector classes below can write to it; callers only get the read-only
     * viewModelState.
     */
    internal val _viewModelState: MutableStateFlow<AIPPageViewModelState> = MutableStateFlow(defaultAIPPageViewModelState())

    override val viewModelState: StateFlow<AIPPageViewModelState> = _viewModelState.asStateFlow()

    /**
     * Stays null unless supportMapDisplay was set at construction, and every map call goes through
     * ?. so the page works without a map.
     */
    override var mapModel: MapModel? = null
        private set

    private val markerSize = 20f

    /**
     * Holds one exported cropped image; updateMap reuses it only while its geoInfo equals that of
     * the selected page's geo reference.
     */
    private data class CroppedImageCache(
        val geoInfo: GeoInfo,
        val croppedImagePaths: Map<Path, ByteArray>
    )

    /**
     * Target directory for cropped exports; null when map display is off or the storage service
     * returns no path, and updateMap dereferences it with !!.
     */
    private var geoImageCache: Path? = null

    init {
        if (supportMapDisplay) {
            val tmpMapModel by inject<MapModel>()
            requireNotNull(tmpMapModel)
            // At this point the state is still the default, so the map starts with
            // defaultMapSelection.
            tmpMapModel.setMapSelection(_viewModelState.value.mapSelection)
            mapModel = tmpMapModel
            geoImageCache = storageService.privateStoragePath("cache")?.let { Path(it) }
            // showMap is taken from isActive once, at construction.
            _viewModelState.update {
                it.copy(
                    showMap = tmpMapModel.isActive
                )
            }
        }

        // Each emission of the app and AIP model states is handed to the collectors below until
        // the scope is cancelled.
        scope.launch {
            appModel.appModelState.collect(AppModelStateCollector(this@AIPPageViewModelImpl))
        }
        scope.launch {
            aipModel.aipModelState.collect(AIPModelStateCollector(this@AIPPageViewModelImpl))
        }
    }

    /**
     * Reads the models' current values, so the initial state and the state set by dispose match
     * the models at the moment of the call; it runs while _viewModelState is initialised and so
     * relies only on the injected models declared above.
     */
    private fun defaultAIPPageViewModelState() =
        AIPPageViewModelState(
            aipVariant = aipModel.aipModelState.value.aipVariant,
            isUpdatingDatabase = aipModel.aipModelState.value.isUpdatingDatabase,
            primaryDevice = appModel.appModelState.value.primaryDevice,
            selection = AIPModelSelection(),
            editor = PageGeoReferenceEditor(),
            showGeoRefEditor = false,
            showChartOverlay = true,
            mapSelection = defaultMapSelection,
            showMap = false
        )

    override val pageImageProvider: PageImageProvider get() = aipModel.pageImageProvider

    override val supportExpertFunctions: Boolean
        get() = masterModel.supportExpertFunctions

    /**
     * Builds a filled editor only when the editor is shown and the selection has a reference, page
     * and page image and is an aerodrome page; otherwise the editor is empty. Any exception from
     * building the editor or from updateMap still stores the selection, but with an empty editor,
     * and is only logged.
     */
    internal fun updatePageGeoReferenceEditor(selection: AIPModelSelection, showGeoRefEditor: Boolean, isNewPage: Boolean) {
        try {
            log.debug { "AIP model selection changed." }
            val editor = if (showGeoRefEditor && selection.reference != null && selection.page != null
                && selection.pageImage != null
                && aipModel.isAerodromePageReference(selection.reference)
            ) {
                PageGeoReferenceEditor(
                    activePage = selection.page,
                    activeReferenceTitleEn = selection.reference.title_en,
                    activePageImage = selection.pageImage,
                    activeOrigChecksumHexValue = selection.origChecksumHexValue,
                    activeOrigChecksumAlgorithm = selection.origChecksumAlgorithm,
                    currentPageGeoReference = selection.pageGeoReference,
                    activeAerodromeLocation = getAerodromeLocation(selection.reference)?.let { toGeoPoint(it) }
                )
            } else {
                PageGeoReferenceEditor()
            }
            _viewModelState.update {
                it.copy(
                    selection = selection,
                    editor = editor
                )
            }
            // The map accepts edits only while the editor is shown and geo-reference updates of
            // the page are not locked.
            mapModel?.setEditable(showGeoRefEditor && !selection.pageGeoReferenceUpdatesLocked)
            // isNewPage decides whether updateMap first recentres and rescales the map.
            if (supportMapDisplay) updateMap(isNewPage)
        } catch (e: Exception) {
            _viewModelState.update {
                it.copy(
                    selection = selection,
                    editor = PageGeoReferenceEditor()
                )
            }
            log.error(e) { "Exception:" }
        }
    }

    /**
     * Unlocking a page that has no geo reference yet calls setCurrentGeoReference with the
     * interface's default shifts, so the editor's current reference is written to the model.
     */
    override fun setPageGeoReferenceUpdatesLocked(locked: Boolean) {
        aipModel.setPageGeoReferenceUpdatesLocked(locked)
        if (!locked && aipModel.aipModelState.value.selection.pageGeoReference == null) {
            setCurrentGeoReference()
        }
    }

    /**
     * Shifts are relative to the stored offset: offset (5, -3) with shift (2, 2) becomes (7, -1).
     */
    override fun setCurrentDeprecatedHighResImageOffset(shiftX: Int, shiftY: Int) {
        aipModel.setDeprecatedHighResImageOffsetOfSelectedPage(
            aipModel.aipModelState.value.selection.deprecatedPageImageXOffset + shiftX,
            aipModel.aipModelState.value.selection.deprecatedPageImageYOffset + shiftY,
        )
    }

    override fun autoAdjustImageOffset() {
        // Decoding both images and the repeated full-image comparisons run on Dispatchers.Default;
        // the job ends early if either image is missing.
        scope.launch(Dispatchers.Default) {
            val ams = aipModel.aipModelState.value.selection
            if (ams.pageImage == null || ams.deprecatedPageImage == null) return@launch

            // The page is dereferenced with !!, so a selection with a page image is expected to
            // have a page; the dep- prefix gives the second image an id distinct from the first.
            val refImageBytes = pageImageProvider.pageBytesToImgBytes(ams.pageImage, ams.page!!.id)
            val cmpImageBytes = pageImageProvider.pageBytesToImgBytes(ams.deprecatedPageImage, "dep-" + ams.page!!.id)

            val refImage = ifs.imageBitmapFromBytes(refImageBytes)
            val cmpImage = ifs.imageBitmapFromBytes(cmpImageBytes)

            // One ARGB Int per pixel, so each array holds width times height entries of its own
            // image.
            val refImageData = IntArray(refImage.width * refImage.height)
            val cmpImageData = IntArray(cmpImage.width * cmpImage.height)

            refImage.readPixels(refImageData)
            cmpImage.readPixels(cmpImageData)

            // Search the offset within these bounds that minimizes the difference between both images.
            val lowerBounds = intArrayOf(-100, -100)
            // The search is limited to ±100 pixels on each axis. It starts from the page's current
            // offset and searches ±10 pixels around it per step, so an offset further than 100
            // pixels off cannot be reached.
            val upperBounds = intArrayOf(100, 100)
            // The search starts from the page's current stored offset, read from the model state
            // again.
            val selection = aipModel.aipModelState.value.selection
            val parameters =
                intArrayOf(
                    selection.deprecatedPageImageXOffset,
                    selection.deprecatedPageImageYOffset
                )
            // The objective is evaluated for each candidate (x, y) offset the minimizer tries.
            val minimizer =
                DiscreteMinimizer(lowerBounds = lowerBounds, upperBounds = upperBounds) { params ->
                    objectiveFunction(refImageData, refImage, cmpImageData, cmpImage, params)
                }
            minimizer.minimize(parameters = parameters, delta = 10)
            // parameters is read back after minimize, so the offset stored in the model is
            // whatever the minimizer left in that array.
            aipModel.setDeprecatedHighResImageOffsetOfSelectedPage(parameters[0], parameters[1])
            log.debug { "Optimal image offset = (${parameters[0]}, ${parameters[1]})." }
        }
    }

    /**
     * Lower values mean a closer match; both images' sizes are passed so images of different size
     * can be compared at the offset in parameters.
     */
    private suspend fun objectiveFunction(
        refImageData: IntArray, refImage: ImageBitmap, cmpImageData: IntArray, cmpImage: ImageBitmap, parameters: IntArray
    ): Double {
        return normDiffValueOfRawArgbIntImageData(
            refImageData, refImage.width, refImage.height,
            cmpImageData, cmpImage.width, cmpImage.height,
            parameters[0], parameters[1]
        )
    }

    /**
     * Applies the page image offset as a shift to the geo reference, so crop box and reference
     * points move by the same pixels as the image.
     */
    override fun syncGeoReferenceWithImageOffset() {
        aipModel.aipModelState.value.selection.let {
            setCurrentGeoReference(it.deprecatedPageImageXOffset, it.deprecatedPageImageYOffset)
        }
    }

    override fun clearCurrentGeoReference() {
        aipModel.setGeoReferenceOfSelectedPage(null)
    }

    /**
     * Nothing changes when the editor yields no guess; otherwise the guess is stored and the map
     * is recentred.
     */
    override fun setGuessForPageGeoReference(numPoints: Int) {
        viewModelState.value.editor.getGuessOfPageGeoReference(numPoints)?.let { newPageGeoReference ->
            aipModel.setGeoReferenceOfSelectedPage(newPageGeoReference)
            resetCenterLocationAndScale()
        }
    }

    /**
     * Does nothing when the editor has no current reference. A zero shift stores the reference
     * unchanged; otherwise crop box and every reference point move together, e.g. shift (3, -2)
     * turns cropMinX 100 into 103 and a point at (250, 400) into (253, 398).
     */
    override fun setCurrentGeoReference(shiftX: Int, shiftY: Int) {
        _viewModelState.value.editor.currentPageGeoReference?.let { currentPageGeoReference ->
            if (shiftX == 0 && shiftY == 0) {
                aipModel.setGeoReferenceOfSelectedPage(currentPageGeoReference)
            } else {
                val newInfo: GeoInfo = currentPageGeoReference.info.let {
                    it.copy(
                        cropMinX = it.cropMinX + shiftX,
                        cropMinY = it.cropMinY + shiftY,
                        cropMaxX = it.cropMaxX + shiftX,
                        cropMaxY = it.cropMaxY + shiftY
                    )
                }
                val newRefPoints = currentPageGeoReference.refPoints.map {
                    it.copy(
                        x = it.x + shiftX,
                        y = it.y + shiftY
                    )
                }
                aipModel.setGeoReferenceOfSelectedPage(
                    currentPageGeoReference.copy(
                        info = newInfo,
                        refPoints = newRefPoints.toPersistentList()
                    )
                )
            }
        }
    }

    override fun selectNextPage() {
        aipModel.selectNextPage()
    }

    override fun selectPreviousPage() {
        aipModel.selectPreviousPage()
    }

    override fun setPageRotationOfSelectedPage(rotationOffset: Int) {
        aipModel.setPageRotationOfSelectedPage(rotationOffset)
    }

    override fun exportSelectedPages() {
        aipModel.exportSelectedPages()
    }

    /**
     * The editor is rebuilt with the new flag before the flag is stored, and it counts as a new
     * page, so the map is recentred as well.
     */
    override fun setShowGeoRefEditor(showGeoRefEditor: Boolean) {
        updatePageGeoReferenceEditor(aipModel.aipModelState.value.selection, showGeoRefEditor, true)
        _viewModelState.update {
            it.copy(
                showGeoRefEditor = showGeoRefEditor
            )
        }
    }

    override fun isAerodromeFolderReference(reference: AIPReference): Boolean = aipModel.isAerodromeFolderReference(reference)

    /**
     * This getter and the setter below are passed as function references to the move handler,
     * which reads and writes the selected page's geo reference through the AIP model.
     */
    internal fun pageGeoReference(): AIPPageGeoReference? = aipModel.aipModelState.value.selection.pageGeoReference

    internal fun setGeoReferenceOfSelectedPage(pageGeoReference: AIPPageGeoReference?) {
        aipModel.setGeoReferenceOfSelectedPage(pageGeoReference)
    }

    private val _moveHandler: MoveHandlerImpl =
        MoveHandlerImpl(::pageGeoReference, ::setGeoReferenceOfSelectedPage, markerSize)

    /**
     * Returns the move handler's result for this gesture.
     */
    override fun move(deviceX: Float, deviceY: Float, painterX: Float, painterY: Float, gestureId: Int): Boolean =
        _moveHandler.move(deviceX, deviceY, painterX, painterY, gestureId)

    private var croppedImageCache: CroppedImageCache? = null

    /**
     * Shows the selected aerodrome page as a georeferenced image on the map. It reuses the cached
     * crop when the geo info is unchanged and otherwise exports a new PNG crop. It removes the
     * image when the page has no geo reference, is not an aerodrome page, or its resolved image is
     * missing or not consistent with its geo reference.
     */
    private fun updateMap(isNewPage: Boolean) {
        if (isNewPage) resetCenterLocationAndScale()

        _viewModelState.value.selection.let { selection ->
            if (selection.pageGeoReference != null
                && selection.reference != null
                && aipModel.isAerodromePageReference(selection.reference)
            ) {
                val geoInfo = selection.pageGeoReference.info
                // The boundary is computed again on every call, including the cached path, so the
                // corners always follow the current reference.
                val geoChartAreaBoundary = createGeoChartAreaBoundary(selection.pageGeoReference)

                croppedImageCache?.let { croppedImageCache ->
                    if (croppedImageCache.geoInfo == geoInfo) {
                        mapModel?.setGeoImage(
                            croppedImageCache.croppedImagePaths.keys.first().name,
                            croppedImageCache.croppedImagePaths.values.first(),
                            geoChartAreaBoundary.toGeoCorners(),
                            true
                        )
                        return
                    }
                }
                // The image is resolved by the permanent page id stored in the geo info, not by
                // the selected page.
                aipModel.getResolvedPageImage(geoInfo.permPageId).let {
                    if (it.pageImage != null && it.pageGeoReferenceIsConsistent) {
                        val messagelist = mutableListOf<AIPModelMessage>()
                        val icaoExtracts = aipModel.getAerodromeICAOExtracts(geoInfo.permPageId)
                        val nativeBaseName ="tmpExportImage"
                        val (croppedImageChecksumHexValue, croppedImagePaths) = aipModel.exportCroppedGeoreferencedPageImage(
                            baseName = nativeBaseName,
                            icaoCode = icaoExtracts.icaoCode,
                            exportDir = geoImageCache!!,
                            pageImageBytes = it.pageImage,
                            geoRef = selection.pageGeoReference,
                            geoRefType = GeoRefType.PNG,
                            messagelist = messagelist
                        )
                        // A null checksum means nothing was exported; the previous cache and map
                        // image are then left as they were.
                        if (croppedImageChecksumHexValue != null) {
                            // Exactly one exported file is required because only the first path
                            // and its bytes are handed to the map and cached.
                            require(croppedImagePaths.size == 1)
                            croppedImageCache = CroppedImageCache(geoInfo, croppedImagePaths)

                            mapModel?.setGeoImage(
                                croppedImagePaths.keys.first().name,
                                croppedImagePaths.values.first(),
                                geoChartAreaBoundary.toGeoCorners(),
                                true
                            )
                        }
                    } else {
                        croppedImageCache = null
                        mapModel?.disposeGeoImage()
                    }
                }
            } else {
                croppedImageCache = null
                mapModel?.disposeGeoImage()
            }
        }
    }

    /**
     * The map gets the value read back from the updated state.
     */
    override fun setShowChartOverlay(showChartOverlay: Boolean) {
        _viewModelState.update {
            it.copy(
                showChartOverlay = showChartOverlay
            )
        }
        mapModel?.setShowChartOverlay(_viewModelState.value.showChartOverlay)
    }

    /**
     * Any value other than mapSelection1 switches back to mapSelection1, e.g. Streets becomes
     * Satellite and Satellite becomes Streets.
     */
    override fun toggleMapSelection() {
        _viewModelState.update {
            if (it.mapSelection == mapSelection1) {
                it.copy(
                    mapSelection = mapSelection2
                )
            } else {
                it.copy(
                    mapSelection = mapSelection1
                )
            }
        }
        mapModel?.setMapSelection(_viewModelState.value.mapSelection)
    }

    override fun removePeephole() {
        mapModel?.removePeephole()
    }

    /**
     * Looks up the location by the ICAO code extracted from the reference; null when the model
     * state knows no location for that code. The require throws for non-aerodrome references, so
     * callers check first.
     */
    private fun getAerodromeLocation(reference: AIPReference): AerodromeLocation? {
        require(aipModel.isAerodromePageReference(reference)) { "This is not a aerodrome page reference." }

        val icaoExtracts = aipModel.getAerodromeICAOExtracts(reference)

        return aipModel.aipModelState.value.aerodromeLocations[icaoExtracts.icaoCode]
    }

    /**
     * GeoPoint takes longitude before latitude.
     */
    private fun toGeoPoint(aerodromeLocation: AerodromeLocation): GeoPoint = GeoPoint(aerodromeLocation.longitude, aerodromeLocation.latitude)

    /**
     * For an aerodrome page whose invScale exceeds 1, centres on the aerodrome with scale 0.5 /
     * invScale, e.g. invScale 20000 gives 0.000025; in every other case, including an unknown
     * location, the map's own reset is used.
     */
    override fun resetCenterLocationAndScale() {
        _viewModelState.value.selection.let { selection ->
            if (selection.pageGeoReference != null
                && selection.reference != null
                && selection.pageGeoReference.info.invScale > 1
                && aipModel.isAerodromePageReference(selection.reference)
            ) {
                getAerodromeLocation(selection.reference)?.let { aerodromeLocation ->
                    mapModel?.setCenterLocation(aerodromeLocation.longitude, aerodromeLocation.latitude)
                    mapModel?.setScale(1.0 / selection.pageGeoReference.info.invScale * 0.5)
                    // Returning here skips the map's default reset below.
                    return
                }
            }
            mapModel?.resetCenterLocationAndScale()
        }
    }

    override fun zoomInOnMap() {
        mapModel?.zoomInOnMap()
    }

    override fun zoomOutOnMap() {
        mapModel?.zoomOutOnMap()
    }

    /**
     * Only the state is reset; the collectors launched in init keep running in scope.
     */
    override fun dispose() {
        _viewModelState.update {
            defaultAIPPageViewModelState()
        }
    }

}

/**
 * Copies the primary device of each app model state into the view model state.
 */
private class AppModelStateCollector(private val viewModel: AIPPageViewModelImpl) : FlowCollector<AppModelState> {
    override suspend fun emit(value: AppModelState) {
        viewModel._viewModelState.update { it.copy(primaryDevice = value.primaryDevice) }
    }
}

/**
 * Copies variant and update flag of each AIP model state. A changed selection rebuilds the editor;
 * another reference counts as a new page.
 */
private class AIPModelStateCollector(private val viewModel: AIPPageViewModelImpl) : FlowCollector<AIPModelState> {
    override suspend fun emit(value: AIPModelState) {
        // old is captured before the update so the comparison and the editor flag refer to the
        // state before this emission.
        val old = viewModel._viewModelState.value
        viewModel._viewModelState.update { it.copy(aipVariant = value.aipVariant, isUpdatingDatabase = value.isUpdatingDatabase) }
        // Selections are compared by equality, so any changed field, not just another page,
        // rebuilds the editor.
        if (old.selection != value.selection) {
            // The page counts as new when the reference ids differ, including a change between
            // null and a reference.
            viewModel.updatePageGeoReferenceEditor(
                value.selection, old.showGeoRefEditor, old.selection.reference?.refId != value.selection.reference?.refId
            )
        }
    }
}
