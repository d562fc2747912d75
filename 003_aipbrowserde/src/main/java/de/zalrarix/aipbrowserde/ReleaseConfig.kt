/*
 * Holds one shared Release record with the product name, vendor, version, build and target
 * platform.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.core.config.Release

object ReleaseConfig {
    val release = Release(
        productName = "AIP Browser DE",
        organization = "Example Soft GmbH, Sampleton, Germany",
        copyright = "Copyright © 2023-26 Example Soft GmbH",
        version = "1.3.15",
        build = "b01",
        platform = "windows",
        bitSize = "x86_64"
    )
}
