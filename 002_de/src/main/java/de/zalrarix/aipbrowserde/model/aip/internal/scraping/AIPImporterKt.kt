@file:JvmName("AIPImporterKt")

package de.zalrarix.aipbrowserde.model.aip.internal.scraping

import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging

/**
 * Logger shared by the files of the scraping package.
 */
internal val log: Logger = logging()
