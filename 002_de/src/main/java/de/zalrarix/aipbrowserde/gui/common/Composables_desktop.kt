/*
 * Wraps desktop Compose pieces in shared app defaults: toolbar tooltips with a text bubble,
 * thumbnail tooltips that decode image bytes, cursor modifiers and a list scrollbar.
 * ToolbarTooltipArea reads the file-level switch toolbarTooltipsDisabled, which only
 * setToolbarTooltipsDisabled can change, and falls back to a plain Box around its content when the
 * switch is true. ThumbTooltipArea fetches the image service through Koin inside the tooltip and
 * shows nothing when there are no bytes. The cursor helpers map a boolean onto AWT cursor kinds,
 * so one element can switch between two pointers.
 */
package de.zalrarix.aipbrowserde.gui.common

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.compose.images.ImageFactoryService
import java.awt.Cursor
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * True turns the toolbar tooltips off; the screen frame sets it for the screen it shows.
 */
var toolbarTooltipsDisabled: Boolean = false
    /**
     * The public getter with a private setter sends every write through
     * setToolbarTooltipsDisabled.
     */
    private set

fun setToolbarTooltipsDisabled(disabled: Boolean) {
    toolbarTooltipsDisabled = disabled
}

@Composable
fun ToolbarTooltipArea(
    tooltip: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit) {

    // The flag is a plain variable, not Compose state, so a new value is seen only when this
    // composable recomposes for another reason.
    if (toolbarTooltipsDisabled) {
        // The Box keeps the caller's modifier, so layout is the same with or without the tooltip.
        Box(modifier = modifier) {
            content()
        }
    } else {
        // The bubble appears after the pointer rests for half a second and sits 15 dp to the right
        // of and below the cursor.
        TooltipArea(
            tooltip = {
                Surface(modifier = Modifier.shadow(4.dp),
                    shape = RoundedCornerShape(4.dp), color = primaryUltraLightColor
                ) {
                    Text(
                        tooltip,
                        modifier = Modifier.padding(5.dp)
                    )
                }
            },
            modifier = modifier,
            delayMillis = 500, // in milliseconds
            tooltipPlacement = TooltipPlacement.CursorPoint(DpOffset(15.dp, 15.dp), Alignment.BottomEnd)
        ) {
            content()
        }
    }
}

@Composable
fun ThumbTooltipArea(
    thumbBytes: ByteArray?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit) {

    // A delay of 0 shows the thumbnail as soon as the pointer enters.
    TooltipArea(
        tooltip = {
            val getInjectedService = object : KoinComponent {
                val imageFactoryService: ImageFactoryService by inject()
            }
            if (thumbBytes != null) {
                val thumbShape = RoundedCornerShape(5.dp)
                // The bytes are decoded on every composition of the tooltip.
                val thumbImageBitmap = getInjectedService.imageFactoryService.imageBitmapFromBytes(thumbBytes)
                // The 128 dp box minus 5 dp padding on each side leaves a 118 dp rounded
                // thumbnail; tint Unspecified keeps the image's own colours, and white fills any
                // transparent pixels.
                Icon(
                    thumbImageBitmap,
                    "",
                    modifier = Modifier
                        .size(128.dp)
                        .padding(5.dp)
                        .clip(thumbShape)
                        .border(3.dp, primaryDarkColor, thumbShape)
                        .background(Color.White),
                    tint = Color.Unspecified
                )
            }
        },
        modifier = modifier,
        delayMillis = 0, // in milliseconds
        tooltipPlacement = TooltipPlacement.CursorPoint(DpOffset(15.dp, 15.dp), Alignment.BottomEnd)
    ) {
        content()
    }
}


fun Modifier.cursorForResize(isHorizontal: Boolean): Modifier =
    if (isHorizontal)
        /**
         * E_RESIZE shows a left-right arrow for horizontal dragging, and S_RESIZE shows an up-down
         * arrow.
         */
        pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
    else
        pointerHoverIcon(PointerIcon(Cursor(Cursor.S_RESIZE_CURSOR)))

/**
 * When false, the default cursor is set explicitly, so the same element switches back once waiting
 * ends.
 */
fun Modifier.cursorForWait(isWaiting: Boolean): Modifier =
    if (isWaiting)
        pointerHoverIcon(PointerIcon(Cursor(Cursor.WAIT_CURSOR)))
    else
        pointerHoverIcon(PointerIcon(Cursor(Cursor.DEFAULT_CURSOR)))

@Composable
fun LazyColumnScrollbar(
    modifier: Modifier,
    listState: LazyListState,
    unhoverTransparent: Boolean = false) {

    if (unhoverTransparent) {
        // A transparent unhover colour hides the scrollbar until the pointer is over it.
        VerticalScrollbar(
            rememberScrollbarAdapter(listState),
            modifier,
            style = defaultScrollbarStyle()
                .copy(unhoverColor = Color.Transparent)
        )
    } else {
        VerticalScrollbar(rememberScrollbarAdapter(listState), modifier)
    }
}
