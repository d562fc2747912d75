/*
 * Renders AIPTreeView on a hand-written view model that holds a three-level tree (Root, AD
 * Aerodromes and the page EDDE Erfurt) and records every call the view makes into it. The view
 * model's state never changes, so the view keeps AD Aerodromes selected throughout. The test
 * compares the recorded calls, in order, with the expected list.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModel
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPTreeViewModelState
import de.zalrarix.aipbrowserde.viewmodel.aip.reference
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.MutableStateFlow

@OptIn(ExperimentalTestApi::class)
class AIPTreeViewTest {
    private val root = reference("Root")
    private val ad = reference("AD Aerodromes")
    private val edde = reference("EDDE Erfurt", isFolder = false)

    /**
     * Each call is stored as its name and argument, in call order; the test compares the whole
     * list, so any extra or missing call fails it.
     */
    private val calls = mutableListOf<Pair<String, Any?>>()
    private val viewModel = object : AIPTreeViewModel {
        // The path root then ad makes the view open that branch, so EDDE Erfurt, a child of ad, is
        // shown without a click.
        override val viewModelState = MutableStateFlow(
            AIPTreeViewModelState(
                isEnabled = true, isBusy = false, primaryDevice = PrimaryDevice.POINTER, language = AIPLang.EN,
                selection = AIPModelSelection(reference = ad, referencePath = persistentListOf(root, ad)),
                selectOnlyAerodromePages = false, showFilterOption = false, showOnlyPagesWithOutdatedGeoRef = false,
                rootReference = root
            )
        )
        // This call is recorded too, so its absence from the expected list proves that typing does
        // not call it.
        override fun selectFirstMatch(pattern: String) { calls += "selectFirstMatch" to pattern }
        override fun getReferencesForPattern(pattern: String, maxNumReferences: Int): List<AIPReference> {
            calls += "getReferencesForPattern" to "$pattern/$maxNumReferences"
            // The search always returns a single hit, and the expected list shows the view selects
            // it.
            return listOf(edde)
        }
        override fun select(reference: AIPReference?) { calls += "select" to reference }
        override fun setSelectOnlyAerodromePages(value: Boolean) {}
        override fun setShowOnlyPagesWithOutdatedGeoRef(value: Boolean) {}
        override fun getThumbnailImage(id: String): ByteArray? = null
        // Children are looked up by folder id; any other id has none.
        override fun getChildReferencesOfFolder(folderId: String) =
            mapOf(root.childId to listOf(ad), ad.childId to listOf(edde))[folderId] ?: emptyList()
        override fun dispose() {}
    }

    @Test
    fun `the selected branch is shown, a unique search hit and a click on the selected row select`() = runComposeUiTest {
        setContent { AIPTreeView(viewModel) }
        onNodeWithText("EDDE Erfurt").assertExists()
        onNode(hasSetTextAction()).performTextInput("EDDE")
        onNodeWithText("AD Aerodromes").performClick()
        // The typed EDDE arrives as the pattern %EDDE% with a limit of 50. A click on the already
        // selected row then asks for root, the parent in its path.
        assertEquals(
            listOf<Pair<String, Any?>>("getReferencesForPattern" to "%EDDE%/50", "select" to edde, "select" to root),
            calls
        )
    }
}
