package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.SelectionResult
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.aipTypeOfPermId
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.core.logging.Logger
import kotlinx.collections.immutable.toPersistentList
import kotlinx.io.files.Path
import org.koin.core.component.KoinComponent

class AIPModelImpl : AIPModel, KoinComponent {
    companion object {
        private val log = Logger<AIPModelImpl>()
    }

    /**
     * Must be initialised before a page is selected, because a lateinit read throws.
     */
    private lateinit var aipMetaModelWrapper: AIPMetaModelWrapper

    /**
     * Selects a page inside one database transaction, fetching the page and its high-res image
     * when they are missing or stale. A pass is repeated only when a geo-reference exists but does
     * not match the image.
     */
    private fun doSelectPage(reference: AIPReference): SelectionResult =
        aipDBManager.runInsideTransactionWithResult {
            var iteration = 1
            // With the loop test iteration < maxIterations, the body runs at most twice (iteration
            // 1 and 2).
            val maxIterations = 3
            val messages = ArrayList<AIPModelMessage>()
            var geoReference: AIPPageGeoReference? = null
            var page: AIPPage? = null
            var highResImageData: ByteArray? = null
            var isConsistent = false
            var ready = false
            var result: SelectionResult? = null
            do {
                // Only the messages of the last pass reach the result.
                messages.clear()

                reference.parentId?.let { parentId ->
                    resolveFolder(parentId)
                }

                val latestKnownEffectiveIsoDate =
                    aipDBManager.latestKnownEffectiveIsoDate(aipTypeOfPermId(reference.childId))

                page = aipDBManager.page(reference.childId)

                val isPageNull = page == null
                // A missing page date or latest-known date counts as not outdated.
                val isPageOutdated = page?.let { aipPage ->
                    latestKnownEffectiveIsoDate?.let { latestDate ->
                        aipPage.effectiveIsoDate < latestDate
                    } ?: false
                } ?: false

                // On the second pass the page is always re-resolved, even if it looked current.
                val isPageUpdateNeeded = isPageNull || isPageOutdated || iteration > 1
                if (isPageUpdateNeeded) {
                    if (isPageNull) {
                        // A page fetched for the first time gets rotation offset 0. A known page
                        // keeps its stored rotation, or 0 if none is stored.
                        resolvePage(reference.childId, rotationOffset = 0)
                    } else {
                        resolvePage(
                            reference.childId,
                            aipMetaModelWrapper.pageRotations[reference.childId]?.rotationOffset ?: 0
                        )
                    }
                    // the page has been updated
                    page = aipDBManager.page(reference.childId)
                }

                val coreModelChecksumHexValue =
                    aipMetaModelWrapper.getPageImageMetadata(reference.childId)?.checksumHexValue
                val storedImageOriginalChecksumHexValue =
                    aipDBManager.highResImageOrigChecksum(reference.childId)?.checksumHexValue
                // With no checksum in the core model, the stored image is taken as current.
                val checksumHexValueIsLatest = coreModelChecksumHexValue == null ||
                        coreModelChecksumHexValue == storedImageOriginalChecksumHexValue

                var highResImage = aipDBManager.highResImage(reference.childId)
                val isHighResImageNull = highResImage == null
                val isHighResImageOutdated = highResImage?.let { image ->
                    page?.let { aipPage ->
                        image.modifIsoDate < aipPage.modifIsoDate
                    } ?: false
                } ?: false

                var highResImageLoadingError = false
                // On the second pass the high-res image is always reloaded, since the first one
                // did not match the geo-reference.
                if (isHighResImageNull || isHighResImageOutdated || !checksumHexValueIsLatest || iteration > 1) {
                    if (isHighResImageNull) {
                        log.debug { "Loading high-res image '${reference.title_en}' because it does not exist yet." }
                    }
                    if (isHighResImageOutdated) {
                        log.debug { "Updating high-res image '${reference.title_en}' because it may be outdated." }
                    }
                    // Kept before the delete so that the old image can be moved to the deprecated
                    // images.
                    val previousHighResImage = highResImage
                    aipDBManager.deleteHighResImage(reference.childId)
                    loadPageHighResImageFromServer(reference)
                    highResImage = aipDBManager.highResImage(reference.childId)
                    // A load that stores nothing leaves highResImage null, which marks an error.
                    highResImageLoadingError = highResImage == null
                    if (page != null && previousHighResImage != null) {
                        // previous high-res image existed, it is thus replaced by a new high-res image
                        log.debug { "Updating deprecated high-res image for '${reference.title_en}'." }
                        // the previous high-res image is moved to the deprecated high-res images
                        previousHighResImage.let { deprecatedHighResImageOld ->
                            aipDBManager.insertOrReplaceDeprecatedHighResImage(
                                id = deprecatedHighResImageOld.id,
                                effectiveIsoDate = deprecatedHighResImageOld.effectiveIsoDate,
                                modifIsoDate = deprecatedHighResImageOld.modifIsoDate,
                                image = deprecatedHighResImageOld.image
                            )
                        }
                        messages.add(
                            AIPModelMessage(
                                AIPModelMessageType.INFO,
                                "Page loading",
                                "Page '${reference.title_en}' was recently updated."
                            )
                        )
                    } else {
                        log.debug { "No update of deprecated high-res image for '${reference.title_en}' needed." }
                    }
                } else {
                    log.debug { "No update of '${reference.title_en}' needed." }
                }

                val thumbImageData = aipDBManager.thumbnailImage(reference.childId)?.image
                highResImageData = highResImage?.image
                val deprecatedHighResImage = aipDBManager.deprecatedHighResImage(reference.childId)
                val deprecatedHighResImageData = deprecatedHighResImage?.image
                // Falls back to the thumbnail. Both may be null.
                val imageData = highResImageData ?: thumbImageData
                // Reset every pass so no geo-reference or consistency result carries over from the
                // first pass.
                geoReference = null
                isConsistent = false

                if (highResImageData != null) {
                    page?.let { aipPage ->
                        val pageGeoInfo = aipDBManager.pageGeoInfo(aipPage.id)
                        if (pageGeoInfo != null) {
                            geoReference = asAIPPageGeoReference(pageGeoInfo)
                            // The rotation from the geo info wins. It is applied to the in-memory
                            // page and written back to the database.
                            if (aipPage.rotationOffset != pageGeoInfo.rotationOffset) {
                                page = aipPage.copy(rotationOffset = pageGeoInfo.rotationOffset)
                                aipDBManager.updatePageRotation(
                                    pageGeoInfo.rotationOffset.toInt(),
                                    pageGeoInfo.id
                                )
                            }
                            isConsistent = areConsistent(
                                page ?: error("page is unexpectedly null"),
                                geoReference ?: error("geoReference is unexpectedly null"),
                                highResImageData,
                                messages
                            )
                        }
                    }
                } else {
                    // Without a high-res image no geo-reference is read, so this pass always
                    // produces a result.
                    messages.add(
                        AIPModelMessage(
                            AIPModelMessageType.ERROR,
                            "Page loading",
                            "Using image with reduced resolution for '${
                                title(
                                    reference,
                                    aipModelState.value.language
                                )
                            }'"
                        )
                    )
                }

                // A failed high-res load or a still missing page is reported as needing a database
                // update.
                if (highResImageLoadingError || page == null) {
                    databaseUpdateNecessary(messages, true)
                }

                val originalChecksum = page?.let { aipPage ->
                    imageData?.let {
                        // This assumes a stored checksum exists whenever a page and image data are
                        // present; a missing one throws.
                        aipDBManager.highResImageOrigChecksum(aipPage.id)!!
                    }
                }
                // A result is built when there is no geo-reference, when it is consistent, or on
                // the second pass. Only an inconsistent geo-reference on the first pass causes a
                // retry.
                if (geoReference == null || isConsistent || iteration > 1) {
                    result = SelectionResult(
                        pageSelection = AIPModelSelection(
                            referenceSelection = reference,
                            parentReferences = aipDBManager.pathToReference(reference).toPersistentList(),
                            pageSelection = page,
                            thumbImageData = thumbImageData,
                            imageData = imageData,
                            imageOrigChecksumHexValue = originalChecksum?.checksumHexValue,
                            imageOrigChecksumAlgorithm = originalChecksum?.checksumAlgorithm,
                            formationInfoSelection = geoReference,
                            proj4jsComputingValue = isConsistent,
                            fullResolution = true,
                            deprecatedFullResolutionImageData = deprecatedHighResImageData,
                            deprecatedFullResImageXOffset = deprecatedHighResImage?.xOffset?.toInt()
                                ?: 0,
                            deprecatedFullResImageYOffset = deprecatedHighResImage?.yOffset?.toInt()
                                ?: 0,
                        ),
                        messageList = messages.toPersistentList()
                    )
                    ready = true
                }
                iteration++
            } while (!ready && iteration < maxIterations) //wait for Geo-Reference
            // Never null here: the second pass always sets the result.
            return@runInsideTransactionWithResult result!!
        }

    private data class ExportResult(
        val targetPath: Path?,
        val messagelist: List<AIPModelMessage>
    )

    private data class GeoReferenceUpdate(val pageId: String, val geoReference: AIPPageGeoReference?)
}
