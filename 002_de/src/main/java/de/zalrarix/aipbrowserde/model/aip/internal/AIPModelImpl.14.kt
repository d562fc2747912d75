package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AIPPageGeoReference
import de.zalrarix.core.images.getMetadata
import de.zalrarix.core.logging.Logger
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class AIPModelImpl() : AIPModel, KoinComponent {

    companion object {
        /**
         * Shared by all instances; use before assignment throws.
         */
        private lateinit var log: Logger
    }

    private val _aipModelState = MutableStateFlow(AIPModelState())


    // == SHORT-HANDS =================================================================================================

    private val youWereBlockedFilterText = "You were blocked"
    private val youWereBlockedMessage = AIPModelMessage(
            AIPModelMessageType.ERROR, "You were blocked!", buildString {
                append("The server has blocked you. Please wait with further ")
                append("requests for a day.<br> If you are in doubt, please contact the FAQ ")
                append("on <i>here comes the link you definitely do not want Google too see again!</i><br><br> ")
                append("If everything does not work by then, please send an email to ")
                append("<i>Here comes an e-mail address at Google: contact@mail.example, just contact me</i>. ")
                append("This email address is visible to Google that much that ")
                append("it will receive all spam they can find in the shortest time possible!")
            }
    )


    // == DB MANAGEMENT ===============================================================================================

    private var coroutineScope: CoroutineScope? = null

    private lateinit var aipMetaModelWrapper: AIPMetaModelWrapper


    // == INITIALIZATION ==============================================================================================

    private var _aipDBManager: AIPDBManager? = null

    private var needsInitialization = false

    override fun dispose() {
        try {
            // Set before the disposal steps, so it stays set even if one of them throws.
            needsInitialization = true
            _aipDBManager?.dispose()
            getPageImageProvider().clear()
            _aipModelState.update { AIPModelState() }
        } catch (e: Exception) {
            log.error(e) { "Error disposing AIP model state." }
        }
    }


    // == DEPRECATED IMAGE VERSION ====================================================================================

    override fun setDeprecatedHighResImageOffsetOfSelectedPage(xOffset: Int, yOffset: Int) {
        val page = _aipModelState.value.selection.page ?: return
        // The `!!` throws when no scope is set. The state changes only after the store write
        // succeeds. A failure becomes a user-visible message instead.
        coroutineScope!!.launch {
            try {
                getAipDBManager().updateDeprecatedHighResImageOffset(xOffset, yOffset, page.id)
                // Every state change passes the current time as the first copy argument.
                _aipModelState.update { it.copy(
                        Clock.System.now(),
                        selection = it.selection.copy(
                                deprecatedHighResImageOffsetX = xOffset,
                                deprecatedHighResImageOffsetY = yOffset,
                        )
                ) }
                log.debug { "Deprecated high-res image offset set to ($xOffset, $yOffset)" }
            } catch (e: Exception) {
                addMessage(AIPModelMessageType.ERROR, "Page offset", "Could not set offset of deprecated version of selected page.")
                log.error(e) { "Exception:" }
            }
        }
    }


    // == GEOREFERENCES ===============================================================================================

    private class GeoReferenceUpdate(
            val aipPagePermId: String,
            val geoReference: AIPPageGeoReference?
    )

    /**
     * GeoReferenceUpdate has no equals, so each new instance is a new value and is emitted even if
     * its fields repeat.
     */
    private val _geoReferenceUpdateState = MutableStateFlow<GeoReferenceUpdate?>(null)

    private fun setGeoReferenceOfPage(pagePermId: String, geoReference: AIPPageGeoReference?) {
        getAipDBManager().setGeoReferenceOfPage(pagePermId, geoReference)
        /**
         * The store write always happens. The selection state changes only when the given page is
         * the one currently selected.
         */
        if (_aipModelState.value.selection.page?.id ?: "" == pagePermId) {
            _aipModelState.update { it.copy(
                    Clock.System.now(),
                    selection = it.selection.copy(pageGeoReference = geoReference)
            ) }
        }
    }

    private fun isValid(geoReference: AIPPageGeoReference): Boolean {
        val geoRefInfo = geoReference.info
        // The crop rectangle must lie inside the page image with inclusive edges, and min must be
        // strictly below max on both axes, so the rectangle is never empty.
        val cropCoordsAreValid =
                       0 <= geoRefInfo.cropMinX     && geoRefInfo.cropMinX <= geoRefInfo.pageImgWidth
                    && 0 <= geoRefInfo.cropMaxX     && geoRefInfo.cropMaxX <= geoRefInfo.pageImgWidth
                    && geoRefInfo.cropMinX          <  geoRefInfo.cropMaxX
                    && 0 <= geoRefInfo.cropMinY     && geoRefInfo.cropMinY <= geoRefInfo.pageImgHeight
                    && 0 <= geoRefInfo.cropMaxY     && geoRefInfo.cropMaxY <= geoRefInfo.pageImgHeight
                    && geoRefInfo.cropMinY          <  geoRefInfo.cropMaxY
        // Every reference point must lie inside the crop rectangle, edges included. An empty point
        // list passes.
        var refPointsAreValid = true
        for (refPoint in geoReference.refPoints) {
            refPointsAreValid = refPointsAreValid
                    && geoRefInfo.cropMinX <= refPoint.x && refPoint.x <= geoRefInfo.cropMaxX
                    && geoRefInfo.cropMinY <= refPoint.y && refPoint.y <= geoRefInfo.cropMaxY
        }
        return cropCoordsAreValid && refPointsAreValid
    }

    private fun areConsistent(aipPage: AIPPage, geoReference: AIPPageGeoReference,
        encodedHighResImageBytes: ByteArray,
        messages: MutableList<AIPModelMessage>
    ): Boolean {
        log.debug {
            "Check page georeference consistency."
        }
        val storedImageOriginalChecksumHexValue = getAipDBManager()
                                                  .highResImageOrigChecksum(aipPage.id)!!.checksumHexValue
        val geoRefChecksumHexValue = geoReference.info.checksumHexValue

        val metadata = getMetadata(encodedHighResImageBytes)

        val modifIsoDateValid = aipPage.modifIsoDate == geoReference.info.modifIsoDate
        val checksumHexValueValid =
                storedImageOriginalChecksumHexValue == geoRefChecksumHexValue
        // The page offset is converted to Int before comparing, so both sides compare as Int.
        val rotationOffsetValid = aipPage.rotationOffset.toInt() == geoReference.info.rotationOffset
        // For 90 and 270 the image width and height are compared crosswise. Example: a 1000x1400
        // image needs georef width 1400 and height 1000. Any other rotation value fails.
        val pageWidthHeightValid =
                ((geoReference.info.rotationOffset == 0 || geoReference.info.rotationOffset == 180)
                            && metadata.width == geoReference.info.pageImgWidth
                            && metadata.height == geoReference.info.pageImgHeight)
                || ((geoReference.info.rotationOffset == 90 || geoReference.info.rotationOffset == 270)
                            && metadata.height == geoReference.info.pageImgWidth
                            && metadata.width == geoReference.info.pageImgHeight)
        val valid =
                modifIsoDateValid && checksumHexValueValid && rotationOffsetValid && pageWidthHeightValid
        // One line is appended per failed check, so several differences can appear in one message.
        if (!valid) {
            var message = "Georeference information of page '${aipPage.headline}' is inconsistent."
            if (!modifIsoDateValid) {
                message += "<br> - Modification dates differ:<br>"
                message += "(page) " + aipPage.modifIsoDate +
                           " != (georef) " + geoReference.info.modifIsoDate + "."
            }
            if (!checksumHexValueValid) {
                message += "<br> - Image checksums differ:<br>"
                message += "(stored) " + storedImageOriginalChecksumHexValue +
                           ",<br>(georef) " + geoRefChecksumHexValue + "."
            }
            if (!rotationOffsetValid) {
                message += "<br> - Rotation offsets differ:<br>"
                message += "(page) " + aipPage.rotationOffset +
                        " != (georef) " + geoReference.info.rotationOffset + "."
            }
            if (!pageWidthHeightValid) {
                message += "<br> - Page width or height differ."
            }
            messages.add(
                    AIPModelMessage(AIPModelMessageType.ERROR, "Georeference", message))
        }
        return valid
    }

    override fun setGeoReferenceOfSelectedPage(geoReference: AIPPageGeoReference?) {
        // Updates are ignored while locked. Null passes the check and clears the georeference.
        // Without a selected page nothing is published.
        if (!_aipModelState.value.selection.pageGeoReferenceUpdatesLocked) {
            // Reject invalid georeference.
            if (geoReference == null || isValid(geoReference)) {
                val page = _aipModelState.value.selection.page ?: return
                // This only publishes a pending update and writes nothing to the store.
                _geoReferenceUpdateState.update {
                    GeoReferenceUpdate(
                            aipPagePermId = page.id, geoReference = geoReference)
                }
            }
        }
    }


    // == META DATA ===================================================================================================

    override fun getAerodromeICAOExtracts(aipReference: AIPReference) =
            aipMetaModelWrapper.getAerodromeICAOExtracts(aipReference)

    override fun getAerodromeICAOExtracts(pageId: String) =
            aipMetaModelWrapper.getAerodromeICAOExtracts(pageId)


    // == PAGE TRAVERSAL AND SELECTION ================================================================================

    override fun clearMessages() {
        _aipModelState.update { it.copy(Clock.System.now(), messages = it.messages.clear()) }
    }

    private fun addMessage(message: AIPModelMessage) {
        _aipModelState.update { it.copy(Clock.System.now(), messages = it.messages.add(message)) }
        logMessage(message)
    }

    override fun addMessage(type: AIPModelMessageType, title: String, text: String) = addMessage(
            AIPModelMessage(type, title, text))

    override fun addMessages(messages: List<AIPModelMessage>) {
        // An empty list leaves the state untouched.
        if (messages.isNotEmpty()) {
            _aipModelState.update { it.copy(Clock.System.now(), messages = it.messages.addAll(messages)) }
            messages.forEach { logMessage(it) }
        }
    }

    private fun logMessage(message: AIPModelMessage) {
        when (message.type) {
            AIPModelMessageType.ERROR -> log.error { "${message.title}: ${message.text}" }
            AIPModelMessageType.WARNING -> log.warn { "${message.title}: ${message.text}" }
            AIPModelMessageType.INFO -> log.info { "${message.title}: ${message.text}" }
        }
    }

    private fun selectPageByOffset(offset: Int) {
        val reference = _aipModelState.value.selection.reference
        var myOffset = offset
        // With no reference or a folder reference, a positive offset becomes 0, so stepping
        // forward lands on the closest page itself. A negative offset is kept. Example: closest
        // page index 4, offset +1 selects 4, offset -1 selects 3.
        val closestReference = if (reference == null || reference.isFolder) {
            if (offset > 0) {
                myOffset = 0 // "null + 1" is first page.
            }
            getClosestPageReference(reference)
        } else {
            reference
        }
        // Nothing is selected when no closest page or page index exists.
        closestReference?.pageIndex?.let { selectPage(it.toInt() + myOffset) }
    }

    /**
     * Check whether (the specified) exception is reason and potentially checks of this exception is the reason why
     * backend refused to act further. If it is, add the currently hardcoded 'you were blocked' message to the
     * specified list if exists, or immediately to messages if not.
     */
    private fun checkForBeingBlocked(exception: Exception,
        messages: MutableList<AIPModelMessage>? = null
    ) {
        // Blocking is recognised only by this substring. A null message never matches.
        if (exception.message?.contains(youWereBlockedFilterText) == true) {
            // A caller's list collects the message for a later batch add. Without one it is added
            // at once.
            if (messages != null) {
                messages.add(youWereBlockedMessage)
            } else {
                addMessage(youWereBlockedMessage)
            }
            log.debug { exception.message }
        }
    }

}
