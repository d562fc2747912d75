package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.core.store.KeyValueStore
import de.zalrarix.core.store.internal.KeyValueStoreImpl
import org.koin.core.component.KoinComponent
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class KeyValueStoreProviderTest {
    // the store as ModelModule defines it, fetched through the provider; a new start reads the prefs file again
    private fun <T> withStore(prefFile: String, block: (KeyValueStore) -> T): T {
        startKoin { modules(module { single<KeyValueStore> { KeyValueStoreImpl.instance(prefFile) } }) }
        try {
            return block(KeyValueStoreProvider(object : KoinComponent {}, null, null)() as KeyValueStore)
        } finally {
            stopKoin()
        }
    }

    @Test
    fun `values put in one run are read back in the next`() {
        val prefFile = Files.createTempDirectory("kvs").resolve("root-config.prefs").toString()
        withStore(prefFile) {
            it.putString(key = "primaryDevice", value = "TOUCH")
            it.putInt("notificationCounter", 4)
            it.putBoolean(key = "chapter", value = false)
            it.putString("userDefinedExportDir", "/tmp")
            it.remove(key = "userDefinedExportDir")
        }
        withStore(prefFile) {
            assertEquals("TOUCH", it.getString("primaryDevice", "POINTER"))
            assertEquals(4, it.getInt("notificationCounter", 0))
            assertEquals(false, it.getBooleanOrNull("chapter"))
            assertNull(it.getStringOrNull("userDefinedExportDir"))
            assertEquals(setOf("primaryDevice", "notificationCounter", "chapter"), it.keys)
        }
    }
}
