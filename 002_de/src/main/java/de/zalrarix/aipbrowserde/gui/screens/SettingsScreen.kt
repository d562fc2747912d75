package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenFrame
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.readOnlyColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.core.store.KeyValueStore

import org.koin.compose.koinInject

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import de.zalrarix.aipbrowserde.AppModelState
import de.zalrarix.aipbrowserde.Config
import de.zalrarix.aipbrowserde.exportAIPServerModel
import de.zalrarix.aipbrowserde.gui.common.UserProperty
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.MessageScreen
import de.zalrarix.aipbrowserde.gui.screens.common.PopupOverlay
import de.zalrarix.aipbrowserde.gui.screens.common.TripKitExportProgressHandlerImpl
import de.zalrarix.aipbrowserde.gui.screens.common.toStyledMessages
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageTypeSelector
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.core.progress.ProgressEventType
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.compose.rememberDirectoryPickerLauncher
import io.github.vinceglb.filekit.path
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@Composable
fun SettingsScreen(
    onNavSelection: (value: ScreenSelector) -> Unit
) {
    // Each dependency is resolved from the Koin container when this composable runs, and the same
    // instances are then passed down to every item, so items and popup talk to one shared model of
    // each kind.
    val appModel = koinInject<AppModel>()
    val masterModel = koinInject<MasterModel>()
    val aipModel = koinInject<AIPModel>()
    val featureIOValueStore = koinInject<KeyValueStore>()

    // The State object itself, not just its current value, is passed down; children read .value
    // inside their own scopes, so only the parts that read a changed field recompose.
    val appModelStateDelegate = appModel.appModelState.collectAsState()
    // The local delegate is used only for reads inside SettingsScreen, here the primary device.
    val appModelState by appModelStateDelegate

    val aipDelegate = aipModel.aipModelState.collectAsState()
    val aipState by aipDelegate

    // Styling hints are rebuilt only when the primary device changes; the flag passed is true for
    // TOUCH and false for POINTER.
    val stylingHints = remember(appModelState.primaryDevice) { stylingHints(appModelState.primaryDevice == PrimaryDevice.TOUCH) }

    // The corner size comes from the styling hints, so the shared item shape changes with the
    // device type, e.g. a larger radius for touch if the hints say so.
    val dialogShape = remember(stylingHints) { RoundedCornerShape(stylingHints.cornerSize.dp) }
    // Fixed maximum size handed to SettingsScreenContent as overlaySize for the popup.
    val popupParentMaxSize = remember { DpSize(700.dp, 450.dp) }
    // Both the general and the expert column use this fixed width, so with expert functions on the
    // two lists take 1000 dp plus the 20 dp gap.
    val columnWidth = remember { 500.dp }

    // Padding inside each item box, in start, top, end, bottom order: 10, 10, 10 and 5 dp.
    val textFieldBoxPadding = remember { PaddingValues(10.dp, 10.dp, 10.dp, 5.dp) }

    // Holds the reporter of the running export or reset; it stays null until one of those actions
    // installs a handler, and the background export reads it back when it ends.
    val progress = remember { mutableStateOf<TripKitExportProgressHandler?>(null) }
    // Raised by an action to show its progress in the popup and lowered again by the popup's
    // finish button.
    val showActivityProgress = remember { mutableStateOf<Boolean>(false) }
    // Latest progress snapshot written by the reporter's callback; an action sets it to null
    // before it starts so the popup does not show stale progress.
    val activityProgress = remember { mutableStateOf<ActivityProgress?>(null) }
    // Heading text shown above the progress lines; it holds tagged markup such as h2 and br that
    // the message screen renders.
    val activityMessage = remember { mutableStateOf("") }

    // Passed down as the button padding of every radio button and button in the items.
    val dialogPadding = stylingHints.defaultButtonPadding

    // Passed down as buttonSpacer, the horizontal gap between neighbouring controls: 20 dp for
    // touch and 10 dp for pointer.
    val footlineSpaceHeight = if (appModelState.primaryDevice == PrimaryDevice.TOUCH) 20.dp else 10.dp

    // Reading the flag here makes SettingsScreen recompose when an action raises or lowers it, and
    // the value becomes a key of the popup-visibility state below.
    val showActivity = showActivityProgress.value

    // The popup overlay is shown while an activity runs or messages are pending.
    val showMessagesPopup = remember(showActivity, aipState.messages) { mutableStateOf(showActivity || aipState.messages.isNotEmpty() ) }

    // Style for description texts and the version line: 12 sp on 14 sp line height in the dark
    // primary color.
    val descTextStyl = MaterialTheme.typography.body2.copy(color = primaryDarkColor, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 14.sp)
    // Style for labels next to radio buttons, 14 sp on 16 sp.
    val cntrlTextStyl = MaterialTheme.typography.body2.copy(color = primaryDarkColor, fontSize = 14.sp, lineHeight = 16.sp)
    // Same size as the control style but in the read-only color, used for the export directory
    // path.
    val readOnlyTextStyl = MaterialTheme.typography.body2.copy(color = readOnlyColor, fontSize = 14.sp, lineHeight = 16.sp)

    // Wraps the content in the common screen frame for the settings screen and forwards navigation
    // clicks to onNavSelection.
    ScreenFrame(Screen.SETTINGS_SCREEN, onNavSelection, null) {
        // Arguments go by position: footlineSpaceHeight lands in buttonSpacer, progress in
        // progressReporter and showMessagesPopup in showPopupOverlay, so any reordering of
        // SettingsScreenContent's parameters must be mirrored here.
        SettingsScreenContent(popupParentMaxSize, columnWidth, masterModel, descTextStyl, dialogPadding, cntrlTextStyl, footlineSpaceHeight, aipModel, aipDelegate, readOnlyTextStyl, appModelStateDelegate, appModel, featureIOValueStore, dialogShape, textFieldBoxPadding, activityProgress, activityMessage, showActivityProgress, progress, showMessagesPopup)
    }
}

// Body of the settings screen: the two scrollable lists, the spacers
// around them, the version line and the popup overlay. It uses these members
// declared elsewhere in the file:
//   private fun toStyledVersionString(config: Config): String
//   private fun LazyListScope.addSettingsItems(masterModel: MasterModel, shape: RoundedCornerShape, itemBoxPadding: PaddingValues, descTextStyle: TextStyle, buttonPadding: Dp, cntrlTextStyle: TextStyle, buttonSpacer: Dp, aipModel: AIPModel, aip: State<AIPModelState>, readOnlyTextStyle: TextStyle, appModelState: State<AppModelState>, appModel: AppModel, keyValueStore: KeyValueStore)
//   private fun expertListItems(shape: RoundedCornerShape, itemBoxPadding: PaddingValues, descTextStyle: TextStyle, aipModel: AIPModel, aip: State<AIPModelState>, buttonPadding: Dp, cntrlTextStyle: TextStyle, buttonSpacer: Dp, activityProgress: MutableState<ActivityProgress?>, activityMessage: MutableState<String>, showActivityProgress: MutableState<Boolean>, progressReporter: MutableState<TripKitExportProgressHandler?>, scope: LazyListScope)
//   @Composable private fun popupContent(aip: State<AIPModelState>, aipModel: AIPModel, showActivityProgress: MutableState<Boolean>, activityMessage: MutableState<String>, activityProgress: MutableState<ActivityProgress?>)
@Composable
private fun SettingsScreenContent(
	overlaySize: DpSize,
	columnWidth: Dp,
	masterModel: MasterModel,
	descTextStyle: TextStyle,
	buttonPadding: Dp,
	cntrlTextStyle: TextStyle,
	buttonSpacer: Dp,
	aipModel: AIPModel,
	aip: State<AIPModelState>,
	readOnlyTextStyle: TextStyle,
	appModelState: State<AppModelState>,
	appModel: AppModel,
	keyValueStore: KeyValueStore,
	shape: RoundedCornerShape,
	itemBoxPadding: PaddingValues,
	activityProgress: MutableState<ActivityProgress?>,
	activityMessage: MutableState<String>,
	showActivityProgress: MutableState<Boolean>,
	progressReporter: MutableState<TripKitExportProgressHandler?>,
	showPopupOverlay: MutableState<Boolean>,
) {

	// Outer column: the row of lists takes all height left over, and the version row sits below
	// it.
	Column (
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		// The weight makes this row fill the height that the version row does not use, which gives
		// both LazyColumns a bounded height for fillMaxHeight.
		Row(
			modifier = Modifier.weight(1f)
		) {
			// With the matching spacer at the end, the remaining width is split evenly left and
			// right, which centres the one or two fixed-width columns.
			Spacer(
				modifier = Modifier.weight(0.5f)
			)
			// General settings list: 10 dp above the first and below the last item, and 10 dp
			// between items.
			LazyColumn(
				modifier = Modifier
					.width(columnWidth)
					.fillMaxHeight(),
				contentPadding = PaddingValues(0.dp, 10.dp, 0.dp, 10.dp),
				verticalArrangement = Arrangement.spacedBy(10.dp),
				horizontalAlignment = Alignment.Start
			) {
				// Adds the general items in display order; the function decides which optional
				// items appear from the master model's flags.
				addSettingsItems(
					masterModel,
					shape,
					itemBoxPadding,
					descTextStyle,
					buttonPadding,
					cntrlTextStyle,
					buttonSpacer,
					aipModel,
					aip,
					readOnlyTextStyle,
					appModelState,
					appModel,
					keyValueStore
				)
			}

		// Checked on each composition of this content; when false the expert column and its 20 dp
		// gap are left out and the general column alone is centred.
		if (masterModel.supportExpertFunctions) {
			// expert items
			Spacer(
				modifier = Modifier.width(20.dp)
			)
			// Expert list, laid out with the same width and spacing as the general one.
			LazyColumn(
				modifier = Modifier
					.width(columnWidth)
					.fillMaxHeight(),
				contentPadding = PaddingValues(0.dp, 10.dp, 0.dp, 10.dp),
				verticalArrangement = Arrangement.spacedBy(10.dp),
				horizontalAlignment = Alignment.Start
			) {
				// The LazyListScope receiver is passed as the last argument because
				// expertListItems is a plain function, not an extension on the scope.
				expertListItems(
					shape,
					itemBoxPadding,
					descTextStyle,
					aipModel,
					aip,
					buttonPadding,
					cntrlTextStyle,
					buttonSpacer,
					activityProgress,
					activityMessage,
					showActivityProgress,
					progressReporter,
					this
				)
			}
		}

			// Right-hand spacer that balances the left one.
			Spacer(
				modifier = Modifier.weight(0.5f)
			)

		}
		// Bottom row with the application name and version, left aligned over the full width.
		Row(
			modifier = Modifier.fillMaxWidth().padding(5.dp),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.Top,
		) {
			// Computed once for the life of this composition, so a later config change is not
			// shown; the config must be non-null at first composition, or the !! throws.
			val string = remember {
				val config = appModel.appModelState.value.config!!
				val versionString = toStyledVersionString(config)
				// Turns the em tag into styled text for the Text below.
				parseTaggedText(versionString)
			}

			// Version text in the description style, aligned to the start instead of the style's
			// centre alignment.
			Text(
				text = string,
				modifier = Modifier.fillMaxWidth(),
				style = descTextStyle,
				textAlign = TextAlign.Start
			)
		}

	}

	/**
	 * show overlay for activities if needed
	 * they are rendered like an extra screen overlaying the current view
	 */
	if (showPopupOverlay.value) {
		// Composed only while the overlay flag is true, after the main column, with the fixed
		// maximum size from SettingsScreen.
		PopupOverlay(overlaySize) {
			// Decides between the running activity and the pending model messages; the same
			// holders the actions write are passed in.
			popupContent(
				aip,
				aipModel,
				showActivityProgress,
				activityMessage,
				activityProgress
			)
		}
	}

}

// This file shows part 10 of the SettingsScreen file: the settings list items, some description
// texts, and the actions that reset and export the AIP models.
// Members used here, declared below:
//   private fun MutableState<TripKitExportProgressHandler?>.progressReporterOf(): TripKitExportProgressHandler?
//   private fun MutableState<TripKitExportProgressHandler?>.setProgressReporter(handler: TripKitExportProgressHandler?)
//   private fun MutableState<Boolean>.setShowActivityProgress(value: Boolean)
//   private fun MutableState<ActivityProgress?>.setActivityProgress(progress: ActivityProgress?)
//   private fun MutableState<String>.setActivityMessage(message: String)
//   readOnlySection

private fun LazyListScope.addSettingsItems(
    masterModel: MasterModel,
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    buttonPadding: Dp,
    cntrlTextStyle: TextStyle,
    buttonSpacer: Dp,
    aipModel: AIPModel,
    aipDelegate: State<AIPModelState>,
    readOnlyTextStyle: TextStyle,
    appModelStateDelegate: State<AppModelState>,
    appModel: AppModel,
    keyValueStore: KeyValueStore
) {
    // Header of the general group, followed by the items in the order they appear on screen.
    item { Section("General") }
    if (masterModel.supportIFR) {
        // Shown only when the master model supports IFR; the call returns a function that is then
        // invoked with the item scope.
        item { AipVariantItem(shape, itemBoxPadding, masterModel, descTextStyle, buttonPadding)(this) }
    }
    // The LanguageItem result serves as the receiver on which its Content composable is called.
    item { with(LanguageItem(shape, itemBoxPadding, aipDelegate, descTextStyle, buttonPadding, aipModel)) { Content() } }
    // Export of modified pages; its choices live in the item's own remembered state.
    item {
        ExportPagesItem(
            shape, itemBoxPadding, descTextStyle, cntrlTextStyle, buttonPadding, buttonSpacer, aipModel
        )
    }
    // Same calling pattern as the variant item: the returned function is invoked with the item
    // scope.
    item { SettingsFormatsItem(shape, itemBoxPadding, descTextStyle, cntrlTextStyle, aipModel, aipDelegate, buttonPadding, buttonSpacer)(this) }
    // Georeference import and export settings with the delete, import and export buttons.
    item {
        SettingsItem(
            shape, itemBoxPadding, descTextStyle, cntrlTextStyle, aipModel, aipDelegate, buttonPadding,
            buttonSpacer
        )
    }
    // Export-directory item with the directory picker and clear button.
    item {
        readOnlySection(aipModel, shape, aipDelegate, itemBoxPadding, descTextStyle, readOnlyTextStyle)
    }
    // Header of the display group.
    item { Section("Display") }
    // The developer mode switch is offered only when expert functions are supported, which also
    // controls whether the expert column exists.
    if (masterModel.supportExpertFunctions) {
        item { DeveloperModeItem(aipModel, aipDelegate, itemBoxPadding, descTextStyle, buttonPadding, shape) }
    }
    // Touch or pointer selection, read from and written to the app model.
    item {
        PrimaryDeviceSettingsItem(shape, itemBoxPadding, appModelStateDelegate, descTextStyle, buttonPadding, appModel)
    }
    // Called directly rather than inside item because mapBoxToken is itself a LazyListScope
    // extension that adds its own item.
    mapBoxToken(shape, itemBoxPadding, descTextStyle, keyValueStore)
}

/**
 * Description for the georeference import and export item; the tagged text is parsed once per
 * composition of the item.
 */
@Composable
private fun importExportGeorefInfoText(descTextStyle: TextStyle) {
    val importExportGeorefInfo = remember {
        """
                                                    Import/Export georeferencing information for some/all pages from/to a file named <i>aipde-aux-model-metadata.json</i>
                                                    in the export directory of the application.
                                                    This could be a backup of your own data, a file that you got from
                                                    another pilot or the complete georeferencing information for all aerodromes from
                                                    <i>https://opendata.example/OpenData/AIPBrowserDE/aipde-aux-model-metadata.json</i><br>
                                                    <br>
                                                    The latter is loaded automatically if "Automatic import" is selected.
                                                    """.parseTaggedText()
    }
    // Shown over the full item width in the description style; the caller wraps it in a
    // SelectionContainer so it can be copied.
    Text(
        text = importExportGeorefInfo,
        modifier = Modifier.fillMaxWidth(),
        style = descTextStyle
    )
}

/**
 * Starts the reset of the core model from the AIP server and routes its progress into the popup;
 * the steps must run in this order so the popup opens with a fresh message, an empty progress and
 * a reporter that is already installed.
 */
private fun resetAipCoreModel(
    aipModel: AIPModel,
    activityProgressDelegate: MutableState<ActivityProgress?>,
    activityMessageDelegate: MutableState<String>,
    showActivityProgressDelegate: MutableState<Boolean>,
    progressReporterDelegate: MutableState<TripKitExportProgressHandler?>
) {
    // Clears progress left over from an earlier activity before the popup becomes visible.
    activityProgressDelegate.setActivityProgress(null)
    // Heading and explanation shown above the progress lines while the reset runs.
    activityMessageDelegate.setActivityMessage(
        """
                                                    <h2>Page metadata import</h2><br>
                                                    <br>
                                                    The metadata of all pages is now collected from the AIP server.
                                                    This may take a while but with a good internet connection that should
                                                    finish in a few minutes. Please be patient.<br>
                                                    <br>
                                                    """
    )
    // Raising the flag changes the key of the popup-visibility state in SettingsScreen, so the
    // overlay opens on the next recomposition.
    showActivityProgressDelegate.setShowActivityProgress(true)
    // The handler's callback writes every progress update into the progress holder, which
    // recomposes the popup with the new lines.
    progressReporterDelegate.setProgressReporter(
        TripKitExportProgressHandlerImpl("Reset AIP Core Model", aipModel) {
            activityProgressDelegate.setActivityProgress(it)
        }

    )
    // Read back from the holder just written, so it is the handler created above.
    val handler = progressReporterDelegate.progressReporterOf()
    // The handler must be a CountingProgress, or the cast throws; this call runs on the caller's
    // thread, without the thread wrapper used by exportAipServerModel.
    aipModel.resetAIPCoreModelFromOrigin(handler as CountingProgress)
}

/**
 * Description of the page metadata collection; parsed once per composition and shown full width.
 */
@Composable
internal fun collectMetadataText(descTextStyle: TextStyle) {
    val collectMetadataText = remember {
        """
                                                    Collect all page metadata of all pages from the AIP server. This will take a few minutes.
                                                    """.parseTaggedText()
    }
    Text(
        text = collectMetadataText,
        modifier = Modifier.fillMaxWidth(),
        style = descTextStyle
    )
}

/**
 * Description of the export of core model, auxiliary model and update list; the tagged file names
 * are rendered in italics after parsing.
 */
@Composable
private fun exportAllMetadataText(descTextStyle: TextStyle) {
    val exportAllMetadataText = remember {
        """
                                                    Export all page related metadata.<br>
                                                    1. The AIP core model. (<i>aipde-core-model-metadata.json</i>)<br>
                                                    2. The AIP auxiliary model. (<i>aipde-aux-model-metadata.json</i>)<br>
                                                    3. A list of all pages which need an inspection/update of the georeferencing information. (<i>aipde-geo-info-updates-required.csv</i>)<br>
                                                    <br>
                                                    All files are written to the root directory of the application.
                                                    """.parseTaggedText()
    }
    // Shown inside a SelectionContainer by settingsScreenItem so the file names can be copied.
    Text(
        text = exportAllMetadataText,
        modifier = Modifier.fillMaxWidth(),
        style = descTextStyle
    )
}

/**
 * Starts the export of the AIP server model on a background thread and reports its end through the
 * installed progress reporter; the setup mirrors resetAipCoreModel.
 */
private fun exportAipServerModel(
    aipModel: AIPModel,
    activityProgressDelegate: MutableState<ActivityProgress?>,
    activityMessageDelegate: MutableState<String>,
    showActivityProgressDelegate: MutableState<Boolean>,
    progressReporterDelegate: MutableState<TripKitExportProgressHandler?>
) {
    // Drops progress from any earlier activity before the popup opens.
    activityProgressDelegate.setActivityProgress(null)
    // Heading shown above the progress lines of the export.
    activityMessageDelegate.setActivityMessage(
        """
                                                    <h2>AIP Server Model Export</h2><br>
                                                    <br>
                                                    The AIP server model is now exported.<br>
                                                    <br>
                                                    """
    )
    // Opens the popup through the visibility key in SettingsScreen.
    showActivityProgressDelegate.setShowActivityProgress(true)
    // Installs a fresh reporter whose callback writes each progress update into the progress
    // holder.
    progressReporterDelegate.setProgressReporter(
        TripKitExportProgressHandlerImpl("Export AIP Server Model", aipModel) {
            activityProgressDelegate.setActivityProgress(it)
        }
    )
    // The export runs on a background thread, so the progress dialog is drawn meanwhile. Any
    // Exception from it is caught and reported as an ERROR event instead of propagating.
    thread {
    // Success and failure both end in a progress event, so the popup always receives a final state
    // unless the thread dies of an Error.
    try {
        // Runs the export synchronously on the background thread; it takes no arguments from this
        // screen.
        exportAIPServerModel()
        // The reporter is read from the holder when the export ends, not captured beforehand, so
        // it is whatever the holder contains then; the !! requires it to be non-null.
        val handler = progressReporterDelegate.progressReporterOf()
        // A TERMINAL event with the current time marks the successful end of the activity.
        handler!!.setProgress(
            ProgressEventType.TERMINAL,
            "The AIP server model was successfully exported.",
            Clock.System.now()
        )
    } catch (e: Exception) {
        // Same lookup as on success; only Exception is caught here, so an Error still ends the
        // thread without an event.
        val handler = progressReporterDelegate.progressReporterOf()
        // The exception message is appended to the failure text, e.g. "Exporting the AIP server
        // model failed. timeout" for a message of "timeout".
        handler!!.setProgress(
            ProgressEventType.ERROR,
            "Exporting the AIP server model failed. ${e.message}",
            Clock.System.now()
        )
    }
    }
}

/**
 * One-line description of the server model export, parsed once per composition.
 */
@Composable
private fun exportServerModelText(descTextStyle: TextStyle) {
    val exportServerModelText = remember {
        """
                                                    Export the AIP server model.
                                                    """.parseTaggedText()
    }
    // Shown full width inside the SelectionContainer of settingsItem.
    Text(
        text = exportServerModelText,
        modifier = Modifier.fillMaxWidth(),
        style = descTextStyle
    )
}

private fun onTextChanged(text: String) {
    // Text changes are not acted on.
}

private fun toStyledVersionString(config: Config) =
    "<em>${config.release.appname} - Version: ${config.release.version}-${config.release.build} - ${config.release.copyright}</em>"

/**
 * Renders one row per option, its toString label followed by a radio button that is selected when
 * its position equals index. The control holds no state of its own: a click only reports the
 * position to onOptionSelected, and the caller must change index for the selection to move. An
 * index outside the list selects no button.
 */
@Composable
fun Selection(
    options: List<Any>,
    index: Int,
    buttonPadding: Dp,
    onOptionSelected: (Int) -> Unit
) {
    // The element is ignored and read back through options[i], so the label and the reported
    // position always match.
    options.forEachIndexed { i: Int, _ ->
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label uses the dark primary color at 14 sp, fixed rather than taken from a
            // passed style.
            Text(
                options[i].toString(),
                color = primaryDarkColor,
                fontSize = 14.sp,
            )
            // Clicking an already selected button still calls onOptionSelected with the same
            // position.
            RadioButton(
                selected = i == index,
                onClick = { onOptionSelected(i) },
                modifier = Modifier.padding(buttonPadding),
            )
        }
    }
}

/**
 * Maps a selection position to a language: 0 gives DE, every other position gives EN.
 */
private fun onLanguageSelected(
    aipModel: AIPModel,
    index: Int
) {
    aipModel.setLanguage(if (index == 0) AIPLang.DE else AIPLang.EN)
}

/**
 * Reads the variant held in the given state.
 */
private fun selectedAipVariantOf(mutableState: MutableState<AIPVariant>): AIPVariant {
    return mutableState.value
}

/**
 * Writing the state recomposes every reader of it.
 */
private fun setSelectedAipVariant(mutableState: MutableState<AIPVariant>, variant: AIPVariant) {
    mutableState.value = variant
}

/**
 * Updates the local selection and then the master model from it. The position indexes
 * AIPVariant.entries in declaration order, so position 0 picks the first entry; a position outside
 * the entries throws IndexOutOfBoundsException before anything is written.
 */
private fun onAipVariantSelected(
    masterModel: MasterModel,
    selectedAIPVariant: MutableState<AIPVariant>,
    index: Int
) {
    // The local state is written first, and the master model then receives the value read back
    // from it.
    setSelectedAipVariant(
        selectedAIPVariant,
        AIPVariant.entries[index]
    )
    masterModel.aipVariant = selectedAipVariantOf(selectedAIPVariant)
}

/**
 * Group header: bold 18 sp title in the theme's primary color, centred over the full width.
 */
@Composable
fun Section(title: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = title,
            color = MaterialTheme.colors.primary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Reads the page-type selection held in the given state.
 */
private fun pageTypeSelectorOf(mutableState: MutableState<PageTypeSelector>): PageTypeSelector {
    return mutableState.value
}

/**
 * Writing the state recomposes every reader of it.
 */
private fun setPageTypeSelector(
    mutableState: MutableState<PageTypeSelector>,
    ptSel: PageTypeSelector
) {
    mutableState.value = ptSel
}

/**
 * Maps a selection position to a device: 0 gives TOUCH, every other position gives POINTER,
 * matching the option order Touch, Pointer.
 */
private fun onPrimaryDeviceSelected(appModel: AppModel, index: Int) {
    appModel.setPrimaryDevice(if (index == 0) PrimaryDevice.TOUCH else PrimaryDevice.POINTER)
}

/**
 * Reads the number of cycles held in the given state.
 */
private fun modifiedSinceCyclesOf(mutableState: MutableState<Int>): Int {
    return mutableState.value
}

/**
 * Writing the state recomposes every reader of it.
 */
private fun setModifiedSinceCycles(mutableState: MutableState<Int>, value: Int) {
    mutableState.value = value
}

/**
 * Reads the date held in the given state.
 */
private fun modifiedSinceOf(mutableState: MutableState<LocalDate>): LocalDate {
    return mutableState.value
}

/**
 * A null directory, as delivered by a cancelled picker, leaves the stored export directory
 * unchanged.
 */
private fun onExportDirPicked(aipModel: AIPModel, dir: PlatformFile?) {
    if (dir != null) {
        // Stores the picked directory's path in the model, where the export-directory item reads
        // it back.
        aipModel.setUserDefinedExportDir(dir.path)
    }
}

/**
 * Lets the user pick a page type and a period of one, two or three 28-day cycles, then exports the
 * pages modified since the resulting date. The choices live only in this item's composition and
 * start again at all pages and one cycle when the item is composed anew; they are not stored in
 * any model.
 */
@Composable
private fun LazyItemScope.ExportPagesItem(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    cntrlTextStyle: TextStyle,
    buttonPadding: Dp,
    buttonSpacer: Dp,
    aipModel: AIPModel
) {
    // Page-type choice, starting at all pages.
    val pageTypeSpecifierState = remember { mutableStateOf(PageTypeSelector.AllPages) }
    // Read once per composition and compared against each radio button's type.
    val pageTypeSpecifier = pageTypeSpecifierState.value

    // Number of 28-day cycles, starting at one.
    val modifiedCyclesState = remember { mutableStateOf(1) }
    // Changing this value recomposes the item and recreates the start-date state below.
    val modifiedCycles = modifiedCyclesState.value
    // Start date lies the chosen number of 28-day cycles before now (UTC)
    val modifiedSinceState = remember(modifiedCycles) {
        // Computed when the cycle count changes, not on each recomposition: with two cycles chosen
        // it is the UTC date 56 days before that moment, and it does not advance while the item
        // stays composed.
        mutableStateOf(
            (Clock.System.now() - (modifiedCyclesState.value * 28).toDuration(DurationUnit.DAYS))
                .toLocalDateTime(TimeZone.UTC).date
        )
    }

    // White bordered box in the shared item shape, used by each settings item in this list.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, shape)
    ) {
        // Inner padding comes from itemBoxPadding so all items line up.
        Column(Modifier.fillMaxWidth().padding(itemBoxPadding)) {
            // Plain description string, not parsed for tags.
            Text(
                text = "Export a list of AIP pages which have been modified since a specified date.",
                modifier = Modifier.fillMaxWidth(),
                style = descTextStyle
            )

            // Three radio buttons acting as one group: each click writes its own page type into
            // the shared state.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("All pages", style = cntrlTextStyle)
                // The click lambdas are remembered without keys; this is enough because the state
                // object they write to is itself remembered and never replaced.
                RadioButton(
                    selected = pageTypeSpecifier == PageTypeSelector.AllPages,
                    onClick = remember {
                        { pageTypeSpecifierState.value = PageTypeSelector.AllPages }
                    },
                    modifier = Modifier.padding(buttonPadding)
                )
                Spacer(Modifier.width(buttonSpacer))
                Text("Aerodrome pages", style = cntrlTextStyle)
                // Selected only while the aerodrome type is the current choice.
                RadioButton(
                    selected = pageTypeSpecifier == PageTypeSelector.AerodromePages,
                    onClick = remember {
                        { pageTypeSpecifierState.value = PageTypeSelector.AerodromePages }
                    },
                    modifier = Modifier.padding(buttonPadding)
                )
                Spacer(Modifier.width(buttonSpacer))
                Text("Chart pages", style = cntrlTextStyle)
                // Selected only while the chart type is the current choice.
                RadioButton(
                    selected = pageTypeSpecifier == PageTypeSelector.ChartPages,
                    onClick = remember {
                        { pageTypeSpecifierState.value = PageTypeSelector.ChartPages }
                    },
                    modifier = Modifier.padding(buttonPadding)
                )
            }

            // Period choice: 1, 2 or 3 cycles, labelled as 28, 56 and 84 days.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("28 days", style = cntrlTextStyle)
                // Selected when exactly one cycle is chosen.
                RadioButton(
                    selected = modifiedCycles == 1,
                    onClick = remember { { modifiedCyclesState.value = 1 } },
                    modifier = Modifier.padding(buttonPadding)
                )
                Spacer(Modifier.width(buttonSpacer))
                Text("56 days", style = cntrlTextStyle)
                // Selected when two cycles are chosen.
                RadioButton(
                    selected = modifiedCycles == 2,
                    onClick = remember { { modifiedCyclesState.value = 2 } },
                    modifier = Modifier.padding(buttonPadding)
                )
                Spacer(Modifier.width(buttonSpacer))
                Text("84 days", style = cntrlTextStyle)
                // Selected when three cycles are chosen.
                RadioButton(
                    selected = modifiedCycles == 3,
                    onClick = remember { { modifiedCyclesState.value = 3 } },
                    modifier = Modifier.padding(buttonPadding)
                )
            }

            // Centred row with the export button.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                // Keyed on the date state, which is replaced when the cycle count changes, so the
                // lambda always reads the current date object; both values are read at click time.
                Button(
                    onClick = remember(aipModel, modifiedSinceState) {
                        {
                            // Passes the computed start date and the chosen page type to the
                            // model, which does the export.
                            aipModel.exportPagesModifiedSince(
                                modifiedSinceState.value,
                                pageTypeSpecifierState.value
                            )
                        }
                    },
                    modifier = Modifier.padding(buttonPadding),
                    content = { Text("Export") })
            }
        }
    }
}

// Settings item that lets the user choose the primary input device (touch or pointer).
@Composable
private fun LazyItemScope.PrimaryDeviceSettingsItem(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    appModelState: State<AppModelState>,
    descTextStyle: TextStyle,
    buttonPadding: Dp,
    appModel: AppModel
) {
    // The selected position is derived from the app model on every recomposition, so the buttons
    // follow changes made elsewhere.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, shape)
    ) {
        // Option order must match onPrimaryDeviceSelected, which maps position 0 to TOUCH.
        val options = listOf("Touch", "Pointer")
        // TOUCH maps to 0 and every other device to 1.
        val index = if (appModelState.value.primaryDevice == PrimaryDevice.TOUCH) 0 else 1
        // Description above, radio group below.
        Column(modifier = Modifier.fillMaxWidth().padding(itemBoxPadding)) {
            // The description is parsed once per composition of the item.
            Text(
                remember {
                    parseTaggedText("\n                                        Select the kind of input device that you primarily want to use with the application.\n                                        This will result in some GUI optimization for the chosen device type.\n                                        ")
                },
                modifier = Modifier.fillMaxWidth(),
                style = descTextStyle
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                // The remembered lambda forwards the clicked position to the app model; the new
                // device then comes back through the collected state and moves the selection.
                Selection(options, index, buttonPadding, remember(appModel) { { i: Int -> onPrimaryDeviceSelected(appModel, i) } })
            }
        }
    }
}

// Settings item: a bordered box with a description, two radio toggles for the geo-reference options
// and three action buttons.
@Composable
fun LazyItemScope.SettingsItem(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    cntrlTextStyle: TextStyle,
    aipModel: AIPModel,
    aip: State<AIPModelState>,
    buttonPadding: Dp,
    buttonSpacer: Dp,
) {
    // Item for georeference import and export: a copyable description, two toggles and three
    // buttons acting on the AIP model.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(
                1.dp,
                primaryColor,
                shape
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(itemBoxPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Lets the user select and copy the description text.
            SelectionContainer {
                importExportGeorefInfoText(
                    descTextStyle = descTextStyle
                )
            }
            // Row of the two toggles, each backed by a flag in the AIP model state.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Automatic import",
                    style = cntrlTextStyle
                )
                // Used as an on/off toggle: the click writes the negated current flag to the
                // model, and the button shows whatever the model state holds afterwards.
                RadioButton(
                    selected = aip.value.geoRefAutomaticImport,
                    onClick = {
                        aipModel.setGeoRefAutomaticImport(!aip.value.geoRefAutomaticImport)
                    },
                    modifier = Modifier.padding(
                        buttonPadding
                    ),
                )
                Spacer(Modifier.width(buttonSpacer))
                Text(
                    text = "Overwrite",
                    style = cntrlTextStyle
                )
                // Same toggle pattern for overwriting existing data on import.
                RadioButton(
                    selected = aip.value.geoRefOverwriteOnImport,
                    onClick = {
                        aipModel.setGeoRefOverwriteOnImport(!aip.value.geoRefOverwriteOnImport)
                    },
                    modifier = Modifier.padding(
                        buttonPadding
                    ),
                )
            }
            // Row with the delete, import and export buttons.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Calls the model's delete directly on click, with no confirmation step in this
                // code.
                Button(
                    onClick = {
                        aipModel.deleteAllGeoInfos()
                    },
                    modifier = Modifier.padding(
                        buttonPadding
                    ),
                    content = {
                        Text(
                            text = "Delete geo references",
                        )
                    }
                )
                Spacer(Modifier.width(buttonSpacer))
                // Starts the model's import of the auxiliary metadata.
                Button(
                    onClick = {
                        aipModel.importAuxModelMetadata()
                    },
                    modifier = Modifier.padding(
                        buttonPadding
                    ),
                    content = {
                        Text("Import metadata...")
                    }
                )
                Spacer(Modifier.width(buttonSpacer))
                // Starts the model's export of the auxiliary metadata.
                Button(
                    onClick = {
                        aipModel.exportAuxModelMetadata()
                    },
                    modifier = Modifier.padding(
                        buttonPadding
                    ),
                    content = {
                        Text("Export metadata...")
                    }
                )
            }
        }
    }
}

// Settings list item: a bordered box with a description and a button that starts the activity.
// Members used here, declared elsewhere in this file:
// private fun exportServerModelText(descTextStyle: TextStyle)
// private fun exportAipServerModel(aipModel: AIPModel, activityProgress: MutableState<ActivityProgress?>, activityMessage: MutableState<String>, showActivityProgress: MutableState<Boolean>, progressReporter: MutableState<TripKitExportProgressHandler?>)
// private fun activityButtonLabel()
@Composable
private fun LazyItemScope.settingsItem(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyl: TextStyle,
    aipModel: AIPModel,
    buttonPadding: Dp,
    activityProgress: MutableState<ActivityProgress?>,
    activityMessage: MutableState<String>,
    showActivityProgress: MutableState<Boolean>,
    progressReporter: MutableState<TripKitExportProgressHandler?>
) {
    // Item for the server model export: a copyable description and a button that starts
    // exportAipServerModel, whose progress appears in the popup through the four passed holders.
    Box(
        modifier = Modifier.fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, shape),
        contentAlignment = Alignment.TopStart
    ) {
        // Column of description, 10 dp gap and button row.
        Column(modifier = Modifier.fillMaxWidth().padding(itemBoxPadding)) {
            SelectionContainer {
                exportServerModelText(descTextStyl)
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Remembered with only aipModel as key; the captured holders are remembered in
                // SettingsScreen and stay the same objects, so the lambda still writes to the
                // current ones.
                val onClickButton: () -> Unit = remember(aipModel) {
                    {
                        // Sets up the popup state and starts the background export, then returns
                        // at once.
                        exportAipServerModel(
                            aipModel,
                            activityProgress,
                            activityMessage,
                            showActivityProgress,
                            progressReporter
                        )
                    }
                }

                // The label is the shared activity button label.
                Button(
                    modifier = Modifier.padding(buttonPadding),
                    onClick = onClickButton
                ) {
                    activityButtonLabel()
                }
            }
        }
    }
}

/**
 * Item for exporting all page-related metadata: a copyable description and a button.
 */
@Composable
private fun LazyItemScope.settingsScreenItem(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    aipModel: AIPModel,
    buttonPadding: Dp
) {
    // White bordered box in the shared item shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, shape = shape)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(itemBoxPadding)
        ) {
            // The file list in the description can be selected and copied.
            SelectionContainer {
                exportAllMetadataText(descTextStyle)
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Calls the model directly on click, without the popup holders used by the server
                // export.
                Button(
                    onClick = remember(aipModel) {
                        { aipModel.exportAllPageRelatedMetadata() }
                    },
                    modifier = Modifier.padding(buttonPadding)
                ) {
                    Text("Seitenbezogene Metadaten exportieren")
                }
            }
        }
    }
}

// Settings list item that lets the user enter a MapBox access token.
private fun LazyListScope.mapBoxToken(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    keyValueStore: KeyValueStore,
) {
    // Adds one item holding a description and an editable property stored in the key-value store.
    item {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .border(
                        1.dp,
                        primaryColor,
                        shape,
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(itemBoxPadding),
            ) {
                // Parsed once per composition of the item; the url tag in the text is handled by
                // parseTaggedText.
                val annotatedText =
                    remember {
                        parseTaggedText(
                            """
                                        Enter a MapBox access token, which you can get from <url>https://mapbox.com</url>,
                                        in order to be able to show georeferenced images on a map after a restart of the application.
                                        """
                        )
                    }

                // Full-width description in the description style.
                Text(text = annotatedText, modifier = Modifier.fillMaxWidth(), style = descTextStyle)

                // Centred row holding the input field.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(5.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Eingabefeld
                    UserProperty(
                        propertyName = "MapBoxAccessToken",
                        propertyDisplayName = "MapBoxAccessToken",
                        defaultValue = "",
                        keyValueStore,
                    )
                }
            }
        }
    }
}

/**
 * Reads the reporter currently stored in the holder.
 */
private fun MutableState<TripKitExportProgressHandler?>.progressReporterOf(): TripKitExportProgressHandler? = value

/**
 * Stores a new reporter; readers of the holder see it on their next read.
 */
private fun MutableState<TripKitExportProgressHandler?>.setProgressReporter(handler: TripKitExportProgressHandler?) { value = handler }

/**
 * Writing the flag recomposes SettingsScreen, which reads it.
 */
private fun MutableState<Boolean>.setShowActivityProgress(value: Boolean) { this.value = value }

/**
 * Stores the latest progress snapshot; popupContent reads it to build the progress lines.
 */
private fun MutableState<ActivityProgress?>.setActivityProgress(progress: ActivityProgress?) { value = progress }

/**
 * Stores the heading markup shown as the first popup message.
 */
private fun MutableState<String>.setActivityMessage(message: String) { value = message }

// Settings item: the user-defined export directory, picked with the directory dialog or cleared.
@Composable
private fun readOnlySection(
    aipModel: AIPModel,
    shape: RoundedCornerShape,
    aip: State<AIPModelState>,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    readOnlyTextStyle: TextStyle
) {
    // A cancelled dialog delivers null, which leaves the directory unchanged.
    val pickExportDirLauncher = rememberDirectoryPickerLauncher(
        directory = aip.value.userDefinedExportDir?.let { PlatformFile(it) }
    ) { dir -> onExportDirPicked(aipModel, dir) }
    // Bordered box with a description and a row holding the path and the two icon buttons.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, shape)
    ) {
        // Description above, path row below.
        Column(modifier = Modifier.fillMaxWidth().padding(itemBoxPadding)) {
            Text(
                text = "Select a user-defined export directory.",
                modifier = Modifier.fillMaxWidth(),
                style = descTextStyle
            )
            // The path takes all width the two icon buttons leave free.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An unset directory is shown as an empty text.
                Text(text = aip.value.userDefinedExportDir ?: "", modifier = Modifier.weight(1f), style = readOnlyTextStyle)
                // Opens the picker, starting at the current export directory when one is set.
                IconButton(onClick = { pickExportDirLauncher.launch() }) {
                    Icon(Icons.Filled.Edit, contentDescription = "Select")
                }
                // Sets the directory to null in the model, which empties the shown path.
                IconButton(onClick = { aipModel.setUserDefinedExportDir(null) }) {
                    Icon(Icons.Filled.Clear, contentDescription = "Clear")
                }
            }
        }
    }
}

// The expert column: its items are shown in developer mode only.
private fun expertListItems(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    aipModel: AIPModel,
    aip: State<AIPModelState>,
    buttonPadding: Dp,
    cntrlTextStyle: TextStyle,
    buttonSpacer: Dp,
    activityProgress: MutableState<ActivityProgress?>,
    activityMessage: MutableState<String>,
    showActivityProgress: MutableState<Boolean>,
    progressReporter: MutableState<TripKitExportProgressHandler?>,
    scope: LazyListScope
) {
    // The header is added even when developer mode is off, so the column then holds only it.
    scope.item { Section("Expert functions") }
    // Read while the list content runs, so turning developer mode on or off in the model adds or
    // removes the three items.
    if (aip.value.developerMode) {
        // Export of all page-related metadata.
        scope.item { settingsScreenItem(shape, itemBoxPadding, descTextStyle, aipModel, buttonPadding) }
        scope.item {
            // The call returns a function that is invoked with the item scope; it receives a fresh
            // Ref.ObjectRef on each pass of the list content and the message, progress and
            // show-flag holders, but no reporter holder.
            ResetCoreModelItem(
                shape, itemBoxPadding, descTextStyle, buttonPadding, Ref.ObjectRef(), aipModel,
                activityProgress, activityMessage, showActivityProgress
            )(this)
        }
        scope.item {
            // Server model export item, which receives all four popup holders.
            settingsItem(
                shape, itemBoxPadding, descTextStyle, aipModel, buttonPadding, activityProgress,
                activityMessage, showActivityProgress, progressReporter
            )
        }
    }
}

// The popup: a running activity with its progress first, else the messages of the model.
@Composable
internal fun popupContent(
    aip: State<AIPModelState>,
    aipModel: AIPModel,
    showActivityProgress: MutableState<Boolean>,
    activityMessage: MutableState<String>,
    activityProgress: MutableState<ActivityProgress?>
) {
    // A running activity takes priority over pending model messages; with neither, nothing is
    // drawn.
    if (showActivityProgress.value) {
        // The activity heading comes first, followed by the styled progress lines; the second
        // argument of toStyledMessages is true once the database is no longer updating.
        MessageScreen(
            styledMessages = listOf(activityMessage.value) + toStyledMessages(activityProgress.value, !aip.value.isUpdatingDatabase),
            onFinish = {
                // Finishing while the database is updating cancels the running export.
                if (aip.value.isUpdatingDatabase) {
                    // Asks the model to stop the running export before the popup is lowered.
                    aipModel.cancelTripKitExport()
                }
                showActivityProgress.value = false
            },
            onFinishButtonText = if (aip.value.isUpdatingDatabase) "Cancel" else "OK"
        )
    } else if (aip.value.messages.isNotEmpty()) {
        // Shows the model's messages; clearing them on finish empties the list, which drops the
        // visibility key in SettingsScreen and hides the overlay.
        MessageScreen(styledMessages = toStyledMessages(aip.value.messages), onFinish = { aipModel.clearMessages() })
    }
}

/**
 * Label of the server model export button in settingsItem.
 */
@Composable
private fun activityButtonLabel() {
    Text("Export server model")
}

/**
 * Fixed button label text for page metadata import.
 */
@Composable
internal fun SettingsButtonLabel() {
    Text("Import page metadata")
}
