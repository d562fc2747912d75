package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import kotlinx.io.files.Path

/**
 * Each platform decides, through isExternalizationRequired, whether exported files need
 * externalizing.
 */
interface ExternalizerService {
    val isExternalizationRequired : Boolean
    /**
     * Externalize the given content.
     *
     * @param path the path to the content file.
     * @param purgeSource whether to remove the local copy.
     */
    @Suppress("unused")
    fun externalize(path: Path, purgeSource: Boolean = false)
}
