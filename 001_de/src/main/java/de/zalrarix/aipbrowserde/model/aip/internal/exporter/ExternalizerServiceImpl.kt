/*
 * Reports that no externalization is required, and turns each externalize call into a debug log
 * entry without touching the path.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.exporter

import de.zalrarix.core.logging.logging
import kotlinx.io.files.Path

/**
 * Externalization is not needed on desktop targets.
 */
internal class ExternalizerServiceImpl : ExternalizerService {

	private val log = logging()

	override val isExternalizationRequired: Boolean = false

	override fun externalize(path: Path, purgeSource: Boolean) {
		log.debug { "Externalization not needed for desktop." }
	}

}
