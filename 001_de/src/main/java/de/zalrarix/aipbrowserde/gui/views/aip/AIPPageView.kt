/*
 * Shows one AIP page in a screen with a top toolbar and a content row below it. The screen reads
 * the view model's state flow and works out two enable flags from the selected reference. The
 * toolbar buttons either call the view model (paging, map controls, rotation, export, editor
 * toggle) or act directly on a remembered PainterDocument (fit, zoom). The content row places an
 * optional map view, the page image view and an optional editor side by side. The editor and the
 * image view share an image-selection state held here.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.IconToggleButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.gui.common.ToolbarTooltipArea
import de.zalrarix.aipbrowserde.gui.common.cursorForWait
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryExtraLightColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.aipbrowserde.gui.theme.secondaryLightColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.resources.Res
import de.zalrarix.aipbrowserde.resources.chevron_left
import de.zalrarix.aipbrowserde.resources.chevron_right
import de.zalrarix.aipbrowserde.resources.fit_screen
import de.zalrarix.aipbrowserde.resources.menu
import de.zalrarix.aipbrowserde.resources.new_releases
import de.zalrarix.aipbrowserde.resources.preview_off
import de.zalrarix.aipbrowserde.resources.rotate_left
import de.zalrarix.aipbrowserde.resources.rotate_right
import de.zalrarix.aipbrowserde.resources.save
import de.zalrarix.aipbrowserde.resources.visibility
import de.zalrarix.aipbrowserde.resources.visibility_off
import de.zalrarix.aipbrowserde.resources.zoom_in
import de.zalrarix.aipbrowserde.resources.zoom_out
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModelImpl
import de.zalrarix.compose.painter.clampRotation
import de.zalrarix.compose.viewmodel.buildViewModel
import de.zalrarix.mpdocview.compose.PainterDocument

import org.jetbrains.compose.resources.painterResource

@Composable
fun AIPPageView(viewModel: AIPPageViewModel = buildViewModel(create = { AIPPageViewModelImpl(it) }, dispose = { vm -> vm.dispose() })) {

	// Each new state from the flow recomposes the whole screen, so every flag below is recomputed
	// from this snapshot.
	val vms by viewModel.viewModelState.collectAsState()

	// True only for a selected, non-folder reference while no database update is running. For
	// example, selecting a folder or starting an update disables paging, fit, zoom and rotation.
	val pageButtonEnabled = remember(vms.selection.reference, vms.isUpdatingDatabase) {
		!(vms.selection.reference == null || (vms.selection.reference?.isFolder ?: false) || vms.isUpdatingDatabase)
	}

	// True only for a folder reference that the view model classes as an aerodrome folder, and
	// only while no update runs. The null check short-circuits before the non-null assertion.
	// Since page buttons need a non-folder, this flag and pageButtonEnabled are never both true.
	val pageOrAerodromeButtonEnabled = remember(vms.selection.reference, vms.isUpdatingDatabase) {
		vms.selection.reference != null && (vms.selection.reference?.isFolder ?: false) && !vms.isUpdatingDatabase && viewModel.isAerodromeFolderReference(vms.selection.reference!!)
	}

	// The document is remembered without keys, so the zoom level and autofit mode persist across
	// recompositions and page changes. Scale is capped at 10 and the page starts autofitted.
	val document: PainterDocument = remember {
		PainterDocument().also {
			it.maxScale = 10.0
			it.autofitEnabled = true
		}
	}

	// Falls back to the current image whenever the page image changes.
	val imgSelection: MutableState<PageEditorImageSelection> = remember (vms.selection.pageImage) {
		// The MutableState itself is handed to AIPPageEditorView, which lets the editor change
		// which image AIPPageImageView shows.
		mutableStateOf(PageEditorImageSelection.CURRENT)
	}
	val buttonColor = if(pageButtonEnabled) primaryUltraLightColor else primaryExtraLightColor
	// The export button counts as active when either flag holds, so it fades only when both are
	// false.
	val pageOrAerodromeButtonColor = if(!pageButtonEnabled && !pageOrAerodromeButtonEnabled) primaryExtraLightColor else primaryUltraLightColor
	// A touch primary device selects different styling hints, which include the toolbar height
	// used below.
	val hints = stylingHints(vms.primaryDevice == PrimaryDevice.TOUCH)

	// Shows a wait cursor over the whole screen while the database is being updated.
	Column(modifier = cursorForWait(Modifier, vms.isUpdatingDatabase), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

		Row(modifier = Modifier.height(hints.navBarSize.dp).fillMaxWidth().background(primaryColor), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
			// With spacedBy(10.dp), this zero-width spacer and the one at the end leave a 10dp
			// margin at each edge of the toolbar.
			Spacer(Modifier.width(0.dp))
			ToolbarTooltipArea("Go to previous page.") {
				IconButton(onClick = { viewModel.selectPreviousPage() }, enabled = pageButtonEnabled) {
					Icon(painterResource(Res.drawable.chevron_left), contentDescription = "Go to previous page.", tint = buttonColor)
				}
			}
			ToolbarTooltipArea("Go to next page.") {
				IconButton(onClick = { viewModel.selectNextPage() }, enabled = pageButtonEnabled) {
					Icon(painterResource(Res.drawable.chevron_right), contentDescription = "Go to next page.", tint = buttonColor)
				}
			}
			// In map mode the toolbar holds map controls. Otherwise it shows the AIP variant and
			// the effective date.
			if(vms.showMap) {
				if(vms.selection.deprecatedPageImage != null) {
					Icon(painterResource(Res.drawable.new_releases), contentDescription = "Deprecated page available.", modifier = Modifier.size(14.dp), tint = primaryUltraLightColor)
				}
				// Map-specific controls appear only while the geo-reference editor is open.
				if(vms.showGeoRefEditor) {
					Spacer(Modifier.width(5.dp))
					ToolbarTooltipArea("Toggle map selection.") {
						// The fixed 70dp width keeps the toggle's hit area stable whatever text
						// mapSelection holds.
						Text(vms.mapSelection, modifier = Modifier.width(70.dp).clickable { viewModel.toggleMapSelection() }, color = buttonColor, textAlign = TextAlign.Center)
					}
					ToolbarTooltipArea("Show chart overlay.") {
						IconButton(onClick = { viewModel.setShowChartOverlay(!vms.showChartOverlay) }) {
							Icon(painterResource(if(vms.showChartOverlay) Res.drawable.visibility else Res.drawable.visibility_off), contentDescription = "Show chart overlay.", tint = buttonColor)
						}
					}
					ToolbarTooltipArea("Hide peephole.") {
						IconButton(onClick = { viewModel.removePeephole() }) {
							Icon(painterResource(Res.drawable.preview_off), contentDescription = "Hide peephole.", tint = buttonColor)
						}
					}
					ToolbarTooltipArea("Reset map scale and position.") {
						IconButton(onClick = { viewModel.resetCenterLocationAndScale() }) {
							Icon(painterResource(Res.drawable.fit_screen), contentDescription = "Reset map scale and position.", tint = buttonColor)
						}
					}
					ToolbarTooltipArea("Zoom in on map.") {
						IconButton(onClick = { viewModel.zoomInOnMap() }) {
							Icon(painterResource(Res.drawable.zoom_in), contentDescription = "Zoom in on map.", tint = buttonColor)
						}
					}
					ToolbarTooltipArea("Zoom out on map.") {
						IconButton(onClick = { viewModel.zoomOutOnMap() }) {
							Icon(painterResource(Res.drawable.zoom_out), contentDescription = "Zoom out on map.", tint = buttonColor)
						}
					}
				}
				// Weight 1 pushes the page controls that follow to the right edge.
				Spacer(Modifier.weight(1f))
			} else {
				// Two equal half weights around the labels centre them in the free space.
				Spacer(Modifier.weight(.5f))
				Text("AIP-${vms.aipVariant}", color = primaryUltraLightColor)

				// The date label and its deprecated marker are omitted when there is no selected
				// page or it has no effective date.
				vms.selection.page?.effectiveIsoDate?.let { date ->
					Text("Effective: $date", color = primaryUltraLightColor)
					if(vms.selection.deprecatedPageImage != null) {
						Spacer(Modifier.width(5.dp))
						Icon(painterResource(Res.drawable.new_releases), contentDescription = "Deprecated page available.", modifier = Modifier.size(14.dp), tint = primaryUltraLightColor)
					}
				}
				Spacer(Modifier.weight(.5f))
			}
			ToolbarTooltipArea("Reset page size and position.") {
				// Fit and zoom change only the local document, not the view model, so they do not
				// survive leaving this screen.
				IconButton(onClick = { document.autofitEnabled = true  }, enabled = pageButtonEnabled) {
					Icon(painterResource(Res.drawable.fit_screen), contentDescription = "Reset page size and position.", tint = buttonColor)
				}
			}
			ToolbarTooltipArea("Zoom in on page.") {
				IconButton(onClick = { document.zoomIn()  }, enabled = pageButtonEnabled) {
					Icon(painterResource(Res.drawable.zoom_in), contentDescription = "Zoom in on page.", tint = buttonColor)
				}
			}
			ToolbarTooltipArea("Zoom out on page.") {
				IconButton(onClick = { document.zoomOut()  }, enabled = pageButtonEnabled) {
					Icon(painterResource(Res.drawable.zoom_out), contentDescription = "Zoom out on page.", tint = buttonColor)
				}
			}
			ToolbarTooltipArea("Rotate page 90˚ counterclockwise.") {
				// New rotation is the page's current offset, or 0 with no page, minus 90, passed
				// through clampRotation. For example, an offset of 90 yields 0 before clamping.
				IconButton(onClick = { viewModel.setPageRotationOfSelectedPage(clampRotation((vms.selection.page?.rotationOffset?.toInt() ?: 0) - 90))  }, enabled = pageButtonEnabled) {
					Icon(painterResource(Res.drawable.rotate_left), contentDescription = "Rotate page 90˚ counterclockwise.", tint = buttonColor)
				}
			}
			ToolbarTooltipArea("Rotate page 90˚ clockwise.") {
				// Same as above but adds 90, so an offset of 0 yields 90 before clamping.
				IconButton(onClick = { viewModel.setPageRotationOfSelectedPage(clampRotation((vms.selection.page?.rotationOffset?.toInt() ?: 0) + 90))  }, enabled = pageButtonEnabled) {
					Icon(painterResource(Res.drawable.rotate_right), contentDescription = "Rotate page 90˚ clockwise.", tint = buttonColor)
				}
			}
			Spacer(Modifier.width(5.dp))
			ToolbarTooltipArea("Store selected page(s) in the export directory.") {
				// Enabled for a single page or for an aerodrome folder. This matches the "page(s)"
				// wording of the tooltip.
				IconButton(onClick = { viewModel.exportSelectedPages() }, enabled = pageButtonEnabled || pageOrAerodromeButtonEnabled) {
					Icon(painterResource(Res.drawable.save), contentDescription = "Store selected page(s) in the export directory.", tint = pageOrAerodromeButtonColor)
				}
			}
			Spacer(Modifier.width(5.dp))
			// The label depends on whether the view model allows expert functions, but both labels
			// open the same panel.
			val geoReferenceEditorDescription = if(viewModel.supportExpertFunctions) "Open geo-editor..." else "Open geo-viewer..."
			ToolbarTooltipArea(geoReferenceEditorDescription) {
				IconToggleButton(checked = vms.showGeoRefEditor, modifier = Modifier, onCheckedChange = { viewModel.setShowGeoRefEditor(it) }) {
					// The icon is tinted with the secondary colour while the editor is open,
					// marking the toggle as on.
					Icon(painterResource(Res.drawable.menu), contentDescription = geoReferenceEditorDescription, tint = if(vms.showGeoRefEditor) secondaryLightColor else buttonColor)
				}
			}
			Spacer(Modifier.width(0.dp))
		}

		Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {

			// The map takes a column, sharing width equally with the page, only when map mode and
			// the editor are both active.
			if(vms.showMap && vms.showGeoRefEditor) {
				Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
					AIPPageMapView(viewModel = viewModel)
				}
			}

			Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
				// The editor's image choice applies only while the editor is open. When the editor
				// is closed the current image is shown, whatever the shared state holds.
				val actualImageSelection = if (vms.showGeoRefEditor) imgSelection.value else PageEditorImageSelection.CURRENT
				// Geo-reference content may be drawn only on the current image, and only when the
				// editor is open.
				AIPPageImageView(viewModel = viewModel, document = document, imgSelection = actualImageSelection, mayShowGeoref = vms.showGeoRefEditor && actualImageSelection == PageEditorImageSelection.CURRENT)
			}

			// The editor has no weight, so it takes its own width and the weighted columns share
			// the rest.
			if (vms.showGeoRefEditor) {
				AIPPageEditorView(viewModel = viewModel, imgSelection = imgSelection)
			}
		}
	}
}
