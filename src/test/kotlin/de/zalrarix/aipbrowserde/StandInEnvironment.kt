package de.zalrarix.aipbrowserde

import androidx.compose.runtime.MutableState
import stubs.server.StandInServer
import java.io.File
import java.util.Locale
import kotlin.test.assertTrue

/** The path on the stand-in server of each server URL that ServerUrls reads (README, "Server URLs"). */
private val standInPaths = mapOf(
    "aipUrl" to "", "openDataUrl" to "/OpenData/AIPBrowserDE/V2", "appUrl" to "/products/AIPBrowserDE",
    "updateUrl" to "/products/AIPBrowserDE/releases", "nflUrl" to "", "mapTilesUrl" to "/tiles",
    "mapSatelliteTilesUrl" to "/tiles/satellite",
)

/** The system properties `aipbrowserde.<name>` of the server URLs [names], pointed at this server. */
internal fun StandInServer.urlProperties(vararg names: String): Map<String, String> =
    names.associate { "aipbrowserde.$it" to baseUrl + standInPaths.getValue(it) }

/**
 * The program's servers in this JVM: the stand-in server on [data], the URL properties of [names] pointed at it,
 * user.home [home]. [close] stops the server and sets the properties, user.home and the default locale back.
 */
internal class StandInEnvironment(home: File, vararg names: String, data: File = File("stubs/server-data")) : AutoCloseable {
    val server = StandInServer.start(data)
    private val properties = server.urlProperties(*names)
    private val userHome = System.getProperty("user.home")
    private val locale = Locale.getDefault()

    init {
        properties.forEach { (name, value) -> System.setProperty(name, value) }
        System.setProperty("user.home", home.path)
    }

    override fun close() {
        server.stop()
        properties.keys.forEach { System.clearProperty(it) }
        System.setProperty("user.home", userHome)
        Locale.setDefault(locale)
    }
}

/** The terms of use are asked for once per process; a new start of the program (in a new JVM) shows them again. */
internal fun showTermsOfUseAgain() {
    val terms = Class.forName("de.zalrarix.aipbrowserde.gui.screens.BrowserScreenKt").getDeclaredField("showLegalContract\$delegate")
    terms.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    (terms.get(null) as MutableState<Boolean>).value = true
}

/** Polls [condition] for up to 10 s. */
internal fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertTrue(condition(), "timed out")
}
