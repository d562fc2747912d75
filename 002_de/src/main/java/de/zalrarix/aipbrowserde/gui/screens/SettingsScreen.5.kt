/*
 * Builds the settings screen as one Compose function that reads model state through aipDelegate
 * and writes user choices straight onto aipModel. A header with a Reload button sits above a lazy
 * list of cards: one checkbox card for each shown BL area, an epoch dropdown, the export path,
 * georeferencing output toggles and a processing button with a progress arc. The epoch entries and
 * the current selection live in local remembered state, which a LaunchedEffect refills whenever
 * aipModel.epochList changes. Reload and processing run the model's suspending functions in
 * coroutines from the composition's scope, so these jobs are cancelled when the screen leaves
 * composition.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle.Companion.Italic
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPArea
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import kotlinx.coroutines.launch

/**
 * The opt-in is needed because ExposedDropdownMenuBox and its defaults are experimental Material 3
 * APIs. aipDelegate is only read, to decide what the toggles show, while every change goes to
 * aipModel, so a toggle only flips on screen once the model's state reaches aipDelegate.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    aipDelegate: State<AIPModelState>,
    aipModel: AIPModel
) {
    // The scope is tied to this composition, so coroutines launched from the button callbacks are
    // cancelled when SettingsScreen is removed.
    val coroutineScope = rememberCoroutineScope()
    // Index of the chosen entry in epochList; the dropdown sets it, and both processing and the
    // LaunchedEffect reset it to 0.
    var epoch by remember { mutableStateOf(0) }
    // Dropdown entries, copied from the keys of aipModel.epochList by the LaunchedEffect at the
    // end of the function; this list starts empty until that effect runs.
    var epochList by remember { mutableStateOf<List<String>>(emptyList()) }
    // Text shown in the read-only epoch field; it is set either by a menu click or by the
    // LaunchedEffect, never by typing.
    var epochName by remember { mutableStateOf("") }

    // Callback invoked when the "Reload" button is pressed. Requests the
    // execution of the suspending `aipModel.loadBLFiles()` function.
    val reloadBlAirspacesOnPressed: () -> Unit = remember(aipModel, aipDelegate) {
        {
            // Note: Since callback functions (such as our onPressed lambda) cannot contain suspending functions,
            // we have to run the `loadBLFiles()` function in a coroutine. The `rememberCoroutineScope()` function
            // automatically runs its coroutine in a suitable coroutine context.
            coroutineScope.launch {
                println("SettingsScreen reloadBlAirspacesOnPressed called")
                aipModel.loadBLFiles()
            }
        }
    }

    // Callback invoked when the "Process" button is pressed. Requests the
    // execution of the suspending `aipModel.processData()` function.
    val processDataOnPressed: () -> Unit = remember(aipModel, aipDelegate) {
        {
            /// We have to process the data in a coroutine because processData is a suspending function.
            println("SettingsScreen processDataOnPressed called")
            coroutineScope.launch {
                // Just to be sure that there is no BL file in the list which will not be processed
                // and therefore not exported:
                // TODO: Absprache, ob das erlaubt ist - abhängig von sinnvollem Verhalten, wenn eine BL so nicht ausgewählt/von der Liste genommen werden kann.
                epoch = 0
                // The reset and the processing run in order inside the same coroutine, so epoch is
                // already 0 when processData starts.
                aipModel.processData()
            }
        }
    }

    // Values used multiple times within the AIP-area list
    val listPadding5px = remember { PaddingValues(5.dp) }
    val spacerHeight20px = remember { 20.dp }
    val descTextStyle = remember { TextStyle(fontSize = 15.sp, fontStyle = Italic) }
    val cntrlTextStyle = remember { TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    val shape = remember { RoundedCornerShape(4.dp) }
    val itemBoxPadding = remember { PaddingValues(5.dp) }
    val buttonPadding = remember { 2.dp }
    val buttonSpacer = remember { 5.dp }

    // The header box and the LazyColumn are both children of this outer box and are placed only by
    // their own modifiers.
    BoxWithConstraints(
        modifier = modifier
    ) {

        Box(
            modifier = Modifier
                .padding(10.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // The title, the heading and the Reload button share one box and are positioned purely
            // by their alignments (top centre, centre, centre end), so they can overlap on narrow
            // widths.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
            ) {
                WrappingScreenTitle(
                    screenTitle = "Settings",
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(10.dp, 20.dp)
                )

                BoxTitle(
                    titleText = "The following BL airspaces will be included:",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(8.dp)
                )

                // Pressing Reload launches aipModel.loadBLFiles() and returns at once; the list
                // refreshes only when the model's data changes.
                RoundedCornerButton(
                    text = "Reload",
                    onPressed = reloadBlAirspacesOnPressed,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(bottom = 4.dp)
                )
            }
        }


        // `LazyListScope.items()` displays the dynamic number of BL airspaces.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp),
            contentPadding = listPadding5px,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Checkbox state of each shown BL zone
            val zoneCheckboxStateMap = mutableMapOf<AIPArea, MutableState<Boolean>>()
            // The map is rebuilt every time this list content recomposes. Entries are seeded from
            // zone.include only while at least one epoch is known; with an empty epochList the map
            // stays empty and every checkbox shows unchecked.
            if (!epochList.isNullOrEmpty()) {
                // Each zone starts with the current value of zone.include.
                for (zone in aipModel.shownAIPAreas) {
                    zoneCheckboxStateMap[zone] = mutableStateOf(zone.include)
                }
            }

            // One card per entry of aipModel.shownAIPAreas, followed by a 20 dp spacer.
            items(
                items = aipModel.shownAIPAreas
            ) { zone ->
                // Callback invoked when one of the selection checkboxes is tapped.
                val changeZoneCheckedStateOnPressed = remember(aipModel, aipDelegate, zone, zoneCheckboxStateMap) {
                    { isChecked: Boolean ->
                        if (isDebugEnabled) {
                            println("changeZoneCheckedStateOnPressed BL zone: ${zone.abbreviation} onClick zone.include = $isChecked")
                        }
                        run {
                            // Writing the MutableState redraws the checkbox at once; the optional
                            // call skips the write when the zone has no entry, as happens while
                            // epochList is empty.
                            zoneCheckboxStateMap[zone]?.value = isChecked
                            // Storing the choice on the zone itself keeps it across map rebuilds,
                            // because the next rebuild seeds the state from zone.include again.
                            zone.include = isChecked
                        }
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .border(1.dp, primaryColor, shape),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(itemBoxPadding),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Include BL zone ${zone.abbreviation}:",
                                style = cntrlTextStyle
                            )

                            // A missing map entry gives null, and null == true is false, so such
                            // zones show as unchecked. Taps are accepted only when
                            // Config.BETA_BUILD is true; otherwise the box just displays the
                            // state.
                            Checkbox(
                                checked = zoneCheckboxStateMap[zone]?.value == true,
                                onCheckedChange = changeZoneCheckedStateOnPressed,
                                modifier = Modifier.padding(buttonPadding),
                                enabled = Config.BETA_BUILD
                            )
                        }
                    }
                }

                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(spacerHeight20px)
                )

            } // items( aipModel.shownAIPAreas ) { zone

            item {

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .border(1.dp, primaryColor, shape),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(itemBoxPadding),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "Processing will use the following epoch folder of BL data and export the result into the corresponding folder :",
                            modifier = Modifier.fillMaxWidth(),
                            style = descTextStyle,
                            softWrap = true
                        )
                        Spacer(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(10.dp)
                        )

                        // <editor-fold defaultstate="collapsed" desc="Epoch Combobox">
                        var expanded by remember { mutableStateOf(false) }
                        // Clicking the anchor flips expanded, so one click opens the menu and the
                        // next closes it.
                        ExposedDropdownMenuBox(
                            expanded = expanded,
                            onExpandedChange = {
                                expanded = !expanded
                            }
                        ) {
                            // Because the field is read-only, onValueChange does not fire from the
                            // keyboard; menuAnchor makes this field the anchor the menu opens
                            // against.
                            TextField(
                                value = epochName,
                                onValueChange = {
                                    run {
                                        epochName = it
                                    }
                                },
                                readOnly = true,
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(
                                        expanded = expanded
                                    )
                                },
                                colors = ExposedDropdownMenuDefaults.textFieldColors(),
                                modifier = Modifier.menuAnchor()
                            )

                            ExposedDropdownMenu(
                                expanded = expanded,
                                onDismissRequest = {
                                    expanded = false
                                }
                            ) {
                                // The index is the entry's position in epochList, so epoch always
                                // refers to the same list the LaunchedEffect built. For example,
                                // clicking the second entry sets epoch to 1 and copies its string
                                // into epochName.
                                epochList.forEachIndexed { index, string ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(string)
                                        },
                                        onClick = {
                                            epoch = index
                                            expanded = false
                                            epochName = string
                                        }
                                    )
                                }
                            }
                        }
                        // </editor-fold>
                    }
                }
            } // item {

            item {

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .border(1.dp, primaryColor, shape),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(itemBoxPadding),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start

                    ) {
                        // The path is fetched again each time this item is composed, so the text
                        // follows whatever getAIPAreasAbsolutePath() currently returns.
                        Text(
                            text = "Export PDFs to \"${getAIPAreasAbsolutePath()}\".",
                            modifier = Modifier.fillMaxWidth(),
                            softWrap = true,
                            style = descTextStyle
                        )
                    }
                } // Export PDFs to ...
            } // item {

            // The seven radio buttons below act as independent on/off toggles, not as a
            // single-choice group, so any combination of output formats can be active.
            item { // GeoRef Options
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .border(1.dp, primaryColor, shape)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(itemBoxPadding)
                    ) {
                        Text(
                            text = "Select the output formats of the georeferencing information.",
                            modifier = Modifier.fillMaxWidth(),
                            style = descTextStyle
                        )

                        // Each radio button toggles its output format in the model.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = "VFRNav", style = cntrlTextStyle)
                            // The click negates the value read from aipDelegate and writes it to
                            // the model; for example, if geoRefVfrNav is true, a click sets
                            // aipModel.geoRefVfrNav to false.
                            RadioButton(
                                selected = aipDelegate.value.geoRefVfrNav,
                                onClick = { aipModel.geoRefVfrNav = !aipDelegate.value.geoRefVfrNav },
                                modifier = Modifier.padding(buttonPadding)
                            )
                            Spacer(modifier = Modifier.width(buttonSpacer))
                            Text(text = "SimpleVFR", style = cntrlTextStyle)
                            RadioButton(
                                selected = aipDelegate.value.geoRefSimpleVfr,
                                onClick = { aipModel.geoRefSimpleVfr = !aipDelegate.value.geoRefSimpleVfr },
                                modifier = Modifier.padding(buttonPadding)
                            )
                            Spacer(modifier = Modifier.width(buttonSpacer))
                            Text(text = "ESRI WF", style = cntrlTextStyle)
                            RadioButton(
                                selected = aipDelegate.value.geoRefEsri,
                                onClick = { aipModel.geoRefEsri = !aipDelegate.value.geoRefEsri },
                                modifier = Modifier.padding(buttonPadding)
                            )
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = "Geo-TIFF", style = cntrlTextStyle)
                            // Same toggle pattern as above, applied to the Geo-TIFF flag.
                            RadioButton(
                                selected = aipDelegate.value.geoRefTiff,
                                onClick = { aipModel.geoRefTiff = !aipDelegate.value.geoRefTiff },
                                modifier = Modifier.padding(buttonPadding)
                            )
                            Spacer(modifier = Modifier.width(buttonSpacer))
                            Text(text = "Geo-PDF", style = cntrlTextStyle)
                            RadioButton(
                                selected = aipDelegate.value.geoRefPdf,
                                onClick = { aipModel.geoRefPdf = !aipDelegate.value.geoRefPdf },
                                modifier = Modifier.padding(buttonPadding)
                            )
                            Spacer(modifier = Modifier.width(buttonSpacer))
                            Text(text = "mpCoPilot", style = cntrlTextStyle)
                            RadioButton(
                                selected = aipDelegate.value.geoRefMpCoPilot,
                                onClick = { aipModel.geoRefMpCoPilot = !aipDelegate.value.geoRefMpCoPilot },
                                modifier = Modifier.padding(buttonPadding)
                            )
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = "Pre-transform images", style = cntrlTextStyle)
                            // The pre-transform flag follows the same read-from-delegate,
                            // write-to-model toggle as the output formats.
                            RadioButton(
                                selected = aipDelegate.value.geoRefPreTransformImages,
                                onClick = {
                                    aipModel.geoRefPreTransformImages = !aipDelegate.value.geoRefPreTransformImages
                                },
                                modifier = Modifier.padding(buttonPadding)
                            )
                        }
                    }
                }
            } // GeoRef Options


            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .border(1.dp, primaryColor, shape),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(itemBoxPadding),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {

                            // Pressing the button runs processDataOnPressed, which resets epoch
                            // and then launches aipModel.processData().
                            RoundedCornerButton(
                                text = "(Re)Process BL Data",
                                onPressed = processDataOnPressed,
                                modifier = Modifier.align(Alignment.Top)
                            )

                            // Integer percentage of exported items; the check for zero avoids
                            // division by zero and yields 0 before any output exists. Example:
                            // expected 40, actual 10 gives 10 * 100 / 40 = 25; expected 3, actual
                            // 1 gives 33, because the division truncates.
                            val progressPercent = if ((expectedExportSize.value == 0) || (actualExportSize.value == 0)) 0 else
                                (actualExportSize.value * 100 / expectedExportSize.value)
                            // The 30 dp canvas stays in the row even while idle, which keeps the
                            // button's position steady; the arc is drawn only while
                            // isProcessingActive is true.
                            Canvas(
                                modifier = Modifier
                                    .size(30.dp)
                                    .align(Alignment.CenterVertically),
                                onDraw = {
                                    if (isProcessingActive.value) {
                                        // The sweep grows with the percentage, for example 25 %
                                        // gives 360 * 25 / 100 = 90 degrees, a quarter circle.
                                        // Size and stroke are in pixels, so the 20 by 20 arc does
                                        // not scale with dp.
                                        drawArc(
                                            color = Color.Black,
                                            startAngle = -90f,    // This has to be that much, so the progress started in 12 o'clock position
                                            sweepAngle = 360f * progressPercent / 100f,
                                            useCenter = false,
                                            size = Size(20f, 20f),
                                            style = Stroke(2f)
                                        )
                                    }
                                }
                            )
                        } // Row {
                    } // Column{
                } // Box (
            } // item {

        } // LazyColumn(

    // Runs again whenever the epoch map key changes. The selection is then reset to the first
    // epoch, so an earlier choice from the dropdown is lost. Without epochs the name is empty.
    LaunchedEffect(aipModel.epochList) {
        // Only the map's keys are used, and they become the dropdown entries in the iteration
        // order of aipModel.epochList.
        val list = aipModel.epochList.keys.toList()
        epochList = list
        epochName = list.firstOrNull() ?: ""
        epoch = 0
    }
    } // BoxWithConstraints(
} // fun SettingsScreen(

/**
 * The preview body is empty, so it renders nothing; SettingsScreen cannot be called here without
 * an AIPModel and its state.
 */
@Composable
@Preview
fun PreviewSettingsScreen() {
}
