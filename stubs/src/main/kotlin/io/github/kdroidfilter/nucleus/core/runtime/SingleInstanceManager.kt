// Replacement for Nucleus' SingleInstanceManager (library not served here), written from the program's calls
// in unnamed/Main.kt: a lock file in the application's directory keeps a second start out, and the second
// start leaves a request file that makes the running instance come to the front.
package io.github.kdroidfilter.nucleus.core.runtime

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock

object SingleInstanceManager {

    // The program's root directory as unnamed/ModelBridgeImpl resolves it: property AIP_BROWSER_DE_RELATIVE_ROOT_DIR,
    // else --altRootDir (read from this process's command line, as the check runs before the program parses its
    // arguments), else .AIPBrowserDE; a relative root lies in user.home.
    private val dir: File = run {
        val commandLine = File("/proc/self/cmdline").takeIf { it.exists() }?.readText() ?: System.getProperty("sun.java.command", "")
        // Arguments apart (NUL) or within one argument, as in mvn exec:java -Dexec.args="--altRootDir <dir>".
        val altRootDir = Regex("--altRootDir(?:\u0000([^\u0000]+)| +([^ \u0000]+))").find(commandLine)?.groupValues?.let { it[1].ifEmpty { it[2] } }?.takeIf { it.isNotBlank() }
        val root = System.getProperty("AIP_BROWSER_DE_RELATIVE_ROOT_DIR") ?: altRootDir ?: ".AIPBrowserDE"
        File(root).let { if (it.isAbsolute) it else File(System.getProperty("user.home"), root) }
    }
    private val requestFile = File(dir, "single-instance.request")

    // Held while this process runs; the operating system frees the lock when it ends.
    private var lock: FileLock? = null

    /**
     * True if this is the only running instance. Otherwise a request to come to the front is left for the
     * running one, [onRestoreRequest] is called here and false is returned. The running instance calls
     * [onFocusRequest] when such a request arrives.
     */
    @Synchronized
    fun isSingleInstance(onRestoreRequest: () -> Unit, onFocusRequest: () -> Unit): Boolean {
        if (lock != null) return true
        dir.mkdirs()
        lock = RandomAccessFile(File(dir, "single-instance.lock"), "rw").channel.tryLock()
        if (lock == null) {
            requestFile.createNewFile()
            onRestoreRequest()
            return false
        }
        requestFile.delete()
        Thread {
            while (true) {
                Thread.sleep(500)
                if (requestFile.delete()) onFocusRequest()
            }
        }.apply { isDaemon = true; name = "single-instance-watch" }.start()
        return true
    }
}
