package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.zalrarix.aipbrowserde.gui.theme.secondaryLightColor
import de.zalrarix.aipbrowserde.resources.Res
import de.zalrarix.aipbrowserde.resources.filter_alt
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModelState
import org.jetbrains.compose.resources.painterResource

/**
 * Icon that displays a filter icon. The color of the icon is changed if the filter in the
 * AIPTreeViewModelState is active.
 *
 * @param filterButtonDescription the button description.
 */
@Composable
fun FilterIcon(
  filterButtonDescription: String,
  vms: State<AIPTreeViewModelState>
) {
  // Reading vms.value here makes the icon recompose whenever showOnlyPagesWithOutdatedGeoRef
  // changes.
  Icon(
    painter = painterResource(Res.drawable.filter_alt),
    contentDescription = filterButtonDescription,
    tint = if (vms.value.showOnlyPagesWithOutdatedGeoRef) {
      // The highlight color marks the outdated-georeference filter as active. Otherwise the
      // regular button tint is used.
      secondaryLightColor
    } else {
      buttonTint(true)
    }
  )
}
