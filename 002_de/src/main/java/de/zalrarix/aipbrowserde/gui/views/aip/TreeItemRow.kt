/*
 * Draws one row of the AIP tree as a clickable Compose row, with indentation by level, an icon
 * from painterForReference and the reference title. Clicking goes through the view model. An
 * unselected row selects its own reference, while a selected row selects the entry before the last
 * one in the current selection path. Language and selection are read from vmsState each time the
 * row composes or is clicked.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.zalrarix.aipbrowserde.gui.theme.primaryExtraLightColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModelState

/**
 * The four painters are passed unchanged to painterForReference, which picks the icon for this
 * row.
 */
class TreeItemRow(
    private val treeItem: TreeItem,
    private val vmsState: State<AIPTreeViewModelState>,
    private val viewModel: AIPTreeViewModel,
    private val expandedFolderPainter: Painter,
    private val collapsedFolderPainter: Painter,
    private val expandedPagePainter: Painter,
    private val collapsedPagePainter: Painter,
) {
    /**
     * invoke lets a caller draw the row by calling the instance like a composable function.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (treeItem.isSelected) primaryUltraLightColor else primaryExtraLightColor
                )
                .clickable {
                    // Clicking a selected item selects its parent instead.
                    if (treeItem.isSelected) {
                        // The parent comes from the current selection path, not from treeItem. For
                        // example, the path [a, b, c] has lastIndex 2, so b is selected.
                        vmsState.value.selection.referencePath.let {
                            // A path with one entry or none gives a negative index, so the click
                            // then does nothing.
                            if (it.lastIndex - 1 >= 0) viewModel.select(it[it.lastIndex - 1])
                        }
                    } else viewModel.select(treeItem.reference)
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Indents 20 dp per level, so level 3 is drawn 60 dp from the left edge.
            Spacer(modifier = Modifier.width((treeItem.level*20).dp))
            painterForReference(
                expandedFolderPainter,
                collapsedFolderPainter,
                expandedPagePainter,
                collapsedPagePainter,
                vmsState,
                treeItem.reference,
                treeItem.level
            )
                .apply {
                    // apply calls Icon with the chosen painter as receiver. The empty
                    // contentDescription gives it no accessibility label.
                    Icon(painter = this, contentDescription = "", modifier = Modifier.padding(5.dp))
                }
            // The title follows the language in the view model state, and long titles are cut to
            // one line ending with an ellipsis.
            Text(
                text = treeItem.reference.title(vmsState.value.language),
                modifier = Modifier.fillMaxWidth(),
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
