/*
 * Singleton that forwards every call to one ModelBridgeImpl and serves as the
 * ModelLifecycleControl handed to App.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import de.zalrarix.aipbrowserde.gui.ModelLifecycleControl
import de.zalrarix.aipbrowserde.model.aip.AIPVariant

object ModelBridge : ModelLifecycleControl {
    private val bridge = ModelBridgeImpl()
    /**
     * Guards initialize so the bridge is set up at most once; later calls are ignored, even with
     * different args.
     */
    private var initialized = false

    val runInBatchMode: Boolean
        get() = bridge.runInBatchMode

    fun initialize(args: Array<String>) {
        if (!initialized) {
            initialized = true
            bridge.initialize(args)
        }
    }

    fun configure(aipVariant: AIPVariant? = null) = bridge.configure(aipVariant)

    fun executeBatchJobs(): Boolean = bridge.executeBatchJobs()

    fun appName(): String = bridge.appName()

    @Composable
    fun appIconPainter(): Painter = bridge.appIconPainter()

    override fun start() = bridge.start()

    override fun stop() = bridge.stop()
}
