/*
 * Wraps the release settings that AppModel puts into its state.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.core.config.Release

data class Config(
    val release: Release,
)
