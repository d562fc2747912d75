/*
 * Renders one settings list item: a white, bordered box that holds the selectable settings content
 * and a centred button that resets the AIP core model. The class delegates to
 * SettingsScreenContext, so shape, the paddings, aipModel and the activity and progress fields it
 * reads and writes belong to that shared state. Clicking the button clears the old progress, sets
 * an HTML message, turns on the progress display, installs a reporter that feeds counts back into
 * activityProgress, and then starts the reset with that reporter.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import de.zalrarix.aipbrowserde.gui.screens.common.TripKitExportProgressHandlerImpl
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.CountingProgress

internal class SettingsScreenItemContent(
    state: SettingsScreenContext
) : SettingsScreenContext by state {

    /**
     * As an operator, invoke lets a caller draw the item by calling the instance like a function.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(1.dp, primaryColor, shape),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(itemBoxPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SelectionContainer {
                    // The instance itself is passed, so the inner content reads the same delegated
                    // state this item uses.
                    SettingsScreenSelectionContent(this@SettingsScreenItemContent)
                }

                Spacer(Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Setting activityProgress to null first keeps a value from an earlier run
                    // from showing while the new reset starts.
                    Button(
                        modifier = Modifier.padding(buttonPadding),
                        onClick = {
                            activityProgress = null
                            activityMessage = """
                                                        <h2>Page metadata import</h2><br>
                                                        <br>
                                                        The metadata of all pages is now collected from the AIP server.
                                                        This may take a while but with a good internet connection that should
                                                        finish in a few minutes. Please be patient.<br>
                                                        <br>
                                                        """
                            showActivityProgress = true
                            progressReporter = TripKitExportProgressHandlerImpl(
                                "Reset AIP Core Model",
                                aipModel
                            ) {
                                // Each progress update from the handler is stored in the shared
                                // activityProgress, which the progress display reads.
                                activityProgress = it
                            }
                            aipModel.resetAIPCoreModelFromOrigin(progressReporter as CountingProgress)
                        }
                    ) {
                        // The cast above needs the reporter just assigned to be a
                        // CountingProgress, or it throws before the reset starts.
                        Text("Reset AIP Core Model")
                    }
                }
            }
        }
    }
}
