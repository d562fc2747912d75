// Replacement for Nucleus' GenericProvider (library not served here): the base URL under which the update
// feed (latest-linux.yml etc.) and the files it names lie.
package io.github.kdroidfilter.nucleus.updater.provider

class GenericProvider(val url: String)
