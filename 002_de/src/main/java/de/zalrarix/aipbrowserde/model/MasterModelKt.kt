package de.zalrarix.aipbrowserde.model

import de.zalrarix.core.logging.logging

/**
 * Shared logger for all files in this package.
 */
internal val log = logging()
