/*
 * Checks the trip kit config that TripKitViewModel builds for each target and region choice. It
 * also checks that target, regions and chapter choices reach a new view model. Koin serves a
 * FakeAIPModel, whose recorded exportTripKit call is where the config is read. Koin also serves
 * one KeyValueStore shared by every view model within a test, which is how stored choices reach a
 * new instance. The progress handler is a proxy that ignores every call.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitConfig
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitExportProgressHandler
import de.zalrarix.aipbrowserde.model.aip.internal.tripkit.TripKitType
import de.zalrarix.core.store.KeyValueStore
import de.zalrarix.core.store.internal.KeyValueStoreImpl
import java.lang.reflect.Proxy
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class TripKitViewModelTest {
    /**
     * getReferenceForTitle answers with a reference named after the requested title; every other
     * call gets the fake's defaults.
     */
    private val fake = FakeAIPModel(AIPModelState(isUpdatingDatabase = false)) { name, args ->
        if (name == "getReferenceForTitle") reference(args[0] as String) else null
    }
    private val keyValueStore = KeyValueStoreImpl.instance(null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val progress = Proxy.newProxyInstance(
        TripKitExportProgressHandler::class.java.classLoader, arrayOf(TripKitExportProgressHandler::class.java)
    ) { _, _, _ -> null } as TripKitExportProgressHandler

    @BeforeTest
    fun setUp() {
        startKoin {
            modules(module {
                single<AIPModel> { fake.model }
                single<KeyValueStore> { keyValueStore }
            })
        }
    }

    @AfterTest
    fun tearDown() {
        scope.cancel()
        stopKoin()
    }

    /**
     * Sets target and regions, runs the export to completion and returns the config from the
     * latest exportTripKit call, so earlier calls in the loop don't interfere.
     */
    private fun exportedConfig(target: TripKitTarget, regions: TripKitRegionSelection): TripKitConfig {
        val viewModel = TripKitViewModel(scope)
        viewModel.setTarget(target)
        viewModel.setRegions(regions)
        runBlocking { viewModel.exportTripKit(progress) }
        return fake.calls.last { it.first == "exportTripKit" }.second[0] as TripKitConfig
    }

    @Test
    fun `config for each target`() {
        val regions = TripKitRegionSelection(nw = true, se = true)
        // The expected covered area lists the selected regions in NW, SE order.
        val area = listOf(TripKitRegion.NW.area, TripKitRegion.SE.area)
        for (target in TripKitTarget.entries) {
            val config = exportedConfig(target, regions)
            assertEquals("AIP VFR Germany - ${target.displayName}", config.name)
            assertEquals("AIP VFR of the selected regions (NW, SE) of Germany", config.description)
            // Only ForeFlight gets the FFCP type; every other target gets NATIVE.
            assertEquals(if (target == TripKitTarget.FOREFLIGHT) TripKitType.FFCP else TripKitType.NATIVE, config.type)
            assertFalse(config.noZIP)
            // SkyDemon gets no charts; pages go only to ForeFlight, SkyDemon and FlyIsFun.
            val hasCharts = target != TripKitTarget.SKYDEMON
            val hasPages = target in setOf(TripKitTarget.FOREFLIGHT, TripKitTarget.SKYDEMON, TripKitTarget.FLYISFUN)
            assertEquals(if (hasCharts) area else null, config.charts?.coveredArea, "charts of $target")
            assertEquals(if (hasPages) area else null, config.pages?.coveredArea, "pages of $target")
            // Only VFRNav sets an image format for charts.
            assertEquals(if (target == TripKitTarget.VFRNAV) "vfrnav" else null, config.charts?.imageFormat)
            if (target == TripKitTarget.SKYDEMON || target == TripKitTarget.FLYISFUN) {
                // For these two targets, pages are not merged into a single file.
                assertEquals(false, config.pages?.asSingleFile)
            }
        }
    }

    @Test
    fun `target and region selection are stored and restored`() {
        // After this export, a new view model reading the same store has to show the SkyDemon
        // target and MW alone.
        exportedConfig(TripKitTarget.SKYDEMON, TripKitRegionSelection(mw = true))
        val restored = TripKitViewModel(scope).viewModelState.value
        assertEquals(TripKitTarget.SKYDEMON, restored.target)
        assertEquals(TripKitRegionSelection(mw = true), restored.regionSelection)
        // selectedRegionNames joins the names of the chosen regions; with MW alone it is just MW.
        assertEquals("MW", restored.regionSelection.selectedRegionNames)
    }

    @Test
    fun `chapter selection is kept per chapter`() {
        val viewModel = TripKitViewModel(scope)
        val defaults = viewModel.viewModelState.value.includableReferences
        // HEL is excluded by default.
        assertFalse(defaults.getValue(AIPTopLevelChapter.HEL).included)
        viewModel.setChapterIncluded(AIPTopLevelChapter.HEL, true)
        viewModel.setChapterIncluded(AIPTopLevelChapter.GEN, false)
        // A new view model sees both changes, and AD still has an entry.
        val reloaded = TripKitViewModel(scope).viewModelState.value.includableReferences
        assertEquals(true, reloaded[AIPTopLevelChapter.HEL]?.included)
        assertEquals(false, reloaded[AIPTopLevelChapter.GEN]?.included)
        assertNotNull(reloaded[AIPTopLevelChapter.AD])
    }
}
