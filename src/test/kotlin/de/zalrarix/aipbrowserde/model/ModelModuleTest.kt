package de.zalrarix.aipbrowserde.model

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.internal.AIPModelImpl
import de.zalrarix.aipbrowserde.systemModule
import de.zalrarix.system.StorageService
import de.zalrarix.system.internal.StorageServiceImpl
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import java.io.File
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.assertSame

class ModelModuleTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the model module builds one AIP model that the master model shares`() {
        val koin = startKoin { modules(systemModule, modelModule) }.koin
        try {
            (koin.get<StorageService>() as StorageServiceImpl).init(dir.absolutePath)
            val aipModel = koin.get<AIPModel>()
            assertIs<AIPModelImpl>(aipModel)
            assertSame(aipModel, koin.get<MasterModel>().aipModel)
        } finally {
            stopKoin()
        }
    }
}
