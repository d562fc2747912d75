@file:JvmName("AppModelKt")

package de.zalrarix.aipbrowserde

import de.zalrarix.core.logging.logging

/**
 * Shared logger for this package, used by AppModel.
 */
internal val log = logging()
