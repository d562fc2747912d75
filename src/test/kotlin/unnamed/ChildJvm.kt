package unnamed

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** A JVM running [mainClass] on this test run's classpath, its error output merged into its output. */
internal fun childJvm(mainClass: String, jvmArgs: List<String>, args: List<String> = emptyList()): ProcessBuilder =
    ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path) + jvmArgs +
        listOf("-cp", System.getProperty("java.class.path"), mainClass) + args).redirectErrorStream(true)

/** Runs it to its end (at most 2 minutes): its exit code and its output (including that of what it started). */
internal fun ProcessBuilder.runToEnd(): Pair<Int, String> {
    val process = start()
    val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
    if (!process.waitFor(2, TimeUnit.MINUTES)) process.destroyForcibly()
    return process.waitFor() to output.get(1, TimeUnit.MINUTES)
}
