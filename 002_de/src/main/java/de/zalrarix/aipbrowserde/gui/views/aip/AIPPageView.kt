/*
 * Shows one page of the AIP together with a toolbar above it, and can also show a map and a
 * geo-reference editor beside it when the editor is open. Every element reads from one view-model
 * state snapshot. Clicks either call view-model methods or act directly on a shared
 * PainterDocument that holds the page's zoom and fit. The toolbar chooses its middle section from
 * showMap and showGeoRefEditor, and the body row below uses the same two flags to decide which
 * panels appear. The image-selection state is created here but changed from the editor panel,
 * which receives the same MutableState.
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

/**
 * The default view model is made by buildViewModel: the first lambda builds an
 * AIPPageViewModelImpl from the scope it is given, and the second lambda calls dispose on that
 * instance.
 */
@Composable
fun AIPPageView(
    viewModel: AIPPageViewModel =
        buildViewModel({ scope -> AIPPageViewModelImpl(scope) }, { it.dispose() })
) {

    // Collecting the state flow means any new viewModelState triggers a recomposition. Click
    // lambdas below read vms as it was when they were composed, so they act on the state shown on
    // screen at the time.
    val vms by viewModel.viewModelState.collectAsState()
    // The value is computed again only when the selected reference or the update flag changes. It
    // is true for a non-folder reference while no database update runs. For example, a selected
    // page during an update gives false, which disables the page buttons.
    val isPageSelected = remember(vms.selection.reference, vms.isUpdatingDatabase) {
        vms.selection.reference != null &&
            !vms.selection.reference!!.isFolder &&
            !vms.isUpdatingDatabase
    }
    // Uses the same keys as isPageSelected, but also requires a folder that the view model
    // recognises as an aerodrome folder. Only the save button uses this flag, so that a whole
    // aerodrome folder can be exported.
    val isAerodromeSelected = remember(vms.selection.reference, vms.isUpdatingDatabase) {
        vms.selection.reference != null &&
            vms.selection.reference!!.isFolder &&
            !vms.isUpdatingDatabase &&
            viewModel.isAerodromeFolderReference(vms.selection.reference!!)
    }
    // Created once, with no keys, so the same document and its zoom and fit state survive
    // recompositions and page changes. It is shared by the toolbar's fit and zoom buttons and by
    // AIPPageImageView, so both act on one viewport. It is set up with a maximum scale of 10.0 and
    // starts in auto-fit mode.
    val imgDoc = remember {
        PainterDocument().apply {
            setMaxScale(10.0)
            enableAutoFit()
        }
    }
    // Keyed on the selected page image, so choosing another image resets the selection to CURRENT.
    // AIPPageEditorView gets this MutableState and may change it. The value is used only while the
    // geo-reference editor is open.
    val imgSelection = remember(vms.selection.pageImage) { mutableStateOf(PageEditorImageSelection.CURRENT) }

    Column(
        modifier = Modifier.cursorForWait(vms.isUpdatingDatabase)
    ) {
        // The toolbar height comes from styling hints for touch or non-touch devices.
        // spacedBy(10.dp) puts a 10 dp gap between every pair of children, including the
        // zero-width spacers at each end.
        Row(
            modifier = Modifier
                .height(stylingHints(vms.primaryDevice == PrimaryDevice.TOUCH).navBarSize.dp)
                .fillMaxWidth()
                .background(primaryColor),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Has no width of its own. It exists only so that spacedBy adds a 10 dp gap before the
            // first button, and the matching spacer at the end of the row does the same after the
            // last one.
            Spacer(modifier = Modifier.width(0.dp))

            // Navigation buttons
            val goToPreviousPageLabel = "Go to previous page."
            // Previous and next are disabled unless a plain page is selected and no update is
            // running. Their tint changes with the same flag, so the look always matches the
            // enabled state.
            ToolbarTooltipArea(goToPreviousPageLabel) {
                IconButton(
                    onClick = { viewModel.selectPreviousPage() },
                    enabled = isPageSelected
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.chevron_left),
                        contentDescription = goToPreviousPageLabel,
                        tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                    )
                }
            }
            val goToNextPageLabel = "Go to next page."
            ToolbarTooltipArea(goToNextPageLabel) {
                IconButton(
                    onClick = { viewModel.selectNextPage() },
                    enabled = isPageSelected
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.chevron_right),
                        contentDescription = goToNextPageLabel,
                        tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                    )
                }
            }

            // View buttons or map selection
            if (vms.showMap) {

                // The map controls appear only when the map is shown and the editor is open. With
                // showMap set and the editor closed, this branch adds only the weighted spacer
                // below.
                if (vms.showGeoRefEditor) {
                    Spacer(modifier = Modifier.width(5.dp))
                    // Select the map
                    val switchMapLabel = "Toggle map selection."
                    // Clicking the text asks the view model to switch the map. The text shows
                    // whatever mapSelection currently holds, in a fixed 70 dp box so the toolbar
                    // does not shift when the label changes.
                    ToolbarTooltipArea(switchMapLabel) {
                        Text(
                            text = vms.mapSelection,
                            modifier = Modifier
                                .width(70.dp)
                                .clickable { viewModel.toggleMapSelection() },
                            color = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor,
                            textAlign = TextAlign.Center
                        )
                    }
                    // Show/hide chart overlay
                    val showChartOverlayLabel = "Show chart overlay."
                    ToolbarTooltipArea(showChartOverlayLabel) {
                        // Sends the opposite of the overlay flag captured at composition. The icon
                        // shows the current flag: the visibility icon when the overlay is on,
                        // visibility_off when it is off. This button and the other map buttons
                        // below have no enabled argument, so they respond to clicks even when
                        // their tint shows the dimmed colour.
                        IconButton(
                            onClick = { viewModel.setShowChartOverlay(!vms.showChartOverlay) }
                        ) {
                            if (vms.showChartOverlay) {
                                Icon(
                                    painter = painterResource(Res.drawable.visibility),
                                    contentDescription = showChartOverlayLabel,
                                    tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                                )
                            } else {
                                Icon(
                                    painter = painterResource(Res.drawable.visibility_off),
                                    contentDescription = showChartOverlayLabel,
                                    tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                                )
                            }
                        }
                    }

                    // Hide peephole
                    val hidePeepholeLabel = "Hide peephole."
                    ToolbarTooltipArea(hidePeepholeLabel) {
                        IconButton(
                            onClick = { viewModel.removePeephole() }
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.preview_off),
                                contentDescription = hidePeepholeLabel,
                                tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                            )
                        }
                    }
                    // Reset map size and position
                    val resetMapLabel = "Reset map scale and position."
                    ToolbarTooltipArea(resetMapLabel) {
                        IconButton(
                            onClick = { viewModel.resetCenterLocationAndScale() }
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.fit_screen),
                                contentDescription = resetMapLabel,
                                tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                            )
                        }
                    }
                    // Zoom-in on map
                    val zoomInMapLabel = "Zoom in on map."
                    ToolbarTooltipArea(zoomInMapLabel) {
                        IconButton(
                            onClick = { viewModel.zoomInOnMap() }
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.zoom_in),
                                contentDescription = zoomInMapLabel,
                                tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                            )
                        }
                    }
                    // Zoom-out on map
                    val zoomOutMapLabel = "Zoom out on map."
                    ToolbarTooltipArea(zoomOutMapLabel) {
                        IconButton(
                            onClick = { viewModel.zoomOutOnMap() }
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.zoom_out),
                                contentDescription = zoomOutMapLabel,
                                tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                            )
                        }
                    }
                }
                // In map mode this single full-weight spacer takes all the free width, which
                // pushes the page buttons to the right edge.
                Spacer(modifier = Modifier.weight(1f))
            } else {
                // In page mode two 0.5-weight spacers surround the variant and date text. They
                // share the free width equally, so the text sits centred between the navigation
                // buttons and the view buttons.
                Spacer(modifier = Modifier.weight(0.5f))

                // AIP variant
                Text(
                    text = "AIP-" + vms.aipVariant,
                    color = primaryUltraLightColor
                )

                // Effective date
                vms.selection.page?.effectiveIsoDate?.let {
                    Text(
                        text = "Effective: $it",
                        color = primaryUltraLightColor
                    )
                    // Old page available
                    if (vms.selection.deprecatedPageImage != null) {
                        // Shown only when the page has an effective date and a deprecated image of
                        // the same page exists. Because it is inside the let block, a page without
                        // a date never shows this marker.
                        Spacer(modifier = Modifier.width(5.dp))
                        Icon(
                            painter = painterResource(Res.drawable.new_releases),
                            contentDescription = "Deprecated page available.",
                            modifier = Modifier.size(14.dp),
                            tint = primaryUltraLightColor
                        )
                    }
                }

                Spacer(modifier = Modifier.weight(0.5f))
            }

            // View buttons
            val resetPageLabel = "Reset page size and position."
            ToolbarTooltipArea(resetPageLabel) {
                // These three buttons act only on imgDoc and not on the view model. That is why
                // resetting the page turns auto-fit back on instead of resetting anything stored
                // in the view model.
                IconButton(
                    onClick = { imgDoc.enableAutoFit() },
                    enabled = isPageSelected
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.fit_screen),
                        contentDescription = resetPageLabel,
                        tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                    )
                }
            }
            val zoomInPageLabel = "Zoom in on page."
            ToolbarTooltipArea(zoomInPageLabel) {
                IconButton(
                    onClick = { imgDoc.zoomIn() },
                    enabled = isPageSelected
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.zoom_in),
                        contentDescription = zoomInPageLabel,
                        tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                    )
                }
            }
            val zoomOutPageLabel = "Zoom out on page."
            ToolbarTooltipArea(zoomOutPageLabel) {
                IconButton(
                    onClick = { imgDoc.zoomOut() },
                    enabled = isPageSelected
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.zoom_out),
                        contentDescription = zoomOutPageLabel,
                        tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                    )
                }
            }

            // Rotate page
            val rotatePageCcwLabel = "Rotate page 90˚ counterclockwise."
            ToolbarTooltipArea(rotatePageCcwLabel) {
                // The new rotation is the stored offset minus 90 degrees, and a missing page or
                // offset counts as 0. For example, an offset of 0 sends clampRotation(-90), and an
                // offset of 180 sends clampRotation(90). The view model receives the result, and
                // the displayed rotation follows from the next state.
                IconButton(
                    onClick = {
                        viewModel.setPageRotationOfSelectedPage(
                            clampRotation((vms.selection.page?.rotationOffset?.toInt() ?: 0) - 90)
                        )
                    },
                    enabled = isPageSelected
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.rotate_left),
                        contentDescription = rotatePageCcwLabel,
                        tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                    )
                }
            }
            val rotatePageCwLabel = "Rotate page 90˚ clockwise."
            ToolbarTooltipArea(rotatePageCwLabel) {
                // Works like the counterclockwise button but adds 90 degrees. For example, an
                // offset of 270 sends clampRotation(360).
                IconButton(
                    onClick = {
                        viewModel.setPageRotationOfSelectedPage(
                            clampRotation((vms.selection.page?.rotationOffset?.toInt() ?: 0) + 90)
                        )
                    },
                    enabled = isPageSelected
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.rotate_right),
                        contentDescription = rotatePageCwLabel,
                        tint = if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor
                    )
                }
            }

            // Save selected pages
            Spacer(modifier = Modifier.width(5.dp))
            val savePageLabel = "Store selected page(s) in the export directory."
            ToolbarTooltipArea(savePageLabel) {
                // Unlike the other page buttons, this one is also enabled for an aerodrome folder.
                // Either selection is handed to exportSelectedPages, and the view model decides
                // which pages that covers.
                IconButton(
                    onClick = { viewModel.exportSelectedPages() },
                    enabled = isPageSelected || isAerodromeSelected
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.save),
                        contentDescription = savePageLabel,
                        tint = if (isPageSelected || isAerodromeSelected) primaryUltraLightColor else primaryExtraLightColor
                    )
                }
            }

            // Geo-reference editor
            Spacer(modifier = Modifier.width(5.dp))
            // Only the tooltip and icon description depend on supportExpertFunctions. The toggle
            // below behaves the same in both cases.
            val geomEditorLabel =
                if (viewModel.supportExpertFunctions) "Open geo-editor..."
                else "Open geo-viewer..."
            ToolbarTooltipArea(geomEditorLabel) {
                // Never disabled, so the editor can be opened or closed even while nothing is
                // selected or an update is running. The checked state comes from the view model,
                // so this toggle shows whatever setShowGeoRefEditor last stored.
                IconToggleButton(
                    checked = vms.showGeoRefEditor,
                    onCheckedChange = { viewModel.setShowGeoRefEditor(it) }
                ) {
                    // The open-editor colour takes priority over the page-selection colours, so
                    // the icon stays highlighted while the editor is open, whether or not a page
                    // is selected.
                    Icon(
                        painter = painterResource(Res.drawable.menu),
                        contentDescription = geomEditorLabel,
                        tint = if (vms.showGeoRefEditor) secondaryLightColor
                        else if (isPageSelected) primaryUltraLightColor else primaryExtraLightColor,
                    )
                }
            }
            Spacer(modifier = Modifier.width(0.dp))
        }

        // In a Row, children without a weight are measured first and the weighted columns share
        // the remaining width. With the map and the image both at weight 1, each gets half of the
        // space left after the editor panel.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            // Map view
            if (vms.showMap && vms.showGeoRefEditor) {
                // Requires both flags, matching the toolbar branch that shows the map controls.
                // With only one flag set, the image fills the row.
                Column(modifier = Modifier.weight(1f)) { AIPPageMapView(viewModel) }
            }

            Column(modifier = Modifier.weight(1f)) {
                // While the editor is closed the image is forced to CURRENT, whatever imgSelection
                // holds. Reopening the editor shows the selection again unless the page image
                // changed in the meantime and reset it.
                val realImgSelection =
                    if (vms.showGeoRefEditor) imgSelection.value else PageEditorImageSelection.CURRENT

                // The last argument is true only while the editor is open and the current image is
                // selected. Choosing another image in the editor makes it false.
                AIPPageImageView(
                    viewModel,
                    imgDoc,
                    realImgSelection,
                    vms.showGeoRefEditor && realImgSelection == PageEditorImageSelection.CURRENT
                )
            }

            // Gets the same imgSelection state that the image column reads, so a choice made in
            // the editor changes which image is displayed at the next recomposition.
            if (vms.showGeoRefEditor) {
                AIPPageEditorView(viewModel, imgSelection)
            }
        }
    }
}
