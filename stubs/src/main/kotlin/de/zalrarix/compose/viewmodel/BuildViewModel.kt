// A replacement for the maker's de.zalrarix.compose library: view models bound to the composition.
package de.zalrarix.compose.viewmodel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the view model once with the composition's coroutine scope and disposes it when it leaves the composition.
 */
@Composable
fun <VM> buildViewModel(create: (CoroutineScope) -> VM, dispose: (VM) -> Unit): VM {
    val scope = rememberCoroutineScope()
    val viewModel = remember { create(scope) }
    DisposableEffect(viewModel) {
        onDispose { dispose(viewModel) }
    }
    return viewModel
}
