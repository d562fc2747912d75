// Replacement for Nucleus' updater (library not served here), written from UpdateView.kt and unnamed/Main.kt:
// reads the electron-builder style feed latest-linux.yml (latest-mac.yml, latest.yml) from the provider's URL,
// compares its version with the running one (system property jpackage.app-version, as a packaged app has it;
// without it nothing is checked), downloads and verifies the file it names. Installing is a plain stand-in.
package io.github.kdroidfilter.nucleus.updater

import io.github.kdroidfilter.nucleus.updater.provider.GenericProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import net.swiftzer.semver.SemVer
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64
import kotlin.system.exitProcess

class UpdaterConfig {
    var provider: GenericProvider? = null
    var httpClient: HttpClient = HttpClient.newHttpClient()
}

class NucleusUpdater(configure: UpdaterConfig.() -> Unit) {

    private val config = UpdaterConfig().apply(configure)

    private fun resolve(name: String): URI = URI(config.provider!!.url.trimEnd('/') + "/").resolve(name)

    suspend fun checkForUpdates(): UpdateResult = try {
        val currentVersion = System.getProperty("jpackage.app-version")
        if (currentVersion == null) UpdateResult.NotAvailable else {
            val os = System.getProperty("os.name").lowercase()
            val feedName = if (os.contains("mac")) "latest-mac.yml" else if (os.contains("win")) "latest.yml" else "latest-linux.yml"
            val response = withContext(Dispatchers.IO) {
                config.httpClient.send(HttpRequest.newBuilder(resolve(feedName)).GET().build(), HttpResponse.BodyHandlers.ofString())
            }
            if (response.statusCode() != 200) throw IOException("Update feed $feedName answered status ${response.statusCode()}.")
            val lines = response.body().lines()
            // First "key: value" line (also as "- key: value" list entry); the first file entry comes first.
            fun value(key: String) = lines.map { it.trim().removePrefix("- ") }.firstOrNull { it.startsWith("$key:") }
                ?.substringAfter(":")?.trim()?.trim('\'', '"')
            val info = UpdateInfo(
                version = value("version") ?: throw IOException("No version in $feedName."),
                releaseDate = value("releaseDate") ?: "",
                url = value("url") ?: value("path") ?: throw IOException("No file in $feedName."),
                sha512 = value("sha512") ?: "",
                size = value("size")?.toLong() ?: -1
            )
            if (SemVer.parse(info.version) > SemVer.parse(currentVersion)) UpdateResult.Available(info) else UpdateResult.NotAvailable
        }
    } catch (e: Exception) {
        UpdateResult.Error(e)
    }

    fun downloadUpdate(info: UpdateInfo): Flow<DownloadProgress> = flow {
        val response = config.httpClient.send(HttpRequest.newBuilder(resolve(info.url)).GET().build(), HttpResponse.BodyHandlers.ofInputStream())
        if (response.statusCode() != 200) throw IOException("Download of ${info.url} answered status ${response.statusCode()}.")
        val total = response.headers().firstValueAsLong("Content-Length").orElse(info.size)
        val file = File(System.getProperty("java.io.tmpdir"), info.url.substringAfterLast('/'))
        val digest = MessageDigest.getInstance("SHA-512")
        var done = 0L
        var lastPercent = -1.0
        response.body().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    digest.update(buffer, 0, n)
                    done += n
                    val percent = if (total > 0) (100.0 * done / total).toInt().toDouble() else 0.0
                    if (percent != lastPercent) emit(DownloadProgress(percent, done, total, null))
                    lastPercent = percent
                }
            }
        }
        if (info.sha512.isNotEmpty() && Base64.getEncoder().encodeToString(digest.digest()) != info.sha512) {
            file.delete()
            throw IOException("SHA-512 of ${info.url} does not match the update feed.")
        }
        emit(DownloadProgress(100.0, done, done, file))
    }.flowOn(Dispatchers.IO)

    /** Plain stand-in: installing can't be done here, so the downloaded file is started and this process exits. */
    fun installAndRestart(file: File) {
        file.setExecutable(true)
        ProcessBuilder(file.absolutePath).inheritIO().start()
        exitProcess(0)
    }
}
