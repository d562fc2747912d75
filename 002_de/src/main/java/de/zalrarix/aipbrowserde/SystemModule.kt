/*
 * Koin module that registers one shared instance each of the image factory and storage
 * implementations, bound to their interfaces, so injecting either interface yields that single
 * object.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.compose.images.ImageFactoryService
import de.zalrarix.compose.images.internal.ImageFactoryServiceImpl
import de.zalrarix.system.StorageService
import de.zalrarix.system.internal.StorageServiceImpl
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val systemModule = module {
    singleOf(::ImageFactoryServiceImpl) { bind<ImageFactoryService>() }
    singleOf(::StorageServiceImpl) { bind<StorageService>() }
}
