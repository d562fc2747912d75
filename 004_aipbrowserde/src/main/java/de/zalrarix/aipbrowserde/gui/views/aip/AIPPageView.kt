/*
 * Renders an AIP page screen as a toolbar row above a content row, driven by the view model's
 * state flow collected as Compose state. Toolbar buttons either call view-model actions (page
 * navigation, rotation, export, map controls, geo-editor toggle) or act directly on a remembered
 * PainterDocument that holds the page zoom and fit. The content row shows an optional map view,
 * the page image view and, while the geo-reference editor is on, an editor panel. The image view
 * and the editor share the imgSelection state, so the editor can switch which page image is
 * displayed. Button enablement and tint are derived from the current selection and from whether
 * the database is being updated.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource

import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.gui.common.ToolbarTooltipArea
import de.zalrarix.aipbrowserde.gui.common.cursorForWait
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryExtraLightColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.gui.views.aip.PageEditorImageSelection.CURRENT
import de.zalrarix.aipbrowserde.resources.Res
import de.zalrarix.aipbrowserde.resources.new_releases
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModelImpl
import de.zalrarix.compose.painter.clampRotation
import de.zalrarix.compose.viewmodel.buildViewModel
import de.zalrarix.mpdocview.compose.PainterDocument

@Composable
fun AIPPageView(viewModel: AIPPageViewModel = buildViewModel({ AIPPageViewModelImpl(it) }, { vm -> vm.dispose() })) {
    // Every read of vms below comes from this collected state, so each new emission of
    // viewModelState recomposes the toolbar and content with fresh values.
    val vms by viewModel.viewModelState.collectAsState()

    // Page buttons need a selected reference that is not a folder: with no selection the safe call
    // yields null, and null == false is false, so the buttons are disabled. They are also disabled
    // while the database updates, and the value is recomputed only when one of the two keys
    // changes.
    val pageButtonEnabled = remember(
        vms.selection.reference,
        vms.isUpdatingDatabase
    ) { vms.selection.reference?.isFolder() == false && !vms.isUpdatingDatabase }

    val pageOrAerodromeButtonEnabled = remember(
        vms.selection.reference,
        vms.isUpdatingDatabase
    ) {
        // The !! is reached only after isFolder() == true has succeeded, which already rules out a
        // null reference, because && short-circuits.
        vms.selection.reference?.isFolder() == true && !vms.isUpdatingDatabase
                    && viewModel.isAerodromeFolderReference(vms.selection.reference!!)
    }

    // Remembered without keys, so zoom and pan survive recomposition and page changes. The scale
    // is capped at 10.0, and auto-fit is on at start and is switched back on by the reset-page
    // button.
    val document = remember { PainterDocument().apply { maxScale = 10.0; enableAutoFit() } }

    // Keyed on the selected page image: each new image gets a fresh state starting at CURRENT, so
    // an image choice made in the editor does not carry over to another page.
    val imgSelection = remember(vms.selection.pageImage) { mutableStateOf(CURRENT) }

    val buttonTint = if (pageButtonEnabled) primaryUltraLightColor else primaryExtraLightColor
    // The export button lights up for either a page or an aerodrome folder, matching its enabled
    // condition below.
    val pageOrAerodromeButtonTint = if (pageButtonEnabled || pageOrAerodromeButtonEnabled) primaryUltraLightColor  else primaryExtraLightColor

    // The touch flag selects the styling hints; their navBarSize sets the toolbar height.
    val stylingHints = stylingHints(vms.primaryDevice == PrimaryDevice.TOUCH)

    // The wait-cursor modifier receives the updating flag for the whole screen, toolbar and
    // content alike.
    Column(modifier = Modifier.cursorForWait(vms.isUpdatingDatabase)) {
        Row(
            modifier = Modifier.height(stylingHints.navBarSize.dp).fillMaxWidth().background(primaryColor),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This zero-width spacer, together with spacedBy(10.dp), still adds a 10 dp gap before
            // the first button; the matching spacer at the end does the same after the last one.
            Spacer(Modifier.width(0.dp))

            val goToPreviousPageDescription = "Go to previous page."
            ToolbarTooltipArea(goToPreviousPageDescription) {
                IconButton(
                    onClick = { viewModel.selectPreviousPage() },
                    enabled = pageButtonEnabled
                ) {
                    previousPageIcon(tooltip = goToPreviousPageDescription, tint = buttonTint)
                }
            }

            val goToNextPageDescription = "Go to next page."
            ToolbarTooltipArea(goToNextPageDescription) {
                IconButton(
                    onClick = { viewModel.selectNextPage() },
                    enabled = pageButtonEnabled
                ) {
                    nextPageIcon(tooltip = goToNextPageDescription, tint = buttonTint)
                }
            }

            // With the map shown, the map controls appear only in geo-editor mode, and a weight-1
            // spacer then pushes the page buttons to the right. Without the map, two 0.5 spacers
            // centre the variant and date text instead.
            if (vms.showMap) {
                if (vms.showGeoRefEditor) {
                    Spacer(Modifier.width(5.dp))

                    ToolbarTooltipArea("Toggle map selection.") {
                        Text(
                            vms.mapSelection,
                            color = buttonTint,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.width(70.dp).clickable {
                                // The label shows the current mapSelection text, and clicking it
                                // asks the view model to toggle that selection.
                                viewModel.toggleMapSelection()
                            },
                        )
                    }

                    val showChartOverlayDescription = "Show chart overlay."
                    ToolbarTooltipArea(showChartOverlayDescription) {
                        // The map buttons have no enabled flag, so they stay clickable even while
                        // the page buttons are disabled, although they share the page buttons'
                        // tint.
                        IconButton(
                            onClick = { viewModel.showChartOverlay = !vms.showChartOverlay },
                        ) {
                            chartOverlayIcon(tooltip = showChartOverlayDescription, vms = vms, tint = buttonTint)
                        }
                    }

                    val hidePeepholeDescription = "Hide peephole."
                    ToolbarTooltipArea(hidePeepholeDescription) {
                        IconButton(
                            onClick = { viewModel.removePeephole() },
                        ) {
                            hidePeepholeIcon(tooltip = hidePeepholeDescription, tint = buttonTint)
                        }
                    }

                    val resetDescription = "Reset map scale and position."
                    ToolbarTooltipArea(resetDescription) {
                        IconButton(
                            onClick = { viewModel.resetCenterLocationAndScale() },
                        ) {
                            resetMapIcon(tooltip = resetDescription, tint = buttonTint)
                        }
                    }

                    val zoomInDescription = "Zoom in on map."
                    ToolbarTooltipArea(zoomInDescription) {
                        IconButton(
                            onClick = { viewModel.zoomInOnMap() },
                        ) {
                            zoomInMapIcon(tooltip = zoomInDescription, tint = buttonTint)
                        }
                    }

                    val zoomOutDescription = "Zoom out on map."
                    ToolbarTooltipArea(zoomOutDescription) {
                        IconButton(
                            onClick = { viewModel.zoomOutOnMap() },
                        ) {
                            zoomOutMapIcon(tooltip = zoomOutDescription, tint = buttonTint)
                        }
                    }
                }

                Spacer(Modifier.weight(1F))
            } else {
                Spacer(Modifier.weight(0.5F))

                Text(text = "AIP-${vms.aipVariant}", color = primaryUltraLightColor)
                // The date text appears only when the page has an effective date. Because the
                // deprecated-page icon sits inside this block, a deprecated image on a page
                // without a date shows no icon.
                vms.selection.page?.effectiveIsoDate?.let { dateStr ->
                    Text(text = "Effective: $dateStr", color = primaryUltraLightColor)
                    if (vms.selection.deprecatedPageImage != null) {
                        Spacer(Modifier.width(5.dp))
                        Icon(
                            painter = painterResource(Res.drawable.new_releases),
                            contentDescription = "Deprecated page available.",
                            modifier = Modifier.size(14.dp),
                            tint = primaryUltraLightColor
                        )
                    }
                }

                Spacer(Modifier.weight(0.5F))
            }

            // Reset and the two zoom buttons after it act on the local document rather than the
            // view model, so page zoom never reaches the view-model state.
            val resetDescription = "Reset page size and position."
            ToolbarTooltipArea(resetDescription) {
                IconButton(
                    onClick = { document.enableAutoFit() },
                    enabled = pageButtonEnabled
                ) {
                    resetPageIcon(tooltip = resetDescription, tint = buttonTint)
                }
            }
            val zoomInDescription = "Zoom in on page."
            ToolbarTooltipArea(zoomInDescription) {
                IconButton(
                    onClick = { document.zoomIn() },
                    enabled = pageButtonEnabled
                ) {
                    zoomInPageIcon(tooltip = zoomInDescription, tint = buttonTint)
                }
            }
            val zoomOutDescription = "Zoom out on page."
            ToolbarTooltipArea(zoomOutDescription) {
                IconButton(
                    onClick = { document.zoomOut() },
                    enabled = pageButtonEnabled
                ) {
                    zoomOutPageIcon(tooltip = zoomOutDescription, tint = buttonTint)
                }
            }
            val rotate90DegreesCcwDescription = "Rotate page 90˚ counterclockwise."
            ToolbarTooltipArea(rotate90DegreesCcwDescription) {
                IconButton(
                    onClick = {
                        val cRotation = vms.selection.page?.rotationOffset?.toInt() ?: 0
                        viewModel.setPageRotationOfSelectedPage(clampRotation(cRotation - 90))
                    },
                    enabled = pageButtonEnabled
                ) {
                    rotateCcwIcon(tooltip = rotate90DegreesCcwDescription, tint = buttonTint)
                }
            }
            val rotate90DegreesCw = "Rotate page 90˚ clockwise."
            ToolbarTooltipArea(rotate90DegreesCw) {
                IconButton(
                    onClick = {
                        val cRotation = vms.selection.page?.rotationOffset?.toInt() ?: 0
                        viewModel.setPageRotationOfSelectedPage(clampRotation(cRotation + 90))
                    },
                    enabled = pageButtonEnabled
                ) {
                    rotateCwIcon(tooltip = rotate90DegreesCw, tint = buttonTint)
                }
            }

            Spacer(Modifier.width(5.dp))

            val savePageDescription = "Store selected page(s) in the export directory."
            ToolbarTooltipArea(savePageDescription) {
                IconButton(
                    onClick = { viewModel.exportSelectedPages() },
                    enabled = pageButtonEnabled || pageOrAerodromeButtonEnabled
                ) {
                    savePageIcon(tooltip = savePageDescription, tint = pageOrAerodromeButtonTint)
                }
            }

            Spacer(Modifier.width(5.dp))

            // The label is read from the view-model property rather than from the collected state.
            val geoReferenceEditorDescription =
                if (viewModel.supportExpertFunctions) "Open geo-editor..." else "Open geo-viewer..."
            ToolbarTooltipArea(geoReferenceEditorDescription) {
                // The toggle's checked state mirrors showGeoRefEditor. It has no enabled flag, so
                // the editor can be opened during database updates.
                IconToggleButton(
                    checked = vms.showGeoRefEditor,
                    onCheckedChange = { checked -> viewModel.setShowGeoRefEditor(checked) },
                ) {
                    geoEditorIcon(tooltip = geoReferenceEditorDescription, tint = buttonTint, vms = vms)
                }
            }

            Spacer(Modifier.width(0.dp))
        }

        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The map column appears only when both flags are set. It and the image column each
            // get weight 1, so they split the width the editor leaves.
            if (vms.showMap && vms.showGeoRefEditor) {
                Column(modifier = Modifier.weight(1F)) {
                    AIPPageMapView(viewModel)
                }
            }
            Column(modifier = Modifier.weight(1F)) {
                // Outside editor mode the image view is always given CURRENT, so a leftover editor
                // choice is ignored. The fourth argument is true only when the editor is on and
                // the current image is shown.
                val actualImageSelection = if (vms.showGeoRefEditor) imgSelection.value else CURRENT
                AIPPageImageView(
                    viewModel,
                    document,
                    actualImageSelection,
                    vms.showGeoRefEditor && actualImageSelection == CURRENT
                )
            }
            if (vms.showGeoRefEditor) {
                // The editor receives the MutableState itself, so its changes reach the image view
                // above. Being unweighted, it is measured at its own width first.
                AIPPageEditorView(viewModel, imgSelection)
            }
        }
    }
}
