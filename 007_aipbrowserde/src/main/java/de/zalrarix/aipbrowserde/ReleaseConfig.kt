/*
 * Exposes one Release value, built once from fixed strings, through a singleton object.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.core.config.Release

object ReleaseConfig
{
    val release = Release("AIP Browser DE",
        "Sample Works Ltd, Sampletown, Exampleland",
        "Copyright © 2023-26 Sample Works Ltd",
        "1.3.14", "b07",
        "osx", "aarch_64")
}
