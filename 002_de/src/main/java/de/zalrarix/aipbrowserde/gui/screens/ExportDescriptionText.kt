/*
 * Supplies the text shown for the metadata export setting, which lists the three files the export
 * writes, as a composable that turns tagged markup into styled text with parseTaggedText.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText

/**
 * Typed as a lambda with a SettingsScreenScope receiver, so it can only be called inside that
 * scope. The remember call has no keys, so the constant markup is parsed once when it enters
 * composition and the result is reused on every recomposition.
 */
val ExportDescriptionText: @Composable SettingsScreenScope.() -> Unit = {
    Text(
        text = remember {
            """
                                                        Export all page related metadata.<br>
                                                        1. The AIP core model. (<i>aipde-core-model-metadata.json</i>)<br>
                                                        2. The AIP auxiliary model. (<i>aipde-aux-model-metadata.json</i>)<br>
                                                        3. A list of all pages which need an inspection/update of the georeferencing information. (<i>aipde-geo-info-updates-required.csv</i>)<br>
                                                        <br>
                                                        All files are written to the root directory of the application.
                                                        """.parseTaggedText()
        },
        modifier = Modifier.fillMaxWidth(),
        style = descTextStyl,
    )
}
