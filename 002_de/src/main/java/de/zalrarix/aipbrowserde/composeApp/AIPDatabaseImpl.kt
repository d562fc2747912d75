/*
 * Backs the AIPDatabase interface: the two KClass extensions hand callers a schema and a new
 * instance, and both lead to the private AIPDatabaseImpl and its Schema object. Schema.create runs
 * one CREATE TABLE per table through the driver and returns QueryResult.Unit. migrate does
 * nothing, so a file at another schema version is left as it is. Each instance holds one
 * AipdeQueries built on the same driver that its TransacterImpl wraps, so queries and transactions
 * go through one driver.
 */
package de.zalrarix.aipbrowserde.composeApp

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import de.zalrarix.aipbrowserde.AIPDatabase
import de.zalrarix.aipbrowserde.AipdeQueries
import kotlin.reflect.KClass

/**
 * Reached through the class reference, e.g. AIPDatabase::class.schema, so callers never name the
 * private class that holds the schema.
 */
internal val KClass<AIPDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = AIPDatabaseImpl.Schema

/**
 * Each call builds a new AIPDatabaseImpl on the given driver; nothing is cached here.
 */
internal fun KClass<AIPDatabase>.newInstance(driver: SqlDriver): AIPDatabase =
    AIPDatabaseImpl(driver)

/**
 * Written by hand in the shape the SQLDelight plugin generates for the aipde.sq queries. The
 * tables follow the column lists, binds and mappers of AipdeQueries; the ids are the keys that
 * INSERT OR REPLACE replaces on. Booleans are stored as INTEGER 0/1.
 */
private class AIPDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), AIPDatabase {
  // Built once per instance on the constructor's driver, the same one passed to TransacterImpl.
  override val aipdeQueries: AipdeQueries = AipdeQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    /**
     * The schema has one version; AIPDBManager re-creates the file when its own version changes.
     */
    override val version: Long
      get() = 1

    // Each statement runs with a null identifier and 0 bind parameters, so nothing is cached or
    // bound. The statements have no IF NOT EXISTS, so SQLite rejects a second create on a file
    // that already has these tables, failing at the first one.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE Property (
          |  key TEXT NOT NULL PRIMARY KEY,
          |  stringValue TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE AIPFolder (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  parentId TEXT,
          |  effectiveIsoDate TEXT NOT NULL,
          |  isResolved INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE AIPPage (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  effectiveIsoDate TEXT NOT NULL,
          |  modifIsoDate TEXT NOT NULL,
          |  headline TEXT NOT NULL,
          |  rotationOffset INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Keyed by refId rather than childId, so the same child can hang under several references. A
      // second insert with an existing refId replaces the whole row; AIPDatabaseTest inserts r1
      // with pageIndex null and then 7, and reads back one row with 7.
      driver.execute(null, """
          |CREATE TABLE AIPReference (
          |  refId TEXT NOT NULL PRIMARY KEY,
          |  parentId TEXT,
          |  childId TEXT NOT NULL,
          |  childIndex INTEGER NOT NULL,
          |  title_de TEXT NOT NULL,
          |  title_en TEXT NOT NULL,
          |  isFolder INTEGER NOT NULL,
          |  pageIndex INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE AIPCurrentLink (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  currentLink TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Thumbnails carry only their byte size and bytes. The high-res table below adds the
      // effective and modification dates of the page image it holds.
      driver.execute(null, """
          |CREATE TABLE AIPThumbnailImage (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  imgSize INTEGER NOT NULL,
          |  image BLOB NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE AIPHighResImage (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  effectiveIsoDate TEXT NOT NULL,
          |  modifIsoDate TEXT NOT NULL,
          |  imgSize INTEGER NOT NULL,
          |  image BLOB NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE AIPHighResImageOrigChecksum (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  checksumAlgorithm TEXT NOT NULL,
          |  checksumHexValue TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The insert names no offsets, so they need a default.
      driver.execute(null, """
          |CREATE TABLE AIPDeprecatedHighResImage (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  effectiveIsoDate TEXT NOT NULL,
          |  modifIsoDate TEXT NOT NULL,
          |  imgSize INTEGER NOT NULL,
          |  image BLOB NOT NULL,
          |  xOffset INTEGER NOT NULL DEFAULT 0,
          |  yOffset INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Its columns follow the GeoInfo fields, with the page id in id plus a name column. The crop
      // rectangle is in page image pixels.
      driver.execute(null, """
          |CREATE TABLE AIPPageGeoInfo (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  name TEXT NOT NULL,
          |  effectiveIsoDate TEXT NOT NULL,
          |  modifIsoDate TEXT NOT NULL,
          |  checksumAlgorithm TEXT NOT NULL,
          |  checksumHexValue TEXT NOT NULL,
          |  invScale INTEGER NOT NULL,
          |  rotationOffset INTEGER NOT NULL,
          |  pageImgWidth INTEGER NOT NULL,
          |  pageImgHeight INTEGER NOT NULL,
          |  cropMinX INTEGER NOT NULL,
          |  cropMinY INTEGER NOT NULL,
          |  cropMaxX INTEGER NOT NULL,
          |  cropMaxY INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // id is the rowid, so an insert with a null id gets the next free one.
      driver.execute(null, """
          |CREATE TABLE AIPGeoRefPointTuple (
          |  id INTEGER PRIMARY KEY,
          |  permPageId TEXT NOT NULL,
          |  longitude REAL NOT NULL,
          |  latitude REAL NOT NULL,
          |  x REAL NOT NULL,
          |  y REAL NOT NULL
          |)
          """.trimMargin(), 0)
      // All tables exist once this returns. Any failed statement throws before this point, so a
      // partly built schema is possible.
      return QueryResult.Unit
    }

    // Returns without touching the driver. With version fixed at 1, there is no step that could
    // run.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
