/*
 * Serializable configuration record holding only an integer version for the local database.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class AIPConfig(
    val localDatabaseVersion: Int
)
