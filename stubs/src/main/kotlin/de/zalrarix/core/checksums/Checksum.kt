// A replacement for the maker's de.zalrarix.core.checksums.Checksum: hex digests through java.security.MessageDigest.
package de.zalrarix.core.checksums

import java.security.MessageDigest

class Checksum(val algorithm: String = "SHA-256") {

    fun hexChecksum(bytes: ByteArray): String =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

    fun verifyHexChecksum(bytes: ByteArray, hex: String): Boolean = hexChecksum(bytes).equals(hex, ignoreCase = true)
}
