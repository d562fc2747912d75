/*
 * Holds the fixed release metadata for this build, including product name, version, build tag and
 * a Windows x86_64 target platform.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.core.config.Release

object ReleaseConfig {
    val release = Release(
        name = "AIP Browser DE",
        companyName = "Example Soft Inc, Sample City, Exampleland",
        copyright = "Copyright © 2023-26 Example Soft Inc",
        version = "1.3.13",
        build = "b01",
        platformName = "windows",
        processorArchitecture = "x86_64"
    )
}
