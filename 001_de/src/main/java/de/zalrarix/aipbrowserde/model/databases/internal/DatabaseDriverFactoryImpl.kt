/*
 * Supplies SQLDelight drivers that reach a SQLite file through JDBC.
 */
package de.zalrarix.aipbrowserde.model.databases.internal

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import de.zalrarix.aipbrowserde.model.databases.DatabaseDriverFactory

internal class DatabaseDriverFactoryImpl : DatabaseDriverFactory {
    /**
     * Each call builds a new driver whose JDBC URL ends with the given file path.
     */
    override fun createDatabaseDriver(dbFilePath: String): SqlDriver =
        JdbcSqliteDriver("jdbc:sqlite:$dbFilePath")
}
