/*
 * Shows the mandatory-update screen: it takes an update check result, downloads the offered
 * version when one is available and then lets the user install and restart or quit. A shared
 * updater is configured once against the update server URL, and the composable receives it with
 * the check result. A launched effect sets the version, error text, progress, downloaded file and
 * status as the download proceeds. The HTML message and the button label and action are chosen
 * from the current status.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign

import de.zalrarix.aipbrowserde.gui.screens.common.MessageScreen
import de.zalrarix.aipbrowserde.gui.theme.lightColorPalette
import de.zalrarix.core.logging.logging

import io.github.kdroidfilter.nucleus.nativehttp.NativeHttpClient
import io.github.kdroidfilter.nucleus.updater.NucleusUpdater
import io.github.kdroidfilter.nucleus.updater.UpdateResult
import io.github.kdroidfilter.nucleus.updater.provider.GenericProvider

import java.io.File
import java.net.http.HttpClient
import java.time.Duration

import kotlin.system.exitProcess

private val log = logging()

/**
 * The HTTP client gives up connecting after 5 seconds and follows normal redirects to reach the
 * update feed.
 */
val updater = NucleusUpdater {
    provider = GenericProvider(url = de.zalrarix.aipbrowserde.ServerUrls.update)
    httpClient = NativeHttpClient.withNativeSsl(
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL),
    ).build()
}

@Composable
fun UpdateView(
    updater: NucleusUpdater,
    updateResult: UpdateResult,
) {
    var version by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf("") }
    // Starting as UP_TO_DATE means that, until the effect assigns a status, the screen shows the
    // "Something went wrong" text.
    var updateStatus by remember { mutableStateOf(UpdateStatus.UP_TO_DATE) }
    // The message is rebuilt only when updateStatus changes, so version and errorMessage must be
    // assigned before the status that displays them, as the effect below does.
    val updateMessage = remember(updateStatus) {
        mutableStateOf(
            buildString {
                when (updateStatus) {
                    UpdateStatus.UP_TO_DATE -> append("<h1>Something went wrong</h1><br><br>")
                    UpdateStatus.ERROR -> append("<h1>Software update failed!</h1><br><br>")
                    else -> append("<h1>Software update needed!</h1><br><br>")
                }
                when (updateStatus) {
                    UpdateStatus.UP_TO_DATE ->
                        append("The software is up-to-date, so you should not see this dialog.<br><br>")

                    UpdateStatus.ERROR ->
                        append("Either the status inquiry or the download of a new software version failed.<br><br>")

                    else ->
                        append("A new version of the <b>AIP Browser DE</b> software is available.You have to update the software immediately because your current version may have become incompatible with the latest data model!<br><br>")
                }
                // This when has a branch for each of the four statuses, which is why no else is
                // needed.
                when (updateStatus) {
                    UpdateStatus.UP_TO_DATE -> append("<b>Status: Up to date</b><br><br>")
                    UpdateStatus.READY_TO_INSTALL -> append("<b>Status: Ready to install version $version</b><br><br>")
                    UpdateStatus.ERROR -> append("<b>Status: Error</b><br><error>$errorMessage</error><br><br>")
                    UpdateStatus.DOWNLOADING -> append("<b>Status: Downloading version $version ...</b><br><br>")
                }
                when (updateStatus) {
                    UpdateStatus.UP_TO_DATE ->
                        append("Contact support if you should see this again.")

                    UpdateStatus.ERROR ->
                        append("The automatic update failed. Please install the software manually.")

                    else ->
                        append("When the download has successfully finished, press the below button to install the new version of the software.")
                }
            },
        )
    }
    // A value of -1 marks that no percentage has arrived yet; it is passed on as -0.01, while a
    // reported 42 percent becomes 0.42.
    var progress by remember { mutableStateOf(-1.0) }
    var downloadedFile by remember { mutableStateOf<File?>(null) }
    // Keyed on Unit, the effect runs once while this view stays in the composition and does not
    // restart if a different updateResult is passed later.
    LaunchedEffect(Unit) {
        when (updateResult) {
            is UpdateResult.Available -> try {
                version = updateResult.info.version
                updateStatus = UpdateStatus.DOWNLOADING
                // collect suspends until the download flow completes or throws, updating progress
                // on each emission.
                updater.downloadUpdate(updateResult.info).collect { download ->
                    progress = download.percent.toDouble()
                    // Only an emission that carries a file moves the screen to READY_TO_INSTALL,
                    // so the file and the status are set together.
                    download.file?.let {
                        downloadedFile = download.file
                        updateStatus = UpdateStatus.READY_TO_INSTALL
                    }
                    log.debug { "Downloaded ${download.file} by ${download.percent}% (${download.bytesDownloaded} of ${download.totalBytes} bytes.)" }
                }
            } catch (e: Exception) {
                // An exception without a message leaves the error line under the status empty.
                errorMessage = e.message ?: ""
                updateStatus = UpdateStatus.ERROR
                log.error(e) { errorMessage }
            }

            is UpdateResult.NotAvailable ->
                updateStatus = UpdateStatus.UP_TO_DATE

            is UpdateResult.Error -> {
                errorMessage = updateResult.exception.message ?: ""
                updateStatus = UpdateStatus.ERROR
            }
        }
    }
    MaterialTheme(colors = lightColorPalette) {
        MessageScreen(
            styledMessages = listOf(updateMessage.value),
            onFinish = remember(updater) {
                {
                    // The lambda reads the state when the button is pressed, so it acts on the
                    // current status rather than the status at the time it was remembered.
                    when (updateStatus) {
                        UpdateStatus.UP_TO_DATE,
                        UpdateStatus.ERROR,
                        UpdateStatus.DOWNLOADING,
                        -> exitProcess(-1)

                        UpdateStatus.READY_TO_INSTALL -> {
                            // A file is assigned whenever this status is set, so the install runs
                            // with the downloaded file.
                            downloadedFile?.let { updater.installAndRestart(it) }
                        }
                    }
                }
            },
            finishEnabled = updateStatus != UpdateStatus.DOWNLOADING,
            onFinishButtonText = when (updateStatus) {
                // The button is disabled during DOWNLOADING, so "Quit" is only pressable for the
                // up-to-date and error states.
                UpdateStatus.READY_TO_INSTALL -> "Install & Restart"
                else -> "Quit"
            },
            textAlign = TextAlign.Center,
            progress = (progress / 100.0).toFloat(),
        )
    }
}
