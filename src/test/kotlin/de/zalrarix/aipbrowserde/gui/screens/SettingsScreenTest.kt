package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runSkikoComposeUiTest
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.PrimaryDevice
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.aipbrowserde.model.aip.internal.AIPModelImpl
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerServiceImpl
import de.zalrarix.aipbrowserde.model.aip.internal.meta.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.CoreModelMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.FolderMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.meta.ReferenceMetadata
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.HTMLScraper
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.HTMLScraperFactory
import de.zalrarix.aipbrowserde.model.databases.internal.DatabaseDriverFactoryImpl
import de.zalrarix.aipbrowserde.systemModule
import de.zalrarix.core.store.KeyValueStore
import de.zalrarix.core.store.internal.KeyValueStoreImpl
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The Settings screen on the program's models (the AIP model offline on a one-page local core model): what is
 * chosen there is stored and is in force for models started again on the same root and key-value store.
 */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    @TempDir
    lateinit var dir: File

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val offline = object : HTMLScraperFactory {
        override fun instance(uri: String, maxBodySize: Int): HTMLScraper = throw Exception("offline")
    }

    private fun startedAIPModel() = AIPModelImpl(ExternalizerServiceImpl(), offline, DatabaseDriverFactoryImpl()).apply {
        configure(AIPVariant.VFR, dir.path, null, HttpClient(OkHttp), "test", scope) {}
        initialize(sendToBackground = false)
        clearMessages()
    }

    @AfterEach
    fun tearDown() {
        scope.cancel()
        stopKoin()
    }

    @Test
    fun `language, geo-reference format and input device chosen on the screen hold after a restart`() {
        val core = CoreModelMetadata(
            "1.0.0",
            listOf(FolderMetadata("VC00001", null, "2025-01-23")),
            listOf(PageMetadata("VP00001", "2025-01-23", "2024-12-01", "GEN 1", 0)),
            listOf(
                ReferenceMetadata("RXroot/VC00001", null, "VC00001", 0, "Inhalt", "Contents", true, null),
                ReferenceMetadata("RXVC00001/VP00001", "VC00001", "VP00001", 1, "GEN 1", "GEN 1", false, 0),
            )
        )
        File(dir, "aip-de-vfr-core-model-metadata.json").writeText(Json.encodeToString(core))
        File(dir, "aip-de-vfr-aux-model-metadata.json").writeText(Json.encodeToString(AuxModelMetadata("1.0.0", emptyList(), emptyList(), emptyList())))
        val keyValueStore = KeyValueStoreImpl.instance(File(dir, "prefs").path)
        startKoin { modules(systemModule, module { single<KeyValueStore> { keyValueStore } }) }
        val aipModel = startedAIPModel()
        val appModel = AppModel(keyValueStore).apply { configure(scope) }
        val masterModel = MasterModel(GlobalContext.get().get(), aipModel)
        GlobalContext.get().loadModules(listOf(module {
            single<AIPModel> { aipModel }
            single { appModel }
            single { masterModel }
        }))

        runSkikoComposeUiTest(Size(1400f, 3000f)) {
            setContent { SettingsScreen {} }
            // The radio button drawn right after a label, in the label's row.
            fun radioAfter(label: String) {
                val l = onNodeWithText(label).fetchSemanticsNode().boundsInRoot
                val r = onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).fetchSemanticsNodes()
                    .filter { it.boundsInRoot.center.y in l.top..l.bottom && it.boundsInRoot.left >= l.right }
                    .minBy { it.boundsInRoot.left }
                onNode(SemanticsMatcher("radio after $label") { it.id == r.id }).performClick()
            }
            radioAfter("Deutsch")
            radioAfter("ESRI WF")
            radioAfter("Touch")
            waitForIdle()
        }
        assertEquals(AIPLang.DE, aipModel.aipModelState.value.language)
        assertTrue(aipModel.aipModelState.value.geoRefEsri)
        assertEquals("TOUCH", keyValueStore.getString("primaryDevice", ""))

        aipModel.dispose()
        val restarted = startedAIPModel().aipModelState.value
        assertEquals(AIPLang.DE, restarted.language)
        assertTrue(restarted.geoRefEsri)
        assertEquals(PrimaryDevice.TOUCH, AppModel(KeyValueStoreImpl.instance(File(dir, "prefs").path)).appModelState.value.primaryDevice)
    }
}
