/*
 * Builds the shared HTTP client, stores the user's AIP variant and sets up the AIP model with
 * storage paths, client, user agent, scope and sleep callback. configure must run before the
 * aipVariant setter is used, because configureAIPModel reads lateinit fields that only configure
 * sets. Changing the variant disposes the AIP model, configures it again and initializes it.
 */
package de.zalrarix.aipbrowserde.model

import de.zalrarix.aipbrowserde.ReleaseConfig
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPVariant
import de.zalrarix.core.logging.logging
import de.zalrarix.core.store.KeyValueStore
import de.zalrarix.system.StorageService

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding

import kotlinx.coroutines.CoroutineScope

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal val log = logging()

class MasterModel(
    val storageService: StorageService,
    val aipModel: AIPModel
) : KoinComponent {

    private val keyValueStore: KeyValueStore by inject()
    // The key under which the variant's enum name is stored.
    private val aipVariantKey: String = "aipVariant"

    lateinit var httpClient: HttpClient
        private set

    var supportIFR: Boolean = false
        private set
    var supportExpertFunctions: Boolean = false
        private set

    private lateinit var aipExportSubdir: String
    private lateinit var coroutineScope: CoroutineScope
    private lateinit var doNotGoToSleep: ((Boolean) -> Unit)
    // Each read goes back to the store and uses "VFR" when nothing is stored. A stored name that
    // matches no AIPVariant constant makes valueOf throw.
    var aipVariant: AIPVariant
        get() = AIPVariant.valueOf(keyValueStore.getString(aipVariantKey, "VFR"))
        set(value) {
            // Setting the current value does nothing. Otherwise the new name is saved first, so
            // configureAIPModel reads the new variant.
            if (aipVariant != value) {
                keyValueStore.putString(aipVariantKey, value.name)
                configureAIPModel()
                aipModel.initialize(true)
            }
        }

    // Passing null for aipVariant keeps the stored one. The client is built before
    // configureAIPModel runs, because that step passes it to the AIP model.
    fun configure(aipExportSubdir: String, coroutineScope: CoroutineScope, supportIFR: Boolean, supportExpertFunctions: Boolean, aipVariant: AIPVariant? = null, doNotGoToSleep: ((Boolean) -> Unit)) {
        this.supportIFR = supportIFR
        this.supportExpertFunctions = supportExpertFunctions
        httpClient = HttpClient(engineFactory) {
            install(HttpTimeout) {
                // A request may take up to 30 s in all but must connect within 5 s.
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 5000
            }
            install(HttpRequestRetry) {
                // Retries a request up to 5 times on server errors, with the same delay between
                // tries.
                retryOnServerErrors(maxRetries = 5)
                constantDelay()
            }
            install(ContentEncoding) {
                // The weights 1.0 and 0.9 tell the server that deflate is preferred over gzip.
                deflate(1.0F)
                gzip(0.9F)
            }
            followRedirects = true
        }
        this.aipExportSubdir = aipExportSubdir
        this.coroutineScope = coroutineScope
        this.doNotGoToSleep = doNotGoToSleep
        if (aipVariant != null) {
            // Writes to the store directly instead of using the setter, so no extra dispose and
            // initialize happens here.
            keyValueStore.putString(aipVariantKey, aipVariant.name)
        }
        configureAIPModel()
    }

    private fun configureAIPModel() {
        // Disposes the old setup before new settings are applied.
        aipModel.dispose()
        // VFR maps to "aip-vfr" and every other variant to "aip-ifr". A null private path throws
        // here.
        val privateStoragePath = storageService.privateStoragePath(if (aipVariant == AIPVariant.VFR) "aip-vfr" else "aip-ifr")!!
        val publicStoragePath = storageService.publicStoragePath(aipExportSubdir)
        val userAgent = ReleaseConfig.release.userAgent
        aipModel.configure(aipVariant, privateStoragePath, publicStoragePath, httpClient, userAgent, coroutineScope, doNotGoToSleep)
    }

    fun start() {
    }

    fun stop() {
    }

}
