/*
 * Reads the name and bytes of a file from the platform file picker, then passes them with the
 * shared progress and message states to exportTripKitFile, which does the rest.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.runtime.MutableState
import com.mohamedrejeb.calf.core.PlatformContext
import com.mohamedrejeb.calf.io.KmpFile
import com.mohamedrejeb.calf.io.getName
import com.mohamedrejeb.calf.io.readByteArray
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.core.progress.ProgressReporter
import kotlin.jvm.internal.Ref

private suspend fun importPickedTripKitFile(
  file: KmpFile,
  context: PlatformContext,
  progressReporter: Ref.ObjectRef<ProgressReporter>,
  aipModel: AIPModel,
  activityProgress: MutableState<ActivityProgress?>,
  activityMessage: MutableState<String>,
  showActivityProgress: MutableState<Boolean>
) {
  // The name must be present: a null name throws NullPointerException here, before any bytes are
  // read.
  val name = file.getName(context)!!
  val bytes = file.readByteArray(context)
  exportTripKitFile(
    progressReporter,
    aipModel,
    activityProgress,
    activityMessage,
    showActivityProgress,
    name,
    bytes
  )
}
