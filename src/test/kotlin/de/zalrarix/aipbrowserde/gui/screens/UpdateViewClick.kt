package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.system.exitProcess

/**
 * Child-JVM entry of UpdateViewTest (its buttons end the JVM): the program's update check and UpdateView, as
 * unnamed/Main.kt shows them, then a click on the button named by the first argument. Exit 3: it did not end the JVM.
 */
@OptIn(ExperimentalTestApi::class)
fun main(args: Array<String>) {
    runComposeUiTest {
        val updateResult = updater.checkForUpdates()
        setContent { UpdateView(updater, updateResult) }
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText(args[0]) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(args[0]).performClick()
    }
    exitProcess(3)
}
