@file:JvmName("AIPPageViewModelKt")

package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.core.logging.logging

private val log = logging()

private val mapSelection1 = "Streets"

private val mapSelection2 = "Satellite"

/**
 * The first of the two selections, "Streets".
 */
private val defaultMapSelection: String = mapSelection1
