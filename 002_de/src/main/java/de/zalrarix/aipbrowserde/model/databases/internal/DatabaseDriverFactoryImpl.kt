/*
 * Implements the driver factory on the JVM, opening SQLite through JDBC.
 */
package de.zalrarix.aipbrowserde.model.databases.internal

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import de.zalrarix.aipbrowserde.model.databases.DatabaseDriverFactory

class DatabaseDriverFactoryImpl : DatabaseDriverFactory {
    override fun createDatabaseDriver(dbFilePath: String): SqlDriver {
        // The path is prefixed with the JDBC SQLite scheme, and each call builds a new driver.
        return JdbcSqliteDriver("jdbc:sqlite:$dbFilePath")
    }
}
