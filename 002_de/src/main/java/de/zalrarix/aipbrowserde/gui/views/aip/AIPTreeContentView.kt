/*
 * Renders the AIP reference tree as a lazy list with a scrollbar, rebuilding a flat list of
 * TreeItems and scrolling to the selected entry whenever the view model's language, root,
 * selection or outdated-geo-reference filter changes. The list is either a depth-first walk from
 * the root reference or a flat level-0 list of pages with outdated geo references taken from the
 * injected AIPModel. The walk descends only into folders that lie on the selection's reference
 * path. Each item's index equals its position in the flat list, and scrollToSelection depends on
 * that.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.gui.common.LazyColumnScrollbar
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.aipbrowserde.resources.Res
import de.zalrarix.aipbrowserde.resources.draft
import de.zalrarix.aipbrowserde.resources.file_open
import de.zalrarix.aipbrowserde.resources.folder
import de.zalrarix.aipbrowserde.resources.folder_open
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModelState
import de.zalrarix.core.logging.logging
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlin.jvm.internal.Ref
import org.jetbrains.compose.resources.painterResource
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

private val log = logging()

/**
 * Shows a scrollable tree of the AIP objects.
 */
@Composable
fun AIPTreeContentView(viewModel: AIPTreeViewModel) {
    val vmsState = viewModel.viewModelState.collectAsState()
    val listState: LazyListState = rememberLazyListState()
    val collapsedFolderPainter = painterResource(Res.drawable.folder)
    val expandedFolderPainter = painterResource(Res.drawable.folder_open)
    val collapsedPagePainter = painterResource(Res.drawable.draft)
    val expandedPagePainter = painterResource(Res.drawable.file_open)
    // Remembered so the list survives recomposition; buildTreeItemList replaces it as a whole,
    // never item by item.
    val treeItems = remember { mutableStateOf(persistentListOf<TreeItem>())}
    // Not remembered, so a fresh counter is made on every recomposition; it only matters during
    // one build, which resets it to 0.
    val treeItemCounter = Ref.IntRef()
    val clipboardManager = LocalClipboardManager.current
    // The effect restarts, cancelling any running build, only when one of these four values
    // changes; other state changes do not rebuild the list.
    LaunchedEffect(
        vmsState.value.language,
        vmsState.value.rootReference,
        vmsState.value.selection,
        vmsState.value.showOnlyPagesWithOutdatedGeoRef
    ) {
        buildTreeItemList(treeItemCounter, treeItems, vmsState, viewModel)
        scrollToSelection(treeItems, vmsState, listState, clipboardManager)
    }
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp)
        ) {
            // Items are keyed by refId so Compose tracks each reference across rebuilds; a refId
            // appearing twice in one list would break the unique-key requirement of LazyColumn.
            itemsIndexed(treeItems.value, key = { _, treeItem -> treeItem.key }) { i, treeItem ->
                AIPTreeItemContent(
                    listIndex = i,
                    treeItem = treeItem,
                    vmsState = vmsState,
                    viewModel = viewModel,
                    expandedFolderPainter = expandedFolderPainter,
                    collapsedFolderPainter = collapsedFolderPainter,
                    expandedPagePainter = expandedPagePainter,
                    collapsedPagePainter = collapsedPagePainter
                )
            }
        }
        LazyColumnScrollbar(
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            listState = listState,
        )
    }
}

/**
 * Compares by refId rather than by object identity, so a reloaded reference with the same refId
 * still counts as selected.
 */
private fun isSelectedReference(
    vmsState: State<AIPTreeViewModelState>,
    theReference: AIPReference
) = theReference.refId == vmsState.value.selection.reference?.refId

/**
 * A reference is expanded when the selection's reference path has an entry at this position with
 * the same refId; with a path of size 2, only positions 0 and 1 can be expanded, and larger
 * positions return false.
 */
private fun isExpandedReference(
    vmsState: State<AIPTreeViewModelState>,
    theReference: AIPReference,
    listIndex: Int
) = listIndex < vmsState.value.selection.referencePath.size
        && theReference.refId == vmsState.value.selection.referencePath[listIndex].refId

fun painterForReference(
    expandedFolderPainter: Painter,
    collapsedFolderPainter: Painter,
    expandedPagePainter: Painter,
    collapsedPagePainter: Painter,
    vmsState: State<AIPTreeViewModelState>,
    theReference: AIPReference,
    listIndex: Int
): Painter {
    // Chooses between folder and page icons first, then the open or closed variant of that icon.
    return if (theReference.isFolder) {
        if (isExpandedReference(vmsState, theReference, listIndex)) expandedFolderPainter else collapsedFolderPainter
    } else {
        if (isExpandedReference(vmsState, theReference, listIndex)) expandedPagePainter else collapsedPagePainter
    }
}

/**
 * Appends the reference and, if it is an expanded folder, its children depth-first, so the output
 * is in pre-order.
 */
private fun doReferenceItem(
    treeItemCounter: Ref.IntRef,
    viewModel: AIPTreeViewModel,
    vmsState: State<AIPTreeViewModelState>,
    reference: AIPReference,
    level: Int,
    treeItems: MutableList<TreeItem>
) {
    val isSelected = isSelectedReference(vmsState, reference)
    treeItems.add(
        TreeItem(
            reference,
            level,
            isSelected,
            index = treeItemCounter.element,
            key = reference.refId,
            image = if (!reference.isFolder) {
                // Only pages get a thumbnail; folders carry null.
                viewModel.getThumbnailImage(reference.childId)
            } else {
                null
            }
        )
    )
    // The depth level is used as the path position, so a folder opens only if it sits on the
    // selection path at exactly this depth.
    if (reference.isFolder && isExpandedReference(vmsState, reference, level)) {
        val childLevel = level + 1
        // The counter is bumped before each child, so the stored index equals the list position.
        // For example, root 0 has children A and B; if A is expanded with two children, A gets 1,
        // its children get 2 and 3, and B gets 4.
        viewModel.getChildReferencesOfFolder(reference.childId).forEach { childReference ->
            treeItemCounter.element++
            doReferenceItem(treeItemCounter, viewModel, vmsState, childReference, childLevel, treeItems)
        }
    }
}

private fun doReferenceItemFiltered(
    treeItemCounter: Ref.IntRef,
    viewModel: AIPTreeViewModel,
    vmsState: State<AIPTreeViewModelState>,
    treeItems: MutableList<TreeItem>
) {
    // An anonymous KoinComponent lets this top-level function obtain the AIPModel through lazy
    // injection.
    with(object : KoinComponent {
        val aipModel: AIPModel by inject()
    }) {
        // While the database is updating, nothing is added and the filtered list stays empty.
        if (!aipModel.aipModelState.value.isUpdatingDatabase) {
            aipModel.allPageReferencesWithOutdatedGeoRef.forEach { reference ->
                val isSelected = isSelectedReference(vmsState, reference)
                // Every filtered page is flat at level 0, and the post-increment gives indices 0,
                // 1, 2 in iteration order.
                treeItems.add(
                    TreeItem(
                        reference,
                        0,
                        isSelected,
                        index = treeItemCounter.element++,
                        key = reference.refId,
                        image = if (!reference.isFolder) {
                            viewModel.getThumbnailImage(reference.childId)
                        } else {
                            null
                        }
                    )
                )
            }
        }
    }
}

private fun buildTreeItemList(
    treeItemCounter: Ref.IntRef,
    treeItems: MutableState<PersistentList<TreeItem>>,
    vmsState: State<AIPTreeViewModelState>,
    viewModel: AIPTreeViewModel
) {
    // Resetting the counter here is what makes indices start at 0 for each rebuild.
    treeItemCounter.element = 0
    val newTreeItems = mutableListOf<TreeItem>()
    // The filter replaces the tree walk entirely; with the filter off and no root reference, the
    // list ends up empty.
    if (vmsState.value.showOnlyPagesWithOutdatedGeoRef) {
        doReferenceItemFiltered(treeItemCounter, viewModel, vmsState, newTreeItems)
    } else {
        vmsState.value.rootReference?.let { rootReference ->
            doReferenceItem(treeItemCounter, viewModel, vmsState, rootReference, 0, newTreeItems)
        }
    }
    // The list is published once, after it is complete, so composition never sees a partly built
    // list.
    treeItems.value = newTreeItems.toPersistentList()
    log.debug { "Built tree item list: ${newTreeItems.size}" }
}

private suspend fun scrollToSelection(
    treeItems: MutableState<PersistentList<TreeItem>>,
    vmsState: State<AIPTreeViewModelState>,
    listState: LazyListState,
    clipboardManager: ClipboardManager
) {
    // The selected item is looked up by key and its stored index is used; if the selection is not
    // in the list, for example inside a collapsed folder, no scroll happens.
    val selectedIndex = treeItems.value.firstOrNull { it.key == vmsState.value.selection.reference?.refId }?.index
    selectedIndex?.let {
        listState.scrollToItem(it)
    }
    // Whenever a selection exists, its title in the current language is copied to the clipboard in
    // double quotes, even when the item was not found in the list.
    vmsState.value.selection.reference?.let { clipboardManager.setText(AnnotatedString("\"${it.title(vmsState.value.language)}\"")) }
    log.debug { "Scroll to selected index: s=$selectedIndex" +
            " v=${listState.layoutInfo.visibleItemsInfo.size}" +
            " t=${listState.layoutInfo.totalItemsCount}"
    }
}
