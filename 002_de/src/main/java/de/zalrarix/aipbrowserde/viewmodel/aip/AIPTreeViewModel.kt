/*
 * Defines the contract for browsing the AIP tree. State comes from the viewModelState flow, while
 * the methods search by pattern, change the selection and filters, and fetch thumbnails or folder
 * children. Callers should call dispose when finished.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.AIPReference
import kotlinx.coroutines.flow.StateFlow

interface AIPTreeViewModel {
  val viewModelState: StateFlow<AIPTreeViewModelState>

  fun selectFirstMatch(pattern: String)
  fun getReferencesForPattern(pattern: String, maxNumReferences: Int): List<AIPReference>

  fun select(reference: AIPReference?)
  fun setSelectOnlyAerodromePages(value: Boolean)
  fun setShowOnlyPagesWithOutdatedGeoRef(value: Boolean)
  fun getThumbnailImage(id: String): ByteArray?
  fun getChildReferencesOfFolder(folderId: String): List<AIPReference>

  /**
   * Cancels all active coroutine jobs managed by this class.
   */
  fun dispose()
}
