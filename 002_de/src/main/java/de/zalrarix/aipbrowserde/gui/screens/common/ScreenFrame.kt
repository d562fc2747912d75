/*
 * Lays out a screen as a vertical navigation rail on the left with the caller's content filling
 * the rest of the row. ScreenFrame places the rail and the content. The rail reads the app state
 * and the AIP state from Koin and builds one tooltip-wrapped item per destination or action.
 * Screen changes go back to the caller as a ScreenSelector through onNavSelection. The
 * export-folder and help items act directly through the system explorer or the URI handler and
 * never report a selection.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.NavigationRail
import androidx.compose.material.NavigationRailItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.hideTitleBar
import de.zalrarix.aipbrowserde.isDesktop
import de.zalrarix.aipbrowserde.openSystemExplorer
import de.zalrarix.aipbrowserde.gui.common.ToolbarTooltipArea
import de.zalrarix.aipbrowserde.gui.common.setToolbarTooltipsDisabled
import de.zalrarix.aipbrowserde.gui.theme.primaryExtraLightColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.resources.Res
import de.zalrarix.aipbrowserde.resources.arrow_back
import de.zalrarix.aipbrowserde.resources.card_travel
import de.zalrarix.aipbrowserde.resources.file_export
import de.zalrarix.aipbrowserde.resources.help
import de.zalrarix.aipbrowserde.resources.menu_book
import de.zalrarix.aipbrowserde.resources.news
import de.zalrarix.aipbrowserde.resources.settings
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject

private const val helpURL = "https://help.example/products/AIPBrowserDE/help/AIPBrowserDE.html"

private val nflURL = "${de.zalrarix.aipbrowserde.ServerUrls.nfl}/basic/scripts/stub/startApplication.php"
/**
 * Chooses how the news item behaves: true shows Screen.NFL_SCREEN inside the app through
 * onNavSelection, false opens nflURL through the platform URI handler. It also picks the tooltip
 * text and whether the item can appear selected.
 */
private const val useEmbeddedWebViewForNfl = true

/**
 * ScreenSelectionItem uses these two colors to tell the current screen from the others, and during
 * a database update.
 */
private val selectedContentColor = primaryExtraLightColor
private val unselectedContentColor = primaryUltraLightColor

@Composable
private fun ScreenSelectionNavigationRail(
    currentNavSelection: Screen,
    onNavSelection: (ScreenSelector) -> Unit,
    onBackSelection: (() -> Unit)?
) {
    // collectAsState makes the rail recompose whenever either model's state changes, so sizing and
    // the enabled state of items stay current.
    val appModel = koinInject<AppModel>()
    val appModelState = appModel.appModelState.collectAsState()
    val aipModel = koinInject<AIPModel>()
    val aip = aipModel.aipModelState.collectAsState()

    // Touch as the primary device selects different styling hints, and navBarSize from those hints
    // sets the rail width in dp.
    val layoutHints = stylingHints(appModelState.value.primaryDevice == PrimaryDevice.TOUCH)
    val localUriHandler = LocalUriHandler.current

    // This runs on every composition, so tooltips are switched off while the NFL screen is current
    // and switched back on once another screen is selected.
    setToolbarTooltipsDisabled(currentNavSelection == Screen.NFL_SCREEN)

    val color = MaterialTheme.colors.primaryVariant

    NavigationRail(
        modifier = Modifier.width(layoutHints.navBarSize.dp),
        backgroundColor = color
    ) {
        // When the title bar is hidden, a 20 dp spacer keeps the first item from sitting at the
        // very top edge.
        if (hideTitleBar) {
            Spacer(Modifier.height(20.dp))
        }
        // The back item appears only when the caller passes a callback, and it is never shown as
        // selected.
        if (onBackSelection != null) {
            val description = "Go back."
            ToolbarTooltipArea(description) {
                // remember keyed on the callback keeps the same click lambda across recompositions
                // until the callback itself changes. The other items follow the same pattern.
                val onClick = remember(onBackSelection) { { onBackSelection() } }
                ScreenSelectionItem(aip, { Icon(painterResource(Res.drawable.arrow_back), description) }, false, onClick)
            }
        }
        // Each run block gives its item its own description, which is used both as the tooltip
        // text and as the icon's content description.
        run {
            val description = "Go to browser screen."
            ToolbarTooltipArea(description) {
                val onClick = remember(onNavSelection) {
                    {
                        onNavSelection(ScreenSelector(Screen.BROWSER_SCREEN))
                    }
                }
                ScreenSelectionItem(
                    aip, { Icon(painterResource(Res.drawable.menu_book), description) },
                    currentNavSelection == Screen.BROWSER_SCREEN, onClick
                )
            }
        }
        run {
            val description = "Go to trip-kit screen."
            ToolbarTooltipArea(description) {
                val onClick = remember(onNavSelection) {
                    {
                        onNavSelection(ScreenSelector(Screen.TRIPKIT_SCREEN))
                    }
                }
                ScreenSelectionItem(
                    aip, { Icon(painterResource(Res.drawable.card_travel), description) },
                    currentNavSelection == Screen.TRIPKIT_SCREEN, onClick
                )
            }
        }
        run {
            val description = "Go to settings screen."
            ToolbarTooltipArea(description) {
                val onClick = remember(onNavSelection) {
                    {
                        onNavSelection(ScreenSelector(Screen.SETTINGS_SCREEN))
                    }
                }
                ScreenSelectionItem(
                    aip, { Icon(painterResource(Res.drawable.settings), description) },
                    currentNavSelection == Screen.SETTINGS_SCREEN, onClick
                )
            }
        }
        // The export-folder item exists only on desktop and opens aipModel.exportDir in the system
        // file explorer instead of navigating.
        if (isDesktop()) {
            val description = "Open the export folder."
            ToolbarTooltipArea(description) {
                val onClick = remember(aipModel) { { openSystemExplorer(aipModel.exportDir.toString()) } }
                ScreenSelectionItem(aip,
                    { Icon(painterResource(Res.drawable.file_export), description) }, false, onClick)
            }
        }
        run {
            val description = if (useEmbeddedWebViewForNfl) {
                "Go to 'Nachrichten für Luftfahrer' sreen."
            } else {
                "Open 'Nachrichten für Luftfahrer' in browser."
            }
            ToolbarTooltipArea(description) {
                val selected = if (useEmbeddedWebViewForNfl) {
                    currentNavSelection == Screen.NFL_SCREEN
                } else {
                    false
                }
                // With the embedded view the click navigates like the other screens; otherwise the
                // remembered lambda opens nflURL externally.
                val onClick = if (useEmbeddedWebViewForNfl) {
                    remember(onNavSelection) { { onNavSelection(ScreenSelector(Screen.NFL_SCREEN)) } }
                } else {
                    remember(localUriHandler) { { localUriHandler.openUri(nflURL) } }
                }
                ScreenSelectionItem(
                    aip, { Icon(painterResource(Res.drawable.news), description) },
                    selected,
                    onClick
                )
            }
        }
        // The weighted spacer takes all remaining rail height, so the help item is pushed to the
        // bottom edge.
        Spacer(Modifier.weight(1F))
        run {
            val description = "Open 'help' in browser."
            ToolbarTooltipArea(description) {
                val onClick = remember(localUriHandler) { { localUriHandler.openUri(helpURL) } }
                ScreenSelectionItem(aip, { Icon(painterResource(Res.drawable.help), description) }, false, onClick)
            }
        }
    }
}

/**
 * Renders one rail item. Labels are hidden unless selected, and the item's enabled state and
 * colors come from the selection and from the database-update flag.
 */
@Composable
private fun ScreenSelectionItem(
    aip: State<AIPModelState>,
    icon: @Composable () -> Unit,
    selected: Boolean,
    onClick: () -> Unit
) {
    NavigationRailItem(
        icon = icon,
        selected = selected,
        enabled = !selected && !aip.value.isUpdatingDatabase,
        onClick = onClick,
        alwaysShowLabel = false,
        // While the database is updating, unselected items use the selected color.
        unselectedContentColor = if (!aip.value.isUpdatingDatabase) {
            unselectedContentColor
        } else {
            selectedContentColor
        },
        selectedContentColor = selectedContentColor
    )
}

/**
 * Public entry point: puts the navigation rail for the current screen beside the given content,
 * top-aligned, and passes the navigation and back callbacks to the rail unchanged.
 */
@Composable
fun ScreenFrame(
    currentNavSelection: Screen,
    onNavSelection: (ScreenSelector) -> Unit,
    onBackSelection: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    Box {
        Row(verticalAlignment = Alignment.Top) {
            ScreenSelectionNavigationRail(currentNavSelection, onNavSelection, onBackSelection)

            // fillMaxSize gives the content all the space the rail does not take.
            Box(modifier = Modifier.fillMaxSize()) {
                content()
            }
        }
    }
}
