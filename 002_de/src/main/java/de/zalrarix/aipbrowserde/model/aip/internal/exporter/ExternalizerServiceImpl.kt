/*
 * Desktop externalizer that never requires externalization; externalize only logs a debug line and
 * ignores both path and purgeSource.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import kotlinx.io.files.Path

internal class ExternalizerServiceImpl : ExternalizerService {

    @Suppress("PrivatePropertyName")
    private val log: Logger = logging()

    override var isExternalizationRequired = false
        private set

    override fun externalize(path: Path, purgeSource: Boolean) {
        log.debug { "Externalization not needed for desktop." }
    }

}
