// Plain stand-in for Nucleus' NativeHttpClient (library not served here): the program's builder is handed
// back unchanged, so the JDK client uses the JDK's own trust store instead of the system's.
package io.github.kdroidfilter.nucleus.nativehttp

import java.net.http.HttpClient

object NativeHttpClient {
    fun withNativeSsl(builder: HttpClient.Builder): HttpClient.Builder = builder
}
