/*
 * Turns arrow-key releases into page navigation on the injected AIPModel, returning true when the
 * event was consumed.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

fun handleDirectionKeyEvent(keyEvent: KeyEvent) =
    keyEvent.type == KeyEventType.KeyUp &&
        object : KoinComponent {
            val aipModel: AIPModel by inject()
        }.run {
            when (keyEvent.key) {
                Key.DirectionUp -> {
                    aipModel.selectPreviousPage()
                    true
                }
                Key.DirectionDown -> {
                    aipModel.selectNextPage()
                    true
                }
                else -> false
            }
        }
