package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import de.zalrarix.aipbrowserde.resources.Res
import de.zalrarix.aipbrowserde.resources.lock
import de.zalrarix.aipbrowserde.resources.lock_open
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModelState
import org.jetbrains.compose.resources.painterResource

// This file holds the final section of the AIP page editor's top-level helpers: the
// geo-reference buttons and the lock icon.

@Composable
private fun SyncGeoReferenceButton(viewModel: AIPPageViewModel, geoRefUpdatesEnabled: Boolean) {
    // All three geo-reference buttons take the same geoRefUpdatesEnabled flag from the caller, so
    // they are enabled or disabled together, and a disabled button never triggers its view-model
    // action.
    Button(
        onClick = viewModel::syncGeoReferenceWithImageOffset,
        content = {
            Text(text = "Sync Geo Reference With Image Offset")
        },
        enabled = geoRefUpdatesEnabled,
    )
}

@Composable
private fun ClearGeoReferenceButton(viewModel: AIPPageViewModel, geoRefUpdatesEnabled: Boolean) {
    Button(
        onClick = viewModel::clearCurrentGeoReference,
        content = {
            Text(text = "Clear Current Geo Reference")
        },
        enabled = geoRefUpdatesEnabled,
    )
}

@Composable
private fun ResetGeoReferenceButton(viewModel: AIPPageViewModel, geoRefUpdatesEnabled: Boolean) {
    Button(
        onClick = { viewModel.setCurrentGeoReference() },
        content = {
            Text(text = "Reset Current Geo Reference")
        },
        enabled = geoRefUpdatesEnabled,
    )
}

@Composable
private fun LockIcon(state: AIPPageViewModelState) {
    // Shows the closed lock while pageGeoReferenceUpdatesLocked is true and the open one
    // otherwise; the null contentDescription makes accessibility services treat the icon as
    // decorative.
    Icon(
        painter = painterResource(
            resource = if (state.selection.pageGeoReferenceUpdatesLocked) Res.drawable.lock else Res.drawable.lock_open,
        ),
        contentDescription = null,
    )
}
