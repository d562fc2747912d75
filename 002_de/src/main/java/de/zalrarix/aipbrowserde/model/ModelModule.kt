/*
 * Registers the model layer's singletons with Koin, binding each implementation to its interface
 * so callers can ask for the interface type; singleOf fills constructor parameters from the
 * container when the instance is first requested.
 */
package de.zalrarix.aipbrowserde.model

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.internal.AIPModelImpl
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerService
import de.zalrarix.aipbrowserde.model.aip.internal.exporter.ExternalizerServiceImpl
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.HTMLScraperFactory
import de.zalrarix.aipbrowserde.model.aip.internal.scraping.KsoupHTMLScraperFactory
import de.zalrarix.aipbrowserde.model.databases.DatabaseDriverFactory
import de.zalrarix.aipbrowserde.model.databases.internal.DatabaseDriverFactoryImpl
import de.zalrarix.core.store.KeyValueStore
import de.zalrarix.core.store.internal.KeyValueStoreImpl
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val modelModule = module {

    // An explicit lambda is used because this store comes from the instance call on
    // platformPrefFilePath, not from a constructor.
    single<KeyValueStore> { KeyValueStoreImpl.instance(platformPrefFilePath) }
    singleOf(::ExternalizerServiceImpl) { bind<ExternalizerService>() }
    singleOf(::KsoupHTMLScraperFactory) { bind<HTMLScraperFactory>() }
    singleOf(::DatabaseDriverFactoryImpl) { bind<DatabaseDriverFactory>() }
    singleOf(::AIPModelImpl) { bind<AIPModel>() }
    // With no bind, MasterModel resolves only under its own type.
    singleOf(::MasterModel)
}
