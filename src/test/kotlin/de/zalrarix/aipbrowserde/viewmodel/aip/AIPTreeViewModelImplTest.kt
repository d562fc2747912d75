/*
 * Checks that AIPTreeViewModelImpl mirrors the AIPModel state flow into its own view-model state
 * and stops doing so after dispose. Koin serves a FakeAIPModel that starts busy and an AppModel
 * set to a touch device. The view model is created in setUp after Koin has started. Tests push a
 * new AIPModelState into the fake's flow and wait for the view-model state to follow.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.core.store.internal.KeyValueStoreImpl
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class AIPTreeViewModelImplTest {
    private val root = reference("Root")
    private val edde = reference("EDDE Erfurt", isFolder = false)
    /**
     * Starts busy, so the initial view-model state can be checked before any update.
     */
    private val fake = FakeAIPModel(AIPModelState(isUpdatingDatabase = true))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var viewModel: AIPTreeViewModelImpl

    @BeforeTest
    fun setUp() {
        startKoin {
            modules(module {
                single<AIPModel> { fake.model }
                single { AppModel(KeyValueStoreImpl.instance(null)).apply { setPrimaryDevice(PrimaryDevice.TOUCH) } }
            })
        }
        viewModel = AIPTreeViewModelImpl(scope)
    }

    @AfterTest
    fun tearDown() {
        scope.cancel()
        stopKoin()
    }

    /**
     * Blocks until a state matches the predicate, failing with a timeout after 2000 ms.
     */
    private fun awaitState(predicate: (AIPTreeViewModelState) -> Boolean) = runBlocking {
        withTimeout(2000) { viewModel.viewModelState.first(predicate) }
    }

    @Test
    fun `state follows the model - busy, tree, language, selection`() {
        assertTrue(viewModel.viewModelState.value.isBusy)
        assertEquals(PrimaryDevice.TOUCH, viewModel.viewModelState.value.primaryDevice)
        // While the model is busy, the tree is disabled.
        assertFalse(viewModel.viewModelState.value.isEnabled)
        val selection = AIPModelSelection(reference = edde, referencePath = persistentListOf(root, edde))
        fake.state.value = AIPModelState(
            isUpdatingDatabase = false, rootReference = root, language = AIPLang.DE,
            selectOnlyAerodromePages = true, selection = selection
        )
        // Waits, because the view model takes up the new model state asynchronously.
        val state = awaitState { !it.isBusy }
        assertTrue(state.isEnabled)
        assertEquals(root, state.rootReference)
        assertEquals(AIPLang.DE, state.language)
        assertTrue(state.selectOnlyAerodromePages)
        assertEquals(selection, state.selection)
    }

    @Test
    fun `dispose stops following the model`() {
        viewModel.dispose()
        fake.state.value = AIPModelState(isUpdatingDatabase = false)
        // A fixed pause gives a still-running collector time to apply the update; the state must
        // still be the busy one.
        Thread.sleep(200)
        assertTrue(viewModel.viewModelState.value.isBusy)
    }
}
