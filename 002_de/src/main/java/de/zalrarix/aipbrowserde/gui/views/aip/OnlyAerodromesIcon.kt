package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.zalrarix.aipbrowserde.gui.theme.secondaryLightColor
import de.zalrarix.aipbrowserde.resources.Res
import de.zalrarix.aipbrowserde.resources.flight_takeoff
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModelState
import org.jetbrains.compose.resources.painterResource

/**
 * Icon that displays a takeoff icon. The color of the icon is changed if the aerodrome selection
 * in the AIP tree is active.
 *
 * @param onlyAerodromesButtonDescription the button description.
 */
@Composable
fun OnlyAerodromesIcon(
  onlyAerodromesButtonDescription: String,
  vms: State<AIPTreeViewModelState>,
) {
  // Reading vms.value here makes the icon recompose whenever selectOnlyAerodromePages changes.
  Icon(
    painter = painterResource(Res.drawable.flight_takeoff),
    contentDescription = onlyAerodromesButtonDescription,
    tint = if (vms.value.selectOnlyAerodromePages) {
      // The highlight color marks the aerodrome-only selection as active. Otherwise the regular
      // button tint is used.
      secondaryLightColor
    } else {
      buttonTint(true)
    }
  )
}
