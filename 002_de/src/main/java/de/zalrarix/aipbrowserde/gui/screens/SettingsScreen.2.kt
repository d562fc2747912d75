package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.Config
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageTypeSelector

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.path
import kotlinx.datetime.LocalDate

private fun onTextChanged(text: String) {
    // Text changes are not acted on.
}

/**
 * With version 1.2 and build 34 this shows "Version: 1.2-34", wrapped in an em tag.
 */
private fun toStyledVersionString(config: Config) =
    "<em>${config.release.appname} - Version: ${config.release.version}-${config.release.build} - ${config.release.copyright}</em>"

@Composable
private fun Selection(
    options: List<Any>,
    index: Int,
    buttonPadding: Dp,
    onOptionSelected: (Int) -> Unit
) {
    // A radio button is selected only when its position equals index, so an index outside the list
    // selects none.
    options.forEachIndexed { i: Int, _ ->
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                options[i].toString(),
                color = primaryDarkColor,
                fontSize = 14.sp,
            )
            RadioButton(
                selected = i == index,
                onClick = { onOptionSelected(i) },
                modifier = Modifier.padding(buttonPadding),
            )
        }
    }
}

private fun onLanguageSelected(
    aipModel: AIPModel,
    index: Int
) {
    // Index 0 maps to German and every other index to English, so the language options must list
    // German first.
    aipModel.language = if (index == 0) AIPLang.DE else AIPLang.EN
}

private fun selectedAipVariantOf(mutableState: MutableState<AIPVariant>): AIPVariant {
    return mutableState.value
}

private fun setSelectedAipVariant(mutableState: MutableState<AIPVariant>, variant: AIPVariant) {
    mutableState.value = variant
}

private fun onAipVariantSelected(
    masterModel: MasterModel,
    selectedAIPVariant: MutableState<AIPVariant>,
    index: Int
) {
    setSelectedAipVariant(
        selectedAIPVariant,
        AIPVariant.entries[index]
    )
    // The value is read back from the state just written, so the model and the UI state always
    // hold the same variant.
    masterModel.aipVariant = selectedAipVariantOf(selectedAIPVariant)
}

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

private fun pageTypeSelectorOf(mutableState: MutableState<PageTypeSelector>): PageTypeSelector {
    return mutableState.value
}

private fun setPageTypeSelector(
    mutableState: MutableState<PageTypeSelector>,
    ptSel: PageTypeSelector
) {
    mutableState.value = ptSel
}

private fun onPrimaryDeviceSelected(appModel: AppModel, index: Int) {
    // Index 0 maps to touch and every other index to pointer, so the touch option must come first.
    appModel.primaryDevice = if (index == 0) PrimaryDevice.TOUCH else PrimaryDevice.POINTER
}

private fun modifiedSinceCyclesOf(mutableState: MutableState<Int>): Int {
    return mutableState.value
}

private fun setModifiedSinceCycles(mutableState: MutableState<Int>, value: Int) {
    mutableState.value = value
}

private fun modifiedSinceOf(mutableState: MutableState<LocalDate>): LocalDate {
    return mutableState.value
}

private fun onExportDirPicked(aipModel: AIPModel, dir: PlatformFile?) {
    // A null directory leaves the previously set export directory unchanged.
    if (dir != null) {
        aipModel.userDefinedExportDir = dir.path
    }
}
