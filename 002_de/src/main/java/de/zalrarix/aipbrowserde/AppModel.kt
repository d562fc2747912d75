/*
 * Holds the app-wide state as a StateFlow and refreshes it from two JSON files on the app server.
 * The constructor restores the primary device from the key-value store. configure must run before
 * start, because it creates the lateinit HTTP client and scope and puts into the state the release
 * config that start compares versions against. start fetches both files through downloadText and
 * folds them into one state update, storing the notification counter so a message is only passed
 * on when its counter exceeds the stored one.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.aipbrowserde.model.engineFactory
import de.zalrarix.core.config.SoftwareVersion
import de.zalrarix.core.logging.logging
import de.zalrarix.core.net.ResourceDownloader
import de.zalrarix.core.store.KeyValueStore

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Logger of AppModel (file-private: Platform_desktop.kt has its own).
 */
private val log = logging()

class AppModel(val keyValueStore: KeyValueStore) {

    private val appRootUrl = "${ServerUrls.app}/"
    private val appNotificationUrl = "${appRootUrl}AIPBrowserDE-Notification.json"
    private val appDataUrl = "${appRootUrl}AIPBrowserDE-AppData.json"

    // Decoding tolerates server drift: unknown keys are skipped, invalid values for defaulted
    // properties fall back to the default, and absent nullable fields become null.
    private val jsonFormat = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    private lateinit var coroutineScope: CoroutineScope

    private lateinit var httpClient: HttpClient

    private val primaryDeviceKey = "primaryDevice"
    private val notificationCounterKey = "notificationCounter"

    // PrimaryDevice.valueOf throws IllegalArgumentException if the stored name matches no enum
    // constant, so renaming a constant breaks construction for stores that still hold the old
    // name.
    private val _appModelState = MutableStateFlow(
        AppModelState(
            primaryDevice = PrimaryDevice.valueOf(
                keyValueStore.getString(
                    primaryDeviceKey,
                    defaultPrimaryDevice.name
                )
            )
        )
    )

    val appModelState: StateFlow<AppModelState> = _appModelState.asStateFlow()

    // Persists first, then publishes, so the store and the state carry the same device.
    fun setPrimaryDevice(primaryDevice: PrimaryDevice) {
        keyValueStore.putString(primaryDeviceKey, primaryDevice.name)
        _appModelState.update { it.copy(primaryDevice = primaryDevice) }
    }

    fun configure(coroutineScope: CoroutineScope) {
        // Requests time out after 30 s, or 5 s to connect. 5xx responses are retried up to 5 times
        // at a constant delay, and deflate is preferred over gzip by quality value.
        httpClient = HttpClient(engineFactory) {
            install(HttpTimeout) {
                requestTimeoutMillis = 30000
                connectTimeoutMillis = 5000
            }
            install(HttpRequestRetry) {
                retryOnServerErrors(maxRetries = 5)
                constantDelay()
            }
            install(ContentEncoding) {
                deflate(1.0f)
                gzip(0.9f)
            }
            followRedirects = true
        }

        this.coroutineScope = coroutineScope

        _appModelState.update { it.copy(config = Config(release = ReleaseConfig.release)) }
    }

    // Returns the decoded body, or an empty string after a network error is logged; if no callback
    // assigns result, reading it throws, which start's catch then logs.
    internal suspend fun downloadText(resourceUrl: String): String {
        lateinit var result: String
        val downloader = ResourceDownloader(
            httpClient = httpClient,
            userAgent = ReleaseConfig.release.userAgent
        )
        downloader.downloadResource(
            url = resourceUrl,
            processResponse = {
                if (it != null) {
                    result = it.decodeToString()
                }
            },
            handleNetworkError = {
                result = ""
                log.error { it }
            },
        )
        return result
    }

    fun start() {
        coroutineScope.launch {
            try {
                // The two downloads run one after the other; a failure in either download or
                // decode throws to the catch below and leaves the state unchanged.
                val appData = jsonFormat.decodeFromString<AppData>(downloadText(appDataUrl))
                val updateMessage =
                    jsonFormat.decodeFromString<UpdateMessage>(downloadText(appNotificationUrl))
                _appModelState.update {

                    val softwareVersion = it.config?.let {
                        SoftwareVersion(
                            version = it.release.version,
                            build = it.release.build
                        )
                    }
                    // Without a config there is no version to compare, so no update is flagged.
                    val softwareUpdateNeeded =
                        softwareVersion?.isLowerThan(appData.minSoftwareVersion) ?: false

                    // Only pass on a message whose counter is newer than the last one stored.
                    val notificationCounter: Int = keyValueStore.getInt(notificationCounterKey, 0)
                    // For example, a stored 3 and a server counter of 4 stores 4 and sets the
                    // message; the next start with 4 again keeps the state's earlier message and
                    // changes only appData and the flag.
                    if (notificationCounter < updateMessage.counter) {
                        keyValueStore.putInt(notificationCounterKey, updateMessage.counter)
                        it.copy(
                            appData = appData,
                            softwareUpdateNeeded = softwareUpdateNeeded,
                            updateMessage = updateMessage
                        )
                    } else {
                        it.copy(appData = appData, softwareUpdateNeeded = softwareUpdateNeeded)
                    }
                }
                log.debug { "softwareUpdateNeeded = ${appModelState.value.softwareUpdateNeeded}" }
            } catch (e: Exception) {
                log.error(throwable = e) { "Could not update message from server." }
            }
        }
    }

    fun stop() {

    }

}
