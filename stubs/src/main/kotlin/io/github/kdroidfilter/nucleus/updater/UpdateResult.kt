// Replacement for Nucleus' update results (library not served here), with the members the program reads.
package io.github.kdroidfilter.nucleus.updater

import java.io.File

/** One release as the update feed describes it; [url], [sha512] (base64) and [size] name its file. */
data class UpdateInfo(val version: String, val releaseDate: String, val url: String, val sha512: String, val size: Long)

sealed class UpdateResult {
    data class Available(val info: UpdateInfo) : UpdateResult()
    object NotAvailable : UpdateResult()
    data class Error(val exception: Throwable) : UpdateResult()
}

/** Download state; [file] is set on the last event, when the file is complete and verified. */
data class DownloadProgress(val percent: Double, val bytesDownloaded: Long, val totalBytes: Long, val file: File?)
