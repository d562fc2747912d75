package de.zalrarix.aipbrowserde

import de.zalrarix.system.StorageService
import de.zalrarix.system.internal.StorageServiceImpl
import org.koin.dsl.koinApplication
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SystemModuleTest {
    @Test
    fun `the storage service set up once serves every later reader with created directories`() {
        val root = createTempDirectory().toFile()
        val koin = koinApplication { modules(systemModule) }.koin
        (koin.get<StorageService>() as StorageServiceImpl).init(root.absolutePath)
        val storageService = koin.get<StorageService>()
        val maps = storageService.privateStoragePath("maps")!!
        assertEquals(File(root, "maps").absolutePath, maps)
        assertTrue(File(maps).isDirectory)
        assertSame(koin.get<StorageService>(), storageService)
    }
}
