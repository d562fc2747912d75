/*
 * Runs one export step only while the shared success flag is still true.
 */
package unnamed

import kotlin.jvm.internal.Ref

internal suspend fun ModelBridgeImpl.executeBatchJobsAction(hasNoErrors: Ref.BooleanRef): Unit {
    if (hasNoErrors.element) {
        hasNoErrors.element = exportTripKit(exportTripKit)
    } else {
        hasNoErrors.element = false
    }
}
