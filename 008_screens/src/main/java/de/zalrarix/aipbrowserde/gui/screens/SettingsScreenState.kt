/*
 * Declares the state behind the settings screen and builds it inside composition. The abstract
 * class resolves the AIP model lazily and declares layout values and overlay flags. The composable
 * object collects the model's state flow and derives styling from the primary device. Toggle
 * actions read current values from that collected state and write changes back to the model.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.theme.StylingHints
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.PrimaryDevice
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

@Stable
abstract class SettingsScreenState : KoinComponent {

    /**
     * Resolved on first access, without qualifier or parameters, through AipModelProvider;
     * KoinPlatformTools picks the lazy thread-safety mode.
     */
    val aipModel: AIPModel by lazy(KoinPlatformTools.defaultLazyMode(), AipModelProvider(this, null, null))

    abstract val aip: AIPModelState

    abstract val stylingHints: StylingHints

    abstract val shape: RoundedCornerShape
    abstract val overlaySize: DpSize
    abstract val columnWidth: Dp

    abstract var showActivityProgress: Boolean

    abstract var activityProgress: ActivityProgress?

    abstract var activityMessage: String

    abstract val buttonPadding: Dp
    abstract val buttonSpacer: Dp

    abstract var showPopupOverlay: Boolean

}

// The state is built inside composition so that its initializers can collect and remember values.
@Composable
internal fun settingsScreenState(): SettingsScreenState = object : SettingsScreenState() {

    // Each new value from the model triggers recomposition, so members below that read aip are
    // evaluated again.
    override val aip: AIPModelState by aipModel.aipModelState.collectAsState()

    // Keyed on primaryDevice, so the hints are rebuilt only when the device changes; TOUCH selects
    // the touch variant.
    override val stylingHints = remember(aip.primaryDevice) {
        stylingHints(aip.primaryDevice == PrimaryDevice.TOUCH)
    }

    // Keyed on the hints, so the corner size follows a switch of the primary device.
    override val shape = remember(stylingHints) { RoundedCornerShape(stylingHints.cornerSize.dp) }
    override val overlaySize = remember { DpSize(700.dp, 450.dp) }
    override val columnWidth = remember { 500.dp }

    override var showActivityProgress by remember { mutableStateOf(false) }

    override var activityProgress by remember { mutableStateOf<ActivityProgress?>(null) }

    override var activityMessage by remember { mutableStateOf("") }

    override val buttonPadding = stylingHints.defaultButtonPadding
    // Not remembered, so it is recomputed on every composition: 20.dp for TOUCH, 10.dp for any
    // other primary device.
    override val buttonSpacer = if (aip.primaryDevice == PrimaryDevice.TOUCH) 20.dp else 10.dp

    // A new key value resets the flag, so turning progress on or receiving a message opens the
    // overlay; setting it false by hand lasts only until either key changes.
    override var showPopupOverlay by remember(showActivityProgress, aip.messages) {
        mutableStateOf(showActivityProgress || aip.messages.isNotEmpty())
    }

}
