/*
 * Supplies desktop values for the model: a preferences file path inside private storage, and
 * OkHttp as the engine MasterModel uses for its HTTP client.
 */
package de.zalrarix.aipbrowserde.model

import de.zalrarix.system.StorageService

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttp

import okio.Path.Companion.toPath

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Worked out again on each read: gets StorageService from Koin and adds "root-config.prefs" to the
 * private storage root. It throws instead of returning null when that root is missing.
 */
val platformPrefFilePath: String?
    get() {
        val storageService: StorageService = object : KoinComponent {
            val storageService: StorageService by inject()
        }.storageService
        val cfgPath = storageService.privateStoragePath(null)!!.toPath()
        return cfgPath.resolve("root-config.prefs").toString()
    }

val engineFactory: HttpClientEngineFactory<*> = OkHttp
