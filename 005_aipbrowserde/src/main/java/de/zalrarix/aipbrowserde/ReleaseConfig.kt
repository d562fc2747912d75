/*
 * Holds one fixed Release record that describes this Windows x86_64 build, exposed through the
 * release property.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.core.config.Release

object ReleaseConfig {

  /**
   * Built once, when the ReleaseConfig object is first accessed.
   */
  val release = Release(
    description = "AIP Browser DE",
    company = "Example Software Co., Sample City, Example Country",
    copyright = "Copyright © 2023-26 Example Software Co.",
    version = "1.3.15",
    build = "b08",
    os = "windows",
    arch = "x86_64"
  )

}
