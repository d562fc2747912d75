/*
 * Contract for opening a SQLDelight SqlDriver on a given database file path.
 */
package de.zalrarix.aipbrowserde.model.databases

import app.cash.sqldelight.db.SqlDriver

interface DatabaseDriverFactory {
    fun createDatabaseDriver(dbFilePath: String): SqlDriver
}
