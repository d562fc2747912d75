/*
 * Renders a settings list with a single entry for choosing, showing and clearing a user-defined
 * export directory. The model is observed through collectAsState, so reads of userDefinedExportDir
 * follow its latest value and recompose the entry when it changes. Writes go straight to the
 * model's property. The picker callback stores the chosen path, the clear button stores null, and
 * the new value then flows back through the observed state into the text field.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.compose.rememberDirectoryPickerLauncher
import io.github.vinceglb.filekit.path

@Composable

fun SettingsScreen(
    modifier: Modifier = Modifier,
    aipModel: AIPModel
) {
    val shape = RoundedCornerShape(8.dp)
    val aipDelegate = aipModel.collectAsState()
    // The value is read at call time, not cached once here, so each call inside the item lambda
    // reads the current state in the scope that displays it.
    fun settingsAipState() = aipDelegate.value
    val itemBoxPadding = PaddingValues(vertical = 5.dp, horizontal = 10.dp)
    // Both styles come from the current theme: italic subtitle2 for the description and caption
    // for the read-only path.
    val descTextStyle: TextStyle = MaterialTheme.typography.subtitle2.copy(fontStyle = FontStyle.Italic)
    val readOnlyTextStyle: TextStyle = MaterialTheme.typography.caption

    // If the picked file gives no path, an empty string is stored instead of null. The field then
    // shows blank, but unlike the clear button the setting is not reset to null.
    fun executeOnExportDirChanged(export: PlatformFile) {
        val exportPath = export.path ?: ""
        aipModel.userDefinedExportDir = exportPath
    }

    LazyColumn(modifier = modifier) {
        // -- TextItems
        item {
            val userDefinedExportDir = settingsAipState().userDefinedExportDir
            // With no stored directory the picker gets a null start directory; otherwise it opens
            // at the stored path.
            val userDefinedExportDirPlatformFile = userDefinedExportDir?.let { PlatformFile(it) }
            val pickExportDirDialogSettings = FileKitDialogSettings("Select user defined export directory")
            // The launcher is remembered across recompositions. Its callback runs after the user
            // closes the picker and passes the chosen directory, or null on cancel.
            val pickExportDirLauncher = rememberDirectoryPickerLauncher(
                directory = userDefinedExportDirPlatformFile,
                dialogSettings = pickExportDirDialogSettings
            ) { directory ->
                // A cancelled dialog delivers null and leaves the setting unchanged.
                directory?.let { executeOnExportDirChanged(it) }
            }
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
                        text = "Select a user-defined export directory.",
                        modifier = Modifier.fillMaxWidth(),
                        style = descTextStyle,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null setting is shown as an empty field.
                        val exportDirPath = settingsAipState().userDefinedExportDir ?: ""
                        // Read-only display; the directory is changed only through the picker.
                        BasicTextField(
                            value = exportDirPath,
                            onValueChange = { },
                            readOnly = true,
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                            textStyle = readOnlyTextStyle,
                            decorationBox = { innerTextField -> innerTextField() }
                        )
                        // Fixed gaps separate the weighted path field from the two icon buttons,
                        // so the field takes all remaining row width.
                        Spacer(Modifier.width(5.dp))
                        // Launching opens the picker. The result arrives in the callback above, is
                        // written to the model, and comes back here through the observed state.
                        IconButton(
                            onClick = { pickExportDirLauncher.launch() }
                        ) {
                            Icon(Icons.Filled.Edit, contentDescription = null)
                        }
                        Spacer(Modifier.width(5.dp))
                        // Resetting to null empties the field and makes the next picker open
                        // without a start directory.
                        IconButton(
                            onClick = { aipModel.userDefinedExportDir = null }
                        ) {
                            Icon(Icons.Filled.Clear, contentDescription = null)
                        }
                    }
                }
            }
        }
    }
}
