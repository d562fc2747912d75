package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.exportAIPServerModel
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.TripKitExportProgressHandlerImpl
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.CountingProgress
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.core.progress.ProgressEventType
import de.zalrarix.core.store.KeyValueStore
import kotlin.time.Clock

// This file shows part 10 of the SettingsScreen file: the settings list items, some description
// texts, and the actions that reset and export the AIP models.
// Members used here, declared in other parts:
//   private fun MutableState<TripKitExportProgressHandler?>.progressReporterOf(): TripKitExportProgressHandler?
//   private fun MutableState<TripKitExportProgressHandler?>.setProgressReporter(handler: TripKitExportProgressHandler?)
//   private fun MutableState<Boolean>.setShowActivityProgress(value: Boolean)
//   private fun MutableState<ActivityProgress?>.setActivityProgress(progress: ActivityProgress?)
//   private fun MutableState<String>.setActivityMessage(message: String)
//   settingsHeader, moreSettingsHeader, ifrSection, georefSection, aipSection, readOnlySection,
//   expertSection, appSection, keyValueSection

private fun LazyListScope.addSettingsItems(
    masterModel: MasterModel,
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    buttonPadding: Dp,
    cntrlTextStyle: TextStyle,
    buttonSpacer: Dp,
    aipModel: AIPModel,
    aipDelegate: State<*>,
    readOnlyTextStyle: TextStyle,
    appModelStateDelegate: State<*>,
    appModel: AppModel,
    keyValueStore: KeyValueStore
) {
    // The order of these item calls is the order of the sections in the list, with the two headers
    // splitting settings from more settings.
    item { settingsHeader() }
    // The IFR section is added only when the master model supports IFR. Otherwise it is left out
    // of the list entirely.
    if (masterModel.supportIFR) {
        item { ifrSection(shape, itemBoxPadding, masterModel, descTextStyle, buttonPadding) }
    }
    item {
        georefSection(
            shape, itemBoxPadding, descTextStyle, cntrlTextStyle, buttonPadding, buttonSpacer, aipModel
        )
    }
    item {
        aipSection(
            shape, itemBoxPadding, descTextStyle, cntrlTextStyle, aipModel, aipDelegate, buttonPadding,
            buttonSpacer
        )
    }
    item {
        readOnlySection(aipModel, shape, aipDelegate, itemBoxPadding, descTextStyle, readOnlyTextStyle)
    }
    item { moreSettingsHeader() }
    // The expert section appears only when expert functions are enabled on the master model.
    if (masterModel.supportExpertFunctions) {
        item { expertSection(shape, itemBoxPadding, aipDelegate, descTextStyle, buttonPadding, aipModel) }
    }
    item {
        appSection(shape, itemBoxPadding, appModelStateDelegate, descTextStyle, buttonPadding, appModel)
    }
    item { keyValueSection(shape, itemBoxPadding, descTextStyle, keyValueStore) }
}

@Composable
private fun importExportGeorefInfoText(descTextStyle: TextStyle) {
    // remember keeps parseTaggedText from re-parsing the tagged text on every recomposition. The
    // result is computed once while this composable stays in the composition.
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
    Text(
        text = importExportGeorefInfo,
        modifier = Modifier.fillMaxWidth(),
        style = descTextStyle
    )
}

private fun resetAipCoreModel(
    aipModel: AIPModel,
    activityProgressDelegate: MutableState<ActivityProgress?>,
    activityMessageDelegate: MutableState<String>,
    showActivityProgressDelegate: MutableState<Boolean>,
    progressReporterDelegate: MutableState<TripKitExportProgressHandler?>
) {
    // Clearing the progress first keeps an earlier run's value from showing under the new message.
    activityProgressDelegate.setActivityProgress(null)
    // This message is passed as raw tagged text; it is not run through parseTaggedText here,
    // unlike the description texts.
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
    showActivityProgressDelegate.setShowActivityProgress(true)
    // The reporter is installed after the progress, message and visibility are set, so its first
    // update goes into state that has already been cleared to null.
    progressReporterDelegate.setProgressReporter(
        TripKitExportProgressHandlerImpl("Reset AIP Core Model", aipModel) {
            activityProgressDelegate.setActivityProgress(it)
        }

    )
    val handler = progressReporterDelegate.progressReporterOf()
    // The reporter read back here is the handler stored just above; the cast throws if that state
    // holds null or something that is not a CountingProgress, before the reset starts.
    aipModel.resetAIPCoreModelFromOrigin(handler as CountingProgress)
}

@Composable
private fun collectMetadataText(descTextStyle: TextStyle) {
    // Cached with remember for the same reason as the other description texts.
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
    Text(
        text = exportAllMetadataText,
        modifier = Modifier.fillMaxWidth(),
        style = descTextStyle
    )
}

private fun exportAipServerModel(
    aipModel: AIPModel,
    activityProgressDelegate: MutableState<ActivityProgress?>,
    activityMessageDelegate: MutableState<String>,
    showActivityProgressDelegate: MutableState<Boolean>,
    progressReporterDelegate: MutableState<TripKitExportProgressHandler?>
) {
    activityProgressDelegate.setActivityProgress(null)
    activityMessageDelegate.setActivityMessage(
        """
                                                    <h2>AIP Server Model Export</h2><br>
                                                    <br>
                                                    The AIP server model is now exported.<br>
                                                    <br>
                                                    """
    )
    showActivityProgressDelegate.setShowActivityProgress(true)
    // As in the reset, the reporter is set before the export runs, so the final event goes to this
    // handler's callback.
    progressReporterDelegate.setProgressReporter(
        TripKitExportProgressHandlerImpl("Export AIP Server Model", aipModel) {
            activityProgressDelegate.setActivityProgress(it)
        }
    )
    // Any Exception from the export is caught and reported as an ERROR event instead of
    // propagating to the caller.
    try {
        exportAIPServerModel()
        val handler = progressReporterDelegate.progressReporterOf()
        // TERMINAL is sent only after exportAIPServerModel() returns without throwing. The `!!`
        // relies on the reporter set just above still being in the state.
        handler!!.setProgress(
            ProgressEventType.TERMINAL,
            "The AIP server model was successfully exported.",
            Clock.System.now()
        )
    } catch (e: Exception) {
        // The handler is read again here because the one from the try block is out of scope, so
        // both outcomes go to the same stored reporter.
        val handler = progressReporterDelegate.progressReporterOf()
        handler!!.setProgress(
            ProgressEventType.ERROR,
            "Exporting the AIP server model failed. ${e.message}",
            Clock.System.now()
        )
    }
}

@Composable
private fun exportServerModelText(descTextStyle: TextStyle) {
    val exportServerModelText = remember {
        """
                                                    Export the AIP server model.
                                                    """.parseTaggedText()
    }
    Text(
        text = exportServerModelText,
        modifier = Modifier.fillMaxWidth(),
        style = descTextStyle
    )
}
