/*
 * Database interface that joins Transacter's transaction support with the aipdeQueries query set.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import de.zalrarix.aipbrowserde.composeApp.newInstance
import de.zalrarix.aipbrowserde.composeApp.schema

interface AIPDatabase : Transacter {
  val aipdeQueries: AipdeQueries

  companion object {
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = AIPDatabase::class.schema

    /**
     * AIPDatabase(driver) builds an instance through the newInstance extension, passing the driver
     * on, and Schema reads the schema extension.
     */
    operator fun invoke(driver: SqlDriver): AIPDatabase = AIPDatabase::class.newInstance(driver)
  }
}
