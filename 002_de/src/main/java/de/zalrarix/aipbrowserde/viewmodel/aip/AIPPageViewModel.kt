/*
 * Defines the contract between the AIP page viewer and its view model. The UI reads state from the
 * viewModelState flow and sends commands through the methods: paging, rotation, georeference
 * editing and image offsets, map and chart overlay display, gestures, and export. Callers must
 * call dispose when finished so that the coroutine jobs are cancelled.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.MapModel
import de.zalrarix.aipbrowserde.model.aip.PageImageProvider
import kotlinx.coroutines.flow.StateFlow

interface AIPPageViewModel {
  val viewModelState: StateFlow<AIPPageViewModelState>
  val pageImageProvider: PageImageProvider
  /**
   * This is nullable, so callers must handle the case where no map model is present.
   */
  val mapModel: MapModel?
  val supportExpertFunctions: Boolean

  fun setPageGeoReferenceUpdatesLocked(locked: Boolean)

  /**
   * Both shifts default to 0, so a call with no arguments passes a zero offset in each direction.
   */
  fun setCurrentDeprecatedHighResImageOffset(shiftX: Int = 0, shiftY: Int = 0)

  fun autoAdjustImageOffset()

  fun syncGeoReferenceWithImageOffset()

  fun clearCurrentGeoReference()

  fun setGuessForPageGeoReference(numPoints: Int = 2)

  fun setCurrentGeoReference(shiftX: Int = 0, shiftY: Int = 0)

  fun selectNextPage()

  fun selectPreviousPage()

  /** Pass in the image rotation as delta from the current rotation - 1, 2 or 3 for 270, 180 or 90
   * degrees */
  fun setPageRotationOfSelectedPage(rotationOffset: Int)

  fun exportSelectedPages()

  fun setShowGeoRefEditor(showGeoRefEditor: Boolean)

  fun isAerodromeFolderReference(reference: AIPReference): Boolean

  fun move(deviceX: Float, deviceY: Float, painterX: Float, painterY: Float, gestureId: Int): Boolean

  fun setShowChartOverlay(showChartOverlay: Boolean)

  fun toggleMapSelection()

  fun removePeephole()

  fun resetCenterLocationAndScale()

  fun zoomInOnMap()

  fun zoomOutOnMap()

  /**
   * Cancels all active coroutine jobs managed by this class.
   */
  fun dispose()
}
