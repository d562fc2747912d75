/*
 * Wraps one tree row in a thumbnail tooltip: the item's image goes to ThumbTooltipArea, and the
 * row built by TreeItemRow with the four folder and page painters is its content.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.painter.Painter
import de.zalrarix.aipbrowserde.gui.common.ThumbTooltipArea
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModelState

/**
 * One tree row; hovering it shows the page thumbnail, if the item has one.
 */
@Composable
fun AIPTreeItemContent(
    listIndex: Int,
    treeItem: TreeItem,
    vmsState: State<AIPTreeViewModelState>,
    viewModel: AIPTreeViewModel,
    expandedFolderPainter: Painter,
    collapsedFolderPainter: Painter,
    expandedPagePainter: Painter,
    collapsedPagePainter: Painter
) {
    ThumbTooltipArea(treeItem.image) {
        // TreeItemRow returns a composable function, which the trailing () calls inside the
        // tooltip's content.
        TreeItemRow(
            treeItem, vmsState, viewModel,
            expandedFolderPainter, collapsedFolderPainter, expandedPagePainter, collapsedPagePainter
        )()
    }
}
