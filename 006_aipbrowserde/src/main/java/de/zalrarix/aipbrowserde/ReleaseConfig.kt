package de.zalrarix.aipbrowserde

import de.zalrarix.core.config.Release

object ReleaseConfig {
    /**
     * Created once, when the object is first used; the OS and architecture are fixed strings, not
     * detected at runtime.
     */
    val release = Release(
        productName = "AIP Browser DE",
        productCompany = "Example Software GmbH, Sampletown, Germany",
        productCopyright = "Copyright © 2023-26 Example Software GmbH",
        productVersion = "1.3.15",
        productBuild = "b08",
        productOsName = "osx",
        productArch = "x86_64"
    )
}
