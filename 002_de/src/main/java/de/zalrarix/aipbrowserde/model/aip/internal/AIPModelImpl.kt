package de.zalrarix.aipbrowserde.model.aip.internal

import net.swiftzer.semver.SemVer

/**
 * Parsed into a SemVer so versions compare by precedence, not text.
 */
val tripKitConfigVersion = SemVer.parse("1.0.3")
