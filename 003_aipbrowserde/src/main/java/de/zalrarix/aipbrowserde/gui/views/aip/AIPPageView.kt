/*
 * Shows one AIP page with a toolbar above it, driven by the view model's state flow and by a
 * PainterDocument that holds the page's zoom and fit. Flags for enabling and tinting buttons are
 * worked out from the current selection and the database-update status. Most buttons call view
 * model methods, while the page fit and zoom buttons act on the document directly. Map controls or
 * the AIP variant and effective date fill the middle of the toolbar, depending on whether the map
 * is shown. Below the toolbar, a row lays out the map view, page image view and editor as
 * equal-weight columns; the document and an image-selection state are shared with those child
 * views.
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
 * When no view model is passed, buildViewModel creates an AIPPageViewModelImpl and is handed its
 * dispose method as the cleanup step.
 */
@Composable
fun AIPPageView(
    viewModel: AIPPageViewModel = buildViewModel(::AIPPageViewModelImpl, AIPPageViewModelImpl::dispose)
) {
    // Every new state emitted by the view model recomposes this view, so all values read from vms
    // below reflect the latest selection and flags.
    val vms by viewModel.viewModelState.collectAsState()

    // True only when a non-folder reference is selected and no database update is running; a null
    // reference yields false. The remember keys are the two values the lambda reads, so the flag
    // is recomputed whenever either changes.
    val pageButtonEnabled = remember(vms.selection.reference, vms.isUpdatingDatabase) {
        vms.selection.reference?.let { !it.isFolder && !vms.isUpdatingDatabase } ?: false
    }

    // True only for a folder reference that the view model accepts as an aerodrome folder, again
    // with no update running. Since one flag needs isFolder false and this one needs it true, both
    // can never be true at once.
    val pageOrAerodromeButtonEnabled = remember(vms.selection.reference, vms.isUpdatingDatabase) {
        vms.selection.reference?.let {
            it.isFolder && !vms.isUpdatingDatabase && viewModel.isAerodromeFolderReference(it)
        } ?: false
    }

    // Created once and kept across recompositions, so zoom and position survive state changes. The
    // toolbar buttons and AIPPageImageView work on this same instance. Scale is capped at 10.0 and
    // auto-fit is switched on from the start.
    val document = remember {
        PainterDocument().apply {
            maxScale = 10.0
            enableAutoFit()
        }
    }

    // Keyed on the selected page image, so a new image produces a fresh state reset to CURRENT.
    // AIPPageEditorView receives this state and may change it, and the image column reads it back.
    val imgSelection = remember(vms.selection.pageImage) {
        mutableStateOf(PageEditorImageSelection.CURRENT)
    }

    // The lighter color marks enabled buttons; the paler one stands in for a disabled look.
    val buttonTint = if (pageButtonEnabled) primaryUltraLightColor else primaryExtraLightColor
    // The export button uses its own tint because it is enabled for pages and also for aerodrome
    // folders.
    val pageOrAerodromeButtonTint = if (pageButtonEnabled || pageOrAerodromeButtonEnabled) {
        primaryUltraLightColor
    } else {
        primaryExtraLightColor
    }

    // Touch devices get different styling hints; their navBarSize sets the toolbar height below.
    val stylingHints = stylingHints(vms.primaryDevice == PrimaryDevice.TOUCH)

    // The wait cursor covers the whole view while the database is updating, matching the buttons
    // that are disabled during that time.
    Column(
        modifier = Modifier.cursorForWait(vms.isUpdatingDatabase),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The toolbar is a single row with 10dp spacing between every child, including the
        // spacers.
        Row(
            modifier = Modifier.height(stylingHints.navBarSize.dp)
                .fillMaxWidth()
                .background(primaryColor),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A zero-width spacer plus the 10dp spacing gives a 10dp gap before the first button;
            // the zero-width spacer at the end does the same on the right.
            Spacer(Modifier.width(0.dp))

            val goToPreviousPageDescription = "Go to previous page."
            ToolbarTooltipArea(goToPreviousPageDescription) {
                // Remembering the click lambda with viewModel as key keeps the same lambda
                // instance across recompositions while the view model stays the same.
                IconButton(
                    onClick = remember(viewModel) { { viewModel.selectPreviousPage() } },
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.chevron_left),
                        contentDescription = goToPreviousPageDescription,
                        tint = buttonTint
                    )
                }
            }

            val goToNextPageDescription = "Go to next page."
            ToolbarTooltipArea(goToNextPageDescription) {
                IconButton(
                    onClick = remember(viewModel) { { viewModel.selectNextPage() } },
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.chevron_right),
                        contentDescription = goToNextPageDescription,
                        tint = buttonTint
                    )
                }
            }

            // In map mode the middle of the toolbar holds map controls. Otherwise it shows the AIP
            // variant and effective date.
            if (vms.showMap) {
                // The small indicator appears only when the selection has a deprecated page image.
                vms.selection.deprecatedPageImage?.let {
                    Icon(
                        painter = painterResource(Res.drawable.new_releases),
                        contentDescription = "Deprecated page available.",
                        modifier = Modifier.size(14.dp),
                        tint = primaryUltraLightColor
                    )
                }
                // The map selection toggle and the map controls appear only while the geo editor
                // is open.
                if (vms.showGeoRefEditor) {
                    Spacer(Modifier.width(5.dp))
                    val toggleMapSelectionDescription = "Toggle map selection."
                    ToolbarTooltipArea(toggleMapSelectionDescription) {
                        // The text shows the current map selection and acts as a button that
                        // toggles it. Its fixed 70dp width keeps the buttons after it in place
                        // when the text changes.
                        Text(
                            text = vms.mapSelection,
                            modifier = Modifier.width(70.dp)
                                .clickable(onClick = remember(viewModel) { viewModel::toggleMapSelection }),
                            color = buttonTint,
                            textAlign = TextAlign.Center
                        )
                    }
                    val showChartOverlayDescription = "Show chart overlay."
                    ToolbarTooltipArea(showChartOverlayDescription) {
                        // The lambda is also keyed on vms because it reads vms.showChartOverlay.
                        // With only viewModel as key it would keep the value from its first
                        // composition; if that value were false, every click would set the overlay
                        // to true again instead of toggling.
                        IconButton(
                            onClick = remember(viewModel, vms) {
                                { viewModel.showChartOverlay = !vms.showChartOverlay }
                            }
                        ) {
                            // The icon reflects the current overlay state: visibility when shown,
                            // visibility_off when hidden.
                            if (vms.showChartOverlay) {
                                Icon(
                                    painter = painterResource(Res.drawable.visibility),
                                    contentDescription = showChartOverlayDescription,
                                    tint = buttonTint
                                )
                            } else {
                                Icon(
                                    painter = painterResource(Res.drawable.visibility_off),
                                    contentDescription = showChartOverlayDescription,
                                    tint = buttonTint
                                )
                            }
                        }
                    }
                    val hidePeepholeDescription = "Hide peephole."
                    ToolbarTooltipArea(hidePeepholeDescription) {
                        IconButton(
                            onClick = remember(viewModel) { { viewModel.removePeephole() } }
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.preview_off),
                                contentDescription = hidePeepholeDescription,
                                tint = buttonTint
                            )
                        }
                    }
                    val resetDescription = "Reset map scale and position."
                    ToolbarTooltipArea(resetDescription) {
                        IconButton(
                            onClick = remember(viewModel) { viewModel::resetCenterLocationAndScale }
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.fit_screen),
                                contentDescription = resetDescription,
                                tint = buttonTint
                            )
                        }
                    }
                    val zoomInDescription = "Zoom in on map."
                    ToolbarTooltipArea(zoomInDescription) {
                        IconButton(
                            onClick = remember(viewModel) { viewModel::zoomInOnMap }
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.zoom_in),
                                contentDescription = zoomInDescription,
                                tint = buttonTint
                            )
                        }
                    }
                    val zoomOutDescription = "Zoom out on map."
                    ToolbarTooltipArea(zoomOutDescription) {
                        IconButton(
                            onClick = remember(viewModel) { viewModel::zoomOutOnMap }
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.zoom_out),
                                contentDescription = zoomOutDescription,
                                tint = buttonTint
                            )
                        }
                    }
                }
                // In map mode one full-weight spacer pushes the page controls to the right end.
                Spacer(Modifier.weight(1f))
            } else {
                // Two half-weight spacers around the variant and date center that text between the
                // page navigation and page controls.
                Spacer(Modifier.weight(0.5f))
                Text(text = "AIP-${vms.aipVariant}", color = primaryUltraLightColor)
                // The date and the deprecated indicator appear only when the selected page has an
                // effective date. In this mode the indicator is therefore hidden for pages without
                // a date.
                vms.selection.page?.effectiveIsoDate?.let {
                    Text(text = "Effective: $it", color = primaryUltraLightColor)
                    vms.selection.deprecatedPageImage?.let {
                        Spacer(Modifier.width(5.dp))
                        Icon(
                            painter = painterResource(Res.drawable.new_releases),
                            contentDescription = "Deprecated page available.",
                            modifier = Modifier.size(14.dp),
                            tint = primaryUltraLightColor
                        )
                    }
                }
                Spacer(Modifier.weight(0.5f))
            }
            // The page reset, zoom in and zoom out buttons act only on the local document and
            // never call the view model. They are enabled only when a non-folder page is selected.
            val resetPageDescription = "Reset page size and position."
            ToolbarTooltipArea(resetPageDescription) {
                // enableAutoFit brings back the fit-to-view mode set at creation, undoing manual
                // zoom and panning.
                IconButton(
                    onClick = remember(document) { { document.enableAutoFit() } },
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.fit_screen),
                        contentDescription = resetPageDescription,
                        tint = buttonTint
                    )
                }
            }
            val zoomInPageDescription = "Zoom in on page."
            ToolbarTooltipArea(zoomInPageDescription) {
                IconButton(
                    onClick = remember(document) { { document.zoomIn() } },
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.zoom_in),
                        contentDescription = zoomInPageDescription,
                        tint = buttonTint
                    )
                }
            }
            val zoomOutPageDescription = "Zoom out on page."
            ToolbarTooltipArea(zoomOutPageDescription) {
                IconButton(
                    onClick = remember(document) { { document.zoomOut() } },
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.zoom_out),
                        contentDescription = zoomOutPageDescription,
                        tint = buttonTint
                    )
                }
            }
            // The rotation buttons are keyed on vms so the lambda reads the page's current
            // rotationOffset rather than a stale one.
            val rotate90DegreesCcwDescription = "Rotate page 90˚ counterclockwise."
            ToolbarTooltipArea(rotate90DegreesCcwDescription) {
                IconButton(
                    onClick = remember(vms, viewModel) {
                        {
                            // Subtracts 90 from the current offset, treating a missing page or
                            // offset as 0, and passes the result through clampRotation before
                            // storing it. For example, an offset of 180 gives 90 before clamping.
                            viewModel.setPageRotationOfSelectedPage(
                                clampRotation((vms.selection.page?.rotationOffset?.toInt() ?: 0) - 90)
                            )
                        }
                    },
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.rotate_left),
                        contentDescription = rotate90DegreesCcwDescription,
                        tint = buttonTint
                    )
                }
            }
            // Mirrors the counterclockwise button but adds 90: an offset of 90 gives 180 before
            // clampRotation.
            val rotate90DegreesCw = "Rotate page 90˚ clockwise."
            ToolbarTooltipArea(rotate90DegreesCw) {
                IconButton(
                    onClick = remember(vms, viewModel) {
                        {
                            viewModel.setPageRotationOfSelectedPage(
                                clampRotation((vms.selection.page?.rotationOffset?.toInt() ?: 0) + 90)
                            )
                        }
                    },
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.rotate_right),
                        contentDescription = rotate90DegreesCw,
                        tint = buttonTint
                    )
                }
            }

            Spacer(Modifier.width(5.dp))

            val savePageDescription = "Store selected page(s) in the export directory."
            ToolbarTooltipArea(savePageDescription) {
                // Export is allowed for a selected page or for an aerodrome folder, using the
                // combined flag and its matching tint.
                IconButton(
                    onClick = remember(viewModel) { { viewModel.exportSelectedPages() } },
                    enabled = pageButtonEnabled || pageOrAerodromeButtonEnabled
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.save),
                        contentDescription = savePageDescription,
                        tint = pageOrAerodromeButtonTint
                    )
                }
            }

            Spacer(Modifier.width(5.dp))

            // The tooltip text depends on whether expert functions are supported; the toggle
            // behaves the same in both cases.
            val geoReferenceEditorDescription =
                if (viewModel.supportExpertFunctions) "Open geo-editor..." else "Open geo-viewer..."
            ToolbarTooltipArea(geoReferenceEditorDescription) {
                // The checked state comes from the view model, and each toggle writes the new
                // value back. The next state emission then updates the icon tint, which uses
                // secondaryLightColor while the editor is open.
                IconToggleButton(
                    checked = vms.showGeoRefEditor,
                    onCheckedChange = remember(viewModel) {
                        { viewModel.showGeoRefEditor = it }
                    }
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.menu),
                        contentDescription = geoReferenceEditorDescription,
                        tint = if (vms.showGeoRefEditor) secondaryLightColor else buttonTint
                    )
                }
            }

            Spacer(Modifier.width(0.dp))
        }
        // Fills the rest of the view; each column shown gets weight 1f, so visible panes share the
        // width equally.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The map pane needs both map mode and an open geo editor; with the editor closed the
            // page image takes the map's share too.
            if (vms.showMap && vms.showGeoRefEditor) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    AIPPageMapView(viewModel)
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // With the editor closed, the current image is always shown, whatever imgSelection
                // holds. The stored selection is kept and applies again when the editor reopens.
                val actualImageSelection =
                    if (vms.showGeoRefEditor) imgSelection.value else PageEditorImageSelection.CURRENT
                // The overlay is drawn only while the editor is open and the current image is
                // shown.
                val showOverlay =
                    vms.showGeoRefEditor && actualImageSelection == PageEditorImageSelection.CURRENT
                AIPPageImageView(viewModel, document, actualImageSelection, showOverlay)
            }
            // The editor gets the mutable imgSelection itself, so choices made there switch the
            // image shown in the column to its left.
            if (vms.showGeoRefEditor) {
                AIPPageEditorView(viewModel, imgSelection)
            }
        }
    }
}
