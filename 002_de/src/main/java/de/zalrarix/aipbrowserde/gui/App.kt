/*
 * Builds the root Compose UI and ties model start and stop to the host's lifecycle through an
 * observer that is registered once. It reads the primary device from the injected AppModel state
 * and turns minimum touch-target enforcement on or off from it. Content fills a surface, with an
 * optional primary-coloured strip of height topOffset above whatever ScreenDispatcher shows.
 */
package de.zalrarix.aipbrowserde.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenDispatcher
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun App(
    modelLifecycleControl: ModelLifecycleControl,
    topOffset: Dp = 0.dp
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The constant key makes this effect run once while App stays in the composition, so
    // recomposition does not register a second observer.
    LaunchedEffect(true) {
        val lifecycle = lifecycleOwner.lifecycle
        // An observer added after the lifecycle has reached CREATED still gets onCreate at once,
        // so start runs even when registration comes late.
        lifecycle.addObserver(MyObserver(modelLifecycleControl))
    }

    // The anonymous KoinComponent is used as a receiver so that the injected model and derived
    // values are in scope for the content below.
    with(object : KoinComponent {
        val appModel by inject<AppModel>()
        // collectAsState recomposes App on every new appModelState value, which lets isTouchDevice
        // follow changes to primaryDevice.
        val appModelState by appModel.appModelState.collectAsState()
        // Touch-friendly minimum sizes are only enforced on touch devices.
        val isTouchDevice = remember(appModelState.primaryDevice) {
            appModelState.primaryDevice == PrimaryDevice.TOUCH
        }
    }) {
        CompositionLocalProvider(
            LocalMinimumInteractiveComponentEnforcement provides isTouchDevice
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colors.surface
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // The strip is drawn only for a non-zero offset. For example, 24.dp gives a
                    // 24dp band and pushes ScreenDispatcher down by that amount.
                    if (topOffset != 0.dp) {
                        Box(
                            modifier = Modifier
                                .height(topOffset)
                                .background(color = MaterialTheme.colors.primary)
                                .fillMaxWidth()
                        )
                    }

                    ScreenDispatcher()
                }
            }
        }
    }
}

/**
 * Starts the models when the window's lifecycle is created and stops them when it is destroyed.
 */
private class MyObserver(private val modelLifecycleControl: ModelLifecycleControl) : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) = modelLifecycleControl.start()

    override fun onDestroy(owner: LifecycleOwner) = modelLifecycleControl.stop()
}
