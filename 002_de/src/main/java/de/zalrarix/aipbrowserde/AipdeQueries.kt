/*
 * Gives typed access to a SQLite database through a SqlDriver. Each read method returns a lazy
 * Query that runs its SELECT only when executed and hands every cursor row to a mapper, by default
 * a row-class constructor. Each insert, update and delete runs one statement at once and returns
 * the driver's QueryResult. Reads and writes are linked by table name: queries register listeners
 * on the table they read, and writes call notifyQueries with the table they changed, so observed
 * queries re-run after a change. Parameterised reads are private inner query classes that keep
 * their arguments and bind them on each execution. Three of these rebuild their SQL to use IS when
 * a nullable argument is null, and pass no statement id.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, so callers can group these statements in transaction blocks, and
 * notifyQueries can defer listener notification until the transaction commits.
 */
public class AipdeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Wraps the key in a GetPropertyQuery and maps each row positionally. The key column is asserted
   * with !!, but stringValue is passed through as nullable, because a property may be stored with
   * a null value by insertOrReplaceProperty.
   */
  public fun <T : Any> getProperty(key: String, mapper: (key: String, stringValue: String?) -> T):
      Query<T> = GetPropertyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  /**
   * Passes the Property constructor as the mapper, so callers get Property rows with key and
   * stringValue in select order.
   */
  public fun getProperty(key: String): Query<Property> = getProperty(key, ::Property)

  /**
   * Uses the library Query factory because there is nothing to bind. The query listens on the
   * Property table, has no WHERE or ORDER BY, and returns rows in whatever order SQLite yields.
   */
  public fun <T : Any> getAllProperties(mapper: (key: String, stringValue: String?) -> T): Query<T>
      = Query(-433613012, arrayOf("Property"), driver, "aipde.sq", "getAllProperties",
      """SELECT Property.key, Property.stringValue FROM Property""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  /**
   * Maps every Property row with the Property constructor.
   */
  public fun getAllProperties(): Query<Property> = getAllProperties(::Property)

  /**
   * Reads the folder whose id matches. isResolved is read with getBoolean from the stored integer.
   * Only parentId may be null; a null in any other column throws NullPointerException at the !!
   * before the mapper runs.
   */
  public fun <T : Any> getFolder(id: String, mapper: (
    id: String,
    parentId: String?,
    effectiveIsoDate: String,
    isResolved: Boolean
  ) -> T): Query<T> = GetFolderQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!
    )
  }

  /**
   * Maps the folder row to AIPFolder.
   */
  public fun getFolder(id: String): Query<AIPFolder> = getFolder(id, ::AIPFolder)

  /**
   * Lists every AIPFolder row, unordered, and re-runs for observers after any AIPFolder write,
   * including updateFolderIsResolved and resetAllFolderIsResolved.
   */
  public fun <T : Any> getAllFolders(mapper: (
    id: String,
    parentId: String?,
    effectiveIsoDate: String,
    isResolved: Boolean
  ) -> T): Query<T> = Query(-504606100, arrayOf("AIPFolder"), driver, "aipde.sq", "getAllFolders",
      """SELECT AIPFolder.id, AIPFolder.parentId, AIPFolder.effectiveIsoDate, AIPFolder.isResolved FROM AIPFolder""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!
    )
  }

  /**
   * Maps all folders to AIPFolder.
   */
  public fun getAllFolders(): Query<AIPFolder> = getAllFolders(::AIPFolder)

  /**
   * Reads a single boolean column, so no mapper parameter is offered. An id with no row yields an
   * empty result, which makes executeAsOne throw while executeAsOneOrNull returns null.
   */
  public fun isFolderResolved(id: String): Query<Boolean> = IsFolderResolvedQuery(id) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Reads all references with their eight columns in the order the mapper expects. parentId and
   * pageIndex are the only columns passed as nullable; every other column is asserted with !!.
   */
  public fun <T : Any> getAllReferences(mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?
  ) -> T): Query<T> = Query(1_877_390_465, arrayOf("AIPReference"), driver, "aipde.sq",
      "getAllReferences", """SELECT AIPReference.refId, AIPReference.parentId, AIPReference.childId, AIPReference.childIndex, AIPReference.title_de, AIPReference.title_en, AIPReference.isFolder, AIPReference.pageIndex FROM AIPReference""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Maps every reference to AIPReference.
   */
  public fun getAllReferences(): Query<AIPReference> = getAllReferences(::AIPReference)

  /**
   * Selects references whose parentId IS NULL. Nothing limits this to one row, so if several
   * references have no parent, all are returned and executeAsOne throws.
   */
  public fun <T : Any> getRootReference(mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?
  ) -> T): Query<T> = Query(1_150_502_401, arrayOf("AIPReference"), driver, "aipde.sq",
      "getRootReference", """SELECT AIPReference.refId, AIPReference.parentId, AIPReference.childId, AIPReference.childIndex, AIPReference.title_de, AIPReference.title_en, AIPReference.isFolder, AIPReference.pageIndex FROM AIPReference WHERE parentId IS NULL""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Maps the parentless references to AIPReference.
   */
  public fun getRootReference(): Query<AIPReference> = getRootReference(::AIPReference)

  /**
   * Looks up references by childId through GetReferenceToQuery, which compares with IS. Because
   * childId is non-null, IS matches the same rows as =.
   */
  public fun <T : Any> getReferenceTo(childId: String, mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?
  ) -> T): Query<T> = GetReferenceToQuery(childId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Maps the references that point at childId to AIPReference.
   */
  public fun getReferenceTo(childId: String): Query<AIPReference> = getReferenceTo(childId,
      ::AIPReference)

  /**
   * Fetches the stored link row for an id. Both columns are asserted non-null, matching the
   * non-null parameters of insertOrReplaceCurrentLink.
   */
  public fun <T : Any> getCurrentLinkForId(id: String, mapper: (id: String, currentLink: String) ->
      T): Query<T> = GetCurrentLinkForIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Maps the link row to AIPCurrentLink.
   */
  public fun getCurrentLinkForId(id: String): Query<AIPCurrentLink> = getCurrentLinkForId(id,
      ::AIPCurrentLink)

  /**
   * Lists the children of one folder, ordered by childIndex ascending. A null parentId selects the
   * references with no parent, because the inner query switches to IS for that case.
   */
  public fun <T : Any> getChildReferencesOfFolder(parentId: String?, mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?
  ) -> T): Query<T> = GetChildReferencesOfFolderQuery(parentId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Maps the ordered children to AIPReference.
   */
  public fun getChildReferencesOfFolder(parentId: String?): Query<AIPReference> =
      getChildReferencesOfFolder(parentId, ::AIPReference)

  /**
   * Matches title_de with SQL LIKE, so the caller must add any % or _ wildcards to the string;
   * without them, only titles equal to the pattern match (case-insensitively for ASCII in SQLite).
   * value caps the row count after sorting by refId. For example, pattern "%flug%" with value 10
   * returns at most the first ten matches by refId.
   */
  public fun <T : Any> getReferencesForPatternDE(
    title_de: String,
    value: Long,
    mapper: (
      refId: String,
      parentId: String?,
      childId: String,
      childIndex: Long,
      title_de: String,
      title_en: String,
      isFolder: Boolean,
      pageIndex: Long?,
    ) -> T,
  ): Query<T> = GetReferencesForPatternDEQuery(title_de, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Forwards value_ as the LIMIT argument and maps rows to AIPReference.
   */
  public fun getReferencesForPatternDE(title_de: String, value_: Long): Query<AIPReference> =
      getReferencesForPatternDE(title_de, value_, ::AIPReference)

  /**
   * Works like the German pattern search, but applies LIKE to title_en; the caller supplies the
   * wildcards, and value is the LIMIT, applied after ordering by refId.
   */
  public fun <T : Any> getReferencesForPatternEN(
    title_en: String,
    value: Long,
    mapper: (
      refId: String,
      parentId: String?,
      childId: String,
      childIndex: Long,
      title_de: String,
      title_en: String,
      isFolder: Boolean,
      pageIndex: Long?,
    ) -> T,
  ): Query<T> = GetReferencesForPatternENQuery(title_en, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Forwards value_ as the LIMIT argument and maps the English-title matches to AIPReference.
   */
  public fun getReferencesForPatternEN(title_en: String, value_: Long): Query<AIPReference> =
      getReferencesForPatternEN(title_en, value_, ::AIPReference)

  /**
   * Finds references whose English or German title equals the given text exactly; either match is
   * enough. The English title is the first argument, so swapping the two changes which column each
   * string is compared with.
   */
  public fun <T : Any> getReferencesForTitle(
    title_en: String,
    title_de: String,
    mapper: (
      refId: String,
      parentId: String?,
      childId: String,
      childIndex: Long,
      title_de: String,
      title_en: String,
      isFolder: Boolean,
      pageIndex: Long?,
    ) -> T,
  ): Query<T> = GetReferencesForTitleQuery(title_en, title_de) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Maps the exact-title matches to AIPReference, keeping the title_en then title_de argument
   * order.
   */
  public fun getReferencesForTitle(title_en: String, title_de: String): Query<AIPReference> =
      getReferencesForTitle(title_en, title_de, ::AIPReference)

  /**
   * Selects references by pageIndex. A null argument finds references with no page index, because
   * the inner query emits IS NULL instead of = for that case.
   */
  public fun <T : Any> getReferenceForPageIndex(pageIndex: Long?, mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?
  ) -> T): Query<T> = GetReferenceForPageIndexQuery(pageIndex) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Maps the page-index matches to AIPReference.
   */
  public fun getReferenceForPageIndex(pageIndex: Long?): Query<AIPReference> =
      getReferenceForPageIndex(pageIndex, ::AIPReference)

  /**
   * Returns every reference that shares the largest pageIndex. MAX ignores NULLs; on an empty
   * table, or when every pageIndex is NULL, the subquery yields NULL, "pageIndex = NULL" matches
   * nothing, and the result is empty.
   */
  public fun <T : Any> getReferenceForMaxPageIndex(mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?
  ) -> T): Query<T> = Query(1_262_047_909, arrayOf("AIPReference"), driver, "aipde.sq",
      "getReferenceForMaxPageIndex", """SELECT AIPReference.refId, AIPReference.parentId, AIPReference.childId, AIPReference.childIndex, AIPReference.title_de, AIPReference.title_en, AIPReference.isFolder, AIPReference.pageIndex FROM AIPReference WHERE pageIndex = ( SELECT MAX(pageIndex) FROM AIPReference )""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Maps the highest-page-index references to AIPReference.
   */
  public fun getReferenceForMaxPageIndex(): Query<AIPReference> =
      getReferenceForMaxPageIndex(::AIPReference)

  /**
   * Looks up references by childId with plain = through GetReferenceForChildIdQuery. For a
   * non-null childId, this returns the same rows as getReferenceTo.
   */
  public fun <T : Any> getReferenceForChildId(childId: String, mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?
  ) -> T): Query<T> = GetReferenceForChildIdQuery(childId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Maps the childId matches to AIPReference.
   */
  public fun getReferenceForChildId(childId: String): Query<AIPReference> =
      getReferenceForChildId(childId, ::AIPReference)

  /**
   * Reads the page with this id. All five columns are asserted non-null, and rotationOffset comes
   * back as a Long.
   */
  public fun <T : Any> getPage(id: String, mapper: (
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    headline: String,
    rotationOffset: Long
  ) -> T): Query<T> = GetPageQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Maps the page row to AIPPage.
   */
  public fun getPage(id: String): Query<AIPPage> = getPage(id, ::AIPPage)

  /**
   * Lists every page, unordered.
   */
  public fun <T : Any> getAllPages(mapper: (
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    headline: String,
    rotationOffset: Long
  ) -> T): Query<T> = Query(-1_971_597_781, arrayOf("AIPPage"), driver, "aipde.sq", "getAllPages",
      """SELECT AIPPage.id, AIPPage.effectiveIsoDate, AIPPage.modifIsoDate, AIPPage.headline, AIPPage.rotationOffset FROM AIPPage""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Maps all pages to AIPPage.
   */
  public fun getAllPages(): Query<AIPPage> = getAllPages(::AIPPage)

  /**
   * Keeps only pages whose rotationOffset is not 0, so pages reset by
   * updatePageRotationsFromGeoInfos with no geo info drop out of this result.
   */
  public fun <T : Any> getAllRotatedPages(mapper: (
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    headline: String,
    rotationOffset: Long
  ) -> T): Query<T> = Query(-1_433_322_860, arrayOf("AIPPage"), driver, "aipde.sq",
      "getAllRotatedPages", """SELECT AIPPage.id, AIPPage.effectiveIsoDate, AIPPage.modifIsoDate, AIPPage.headline, AIPPage.rotationOffset FROM AIPPage WHERE rotationOffset != 0""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Maps the rotated pages to AIPPage.
   */
  public fun getAllRotatedPages(): Query<AIPPage> = getAllRotatedPages(::AIPPage)

  /**
   * Loads the thumbnail for an id, including the whole image blob as a ByteArray. The !! on
   * getBytes throws if the stored image is NULL.
   */
  public fun <T : Any> getThumbnailImage(id: String, mapper: (
    id: String,
    imgSize: Long,
    image: ByteArray
  ) -> T): Query<T> = GetThumbnailImageQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getBytes(2)!!
    )
  }

  /**
   * Maps the thumbnail row to AIPThumbnailImage.
   */
  public fun getThumbnailImage(id: String): Query<AIPThumbnailImage> = getThumbnailImage(id,
      ::AIPThumbnailImage)

  /**
   * Loads the high-resolution image row with its dates, size and full image bytes in one read.
   */
  public fun <T : Any> getHighResImage(id: String, mapper: (
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    imgSize: Long,
    image: ByteArray
  ) -> T): Query<T> = GetHighResImageQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getBytes(4)!!
    )
  }

  /**
   * Maps the image row to AIPHighResImage.
   */
  public fun getHighResImage(id: String): Query<AIPHighResImage> = getHighResImage(id,
      ::AIPHighResImage)

  /**
   * Reads the same fields as getHighResImage from its own table, plus xOffset and yOffset.
   * updateDeprecatedHighResImageOffset can change those offsets separately later.
   */
  public fun <T : Any> getDeprecatedHighResImage(id: String, mapper: (
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    imgSize: Long,
    image: ByteArray,
    xOffset: Long,
    yOffset: Long
  ) -> T): Query<T> = GetDeprecatedHighResImageQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getBytes(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Maps the row to AIPDeprecatedHighResImage.
   */
  public fun getDeprecatedHighResImage(id: String): Query<AIPDeprecatedHighResImage> =
      getDeprecatedHighResImage(id, ::AIPDeprecatedHighResImage)

  /**
   * Reads the geo metadata for one page id: fourteen columns, all asserted non-null. Six are
   * strings and the rest, from invScale through the crop bounds, are Longs; the cursor indexes 0
   * to 13 must match the select list order.
   */
  public fun <T : Any> getPageGeoInfo(id: String, mapper: (
    id: String,
    name: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    checksumAlgorithm: String,
    checksumHexValue: String,
    invScale: Long,
    rotationOffset: Long,
    pageImgWidth: Long,
    pageImgHeight: Long,
    cropMinX: Long,
    cropMinY: Long,
    cropMaxX: Long,
    cropMaxY: Long,
  ) -> T): Query<T> = GetPageGeoInfoQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  /**
   * Maps the geo row to AIPPageGeoInfo.
   */
  public fun getPageGeoInfo(id: String): Query<AIPPageGeoInfo> = getPageGeoInfo(id, ::AIPPageGeoInfo)

  /**
   * Lists all geo info rows sorted by name ascending, using the same fourteen-column layout as
   * getPageGeoInfo.
   */
  public fun <T : Any> getAllPageGeoInfos(mapper: (
    id: String,
    name: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    checksumAlgorithm: String,
    checksumHexValue: String,
    invScale: Long,
    rotationOffset: Long,
    pageImgWidth: Long,
    pageImgHeight: Long,
    cropMinX: Long,
    cropMinY: Long,
    cropMaxX: Long,
    cropMaxY: Long,
  ) -> T): Query<T> = Query(802_608_156, arrayOf("AIPPageGeoInfo"), driver, "aipde.sq",
      "getAllPageGeoInfos", """SELECT AIPPageGeoInfo.id, AIPPageGeoInfo.name, AIPPageGeoInfo.effectiveIsoDate, AIPPageGeoInfo.modifIsoDate, AIPPageGeoInfo.checksumAlgorithm, AIPPageGeoInfo.checksumHexValue, AIPPageGeoInfo.invScale, AIPPageGeoInfo.rotationOffset, AIPPageGeoInfo.pageImgWidth, AIPPageGeoInfo.pageImgHeight, AIPPageGeoInfo.cropMinX, AIPPageGeoInfo.cropMinY, AIPPageGeoInfo.cropMaxX, AIPPageGeoInfo.cropMaxY FROM AIPPageGeoInfo ORDER BY name ASC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  /**
   * Maps all geo rows to AIPPageGeoInfo, ordered by name.
   */
  public fun getAllPageGeoInfos(): Query<AIPPageGeoInfo> = getAllPageGeoInfos(::AIPPageGeoInfo)

  /**
   * Returns every reference point stored for a page, keyed by permPageId. id is read as a non-null
   * Long, although insertOrReplaceGeoRefPointTuple accepts a null id.
   */
  public fun <T : Any> getGeoRefPointTuple(permPageId: String, mapper: (
    id: Long,
    permPageId: String,
    longitude: Double,
    latitude: Double,
    x: Double,
    y: Double
  ) -> T): Query<T> = GetGeoRefPointTupleQuery(permPageId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!
    )
  }

  /**
   * Maps the page's points to AIPGeoRefPointTuple.
   */
  public fun getGeoRefPointTuple(permPageId: String): Query<AIPGeoRefPointTuple> =
      getGeoRefPointTuple(permPageId, ::AIPGeoRefPointTuple)

  /**
   * Joins each geo info to the page with the same id and keeps rows where the geo modification
   * date string sorts before the page's. A geo row without a matching page, or a page without a
   * geo row, does not appear. The comparison is textual, so it follows time order only while both
   * dates use the same fixed-width ISO layout.
   */
  public fun <T : Any> getAllGeoInfosWhichNeedUpdates(mapper: (
    name: String,
    geoModifIsoDate: String,
    pageModifIsoDate: String,
  ) -> T): Query<T> = Query(-1_389_744_124, arrayOf("AIPPageGeoInfo", "AIPPage"), driver, "aipde.sq",
      "getAllGeoInfosWhichNeedUpdates",
      """SELECT name, AIPPageGeoInfo.modifIsoDate AS geoModifIsoDate, AIPPage.modifIsoDate AS pageModifIsoDate
      |FROM AIPPageGeoInfo
      |JOIN AIPPage ON AIPPageGeoInfo.id=AIPPage.id
      |WHERE  geoModifIsoDate < pageModifIsoDate
      |ORDER BY name ASC""".trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * Maps each stale pairing to GetAllGeoInfosWhichNeedUpdates, ordered by name.
   */
  public fun getAllGeoInfosWhichNeedUpdates(): Query<GetAllGeoInfosWhichNeedUpdates> =
      getAllGeoInfosWhichNeedUpdates(::GetAllGeoInfosWhichNeedUpdates)

  /**
   * Returns all pages sharing the greatest modifIsoDate by string order, so ties yield several
   * rows. An empty table gives a NULL maximum and an empty result.
   */
  public fun <T : Any> getMostRecentlyChangedPages(mapper: (
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    headline: String,
    rotationOffset: Long
  ) -> T): Query<T> = Query(1_008_671_331, arrayOf("AIPPage"), driver, "aipde.sq",
      "getMostRecentlyChangedPages", """SELECT AIPPage.id, AIPPage.effectiveIsoDate, AIPPage.modifIsoDate, AIPPage.headline, AIPPage.rotationOffset FROM AIPPage WHERE modifIsoDate = ( SELECT MAX(modifIsoDate) FROM AIPPage )""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Maps the newest pages to AIPPage.
   */
  public fun getMostRecentlyChangedPages(): Query<AIPPage> = getMostRecentlyChangedPages(::AIPPage)

  /**
   * Returns just the childId at one position inside a folder. A null parentId addresses the top
   * level, because the inner query switches to IS for that case.
   */
  public fun getFolderChildIdForChildIndex(parentId: String?, childIndex: Long): Query<String> =
      GetFolderChildIdForChildIndexQuery(parentId, childIndex) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads the stored checksum algorithm and hex value for an image id, both asserted non-null.
   */
  public fun <T : Any> getHighResImageOrigChecksum(id: String, mapper: (
    id: String,
    checksumAlgorithm: String,
    checksumHexValue: String
  ) -> T): Query<T> = GetHighResImageOrigChecksumQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * Maps the checksum row to AIPHighResImageOrigChecksum.
   */
  public fun getHighResImageOrigChecksum(id: String): Query<AIPHighResImageOrigChecksum> =
      getHighResImageOrigChecksum(id, ::AIPHighResImageOrigChecksum)

  /**
   * Empties the Property table immediately, then notifies Property listeners. Inside a
   * transaction, notifyQueries defers the notification until commit and records this id only once,
   * however many times the call repeats.
   */
  public fun deleteAllProperties(): QueryResult<Long> {
    val result = driver.execute(-878673445, """DELETE FROM Property""", 0)
    notifyQueries(-878673445) { emit ->
      emit("Property")
    }
    // The QueryResult carries the driver's count of deleted rows.
    return result
  }

  /**
   * Clears every folder and notifies AIPFolder observers, such as getAllFolders and
   * isFolderResolved.
   */
  public fun deleteAllFolders(): QueryResult<Long> {
    val result = driver.execute(1235222045, """DELETE FROM AIPFolder""", 0)
    notifyQueries(1235222045) { emit ->
      emit("AIPFolder")
    }
    return result
  }

  /**
   * Clears every page and notifies AIPPage observers. Geo info rows are left alone, so
   * getAllGeoInfosWhichNeedUpdates joins against no pages afterwards.
   */
  public fun deleteAllPages(): QueryResult<Long> {
    val result = driver.execute(1440264732, """DELETE FROM AIPPage""", 0)
    notifyQueries(1440264732) { emit ->
      emit("AIPPage")
    }
    return result
  }

  /**
   * Clears all thumbnails and notifies AIPThumbnailImage listeners.
   */
  public fun deleteAllThumbnailImages(): QueryResult<Long> {
    val result = driver.execute(-1008463140, """DELETE FROM AIPThumbnailImage""", 0)
    notifyQueries(-1008463140) { emit ->
      emit("AIPThumbnailImage")
    }
    return result
  }

  /**
   * Clears all high-resolution images and notifies AIPHighResImage listeners. The separately
   * stored checksums stay unless deleteAllHighResImageOrigChecksum is also called.
   */
  public fun deleteAllHighResImages(): QueryResult<Long> {
    val result = driver.execute(-1778085362, """DELETE FROM AIPHighResImage""", 0)
    notifyQueries(-1778085362) { emit ->
      emit("AIPHighResImage")
    }
    return result
  }

  /**
   * Clears the deprecated image table and notifies its listeners.
   */
  public fun deleteAllDeprecatedHighResImages(): QueryResult<Long> {
    val result = driver.execute(-1223661285, """DELETE FROM AIPDeprecatedHighResImage""", 0)
    notifyQueries(-1223661285) { emit ->
      emit("AIPDeprecatedHighResImage")
    }
    return result
  }

  /**
   * Clears every reference, which empties every tree and search query built on AIPReference, then
   * notifies those queries.
   */
  public fun deleteAllReferences(): QueryResult<Long> {
    val result = driver.execute(1432330032, """DELETE FROM AIPReference""", 0)
    notifyQueries(1432330032) { emit ->
      emit("AIPReference")
    }
    return result
  }

  /**
   * Clears all stored links and notifies AIPCurrentLink listeners.
   */
  public fun deleteAllCurrentLinks(): QueryResult<Long> {
    val result = driver.execute(-261779352, """DELETE FROM AIPCurrentLink""", 0)
    notifyQueries(-261779352) { emit ->
      emit("AIPCurrentLink")
    }
    return result
  }

  /**
   * Clears all geo info rows and notifies AIPPageGeoInfo listeners. The reference points in
   * AIPGeoRefPointTuple are kept.
   */
  public fun deleteAllPageGeoInfos(): QueryResult<Long> {
    val result = driver.execute(-1698705653, """DELETE FROM AIPPageGeoInfo""", 0)
    notifyQueries(-1698705653) { emit ->
      emit("AIPPageGeoInfo")
    }
    return result
  }

  /**
   * Clears every reference point for every page and notifies AIPGeoRefPointTuple listeners.
   */
  public fun deleteAllGeoRefPointTuples(): QueryResult<Long> {
    val result = driver.execute(-1200233263, """DELETE FROM AIPGeoRefPointTuple""", 0)
    notifyQueries(-1200233263) { emit ->
      emit("AIPGeoRefPointTuple")
    }
    return result
  }

  /**
   * Clears all stored image checksums and notifies their listeners.
   */
  public fun deleteAllHighResImageOrigChecksum(): QueryResult<Long> {
    val result = driver.execute(1836933449, """DELETE FROM AIPHighResImageOrigChecksum""", 0)
    notifyQueries(1836933449) { emit ->
      emit("AIPHighResImageOrigChecksum")
    }
    return result
  }

  /**
   * INSERT OR REPLACE makes this an upsert: when the new row hits a uniqueness constraint, SQLite
   * deletes the old row and inserts the new one, so the whole row is replaced. A null stringValue
   * is stored as SQL NULL.
   */
  public fun insertOrReplaceProperty(key: String, stringValue: String?): QueryResult<Long> {
    val result = driver.execute(-567570017,
        """
    |INSERT OR REPLACE INTO Property(key, stringValue)
    |VALUES (?, ?)
    """.trimMargin(), 2) {
          // Bind indexes start at 0 and follow the order of the ? placeholders, so key goes to the
          // first ? and stringValue to the second.
          bindString(0, key)
          bindString(1, stringValue)
        }
    notifyQueries(-567570017) { emit ->
      emit("Property")
    }
    return result
  }

  /**
   * Upserts a folder with all four columns. Any row it replaces loses its old isResolved value,
   * because the new row carries the one passed here.
   */
  public fun insertOrReplaceFolder(
    id: String,
    parentId: String?,
    effectiveIsoDate: String,
    isResolved: Boolean,
  ): QueryResult<Long> {
    val result = driver.execute(407452344,
        """
    |INSERT OR REPLACE INTO AIPFolder(id, parentId, effectiveIsoDate, isResolved)
    |VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, parentId)
          bindString(2, effectiveIsoDate)
          // The Boolean is bound through bindBoolean, which stores it in the integer form that
          // getBoolean reads back.
          bindBoolean(3, isResolved)
        }
    notifyQueries(407452344) { emit ->
      emit("AIPFolder")
    }
    return result
  }

  /**
   * Upserts a page. Every column is overwritten, including rotationOffset, so a rotation set
   * earlier by updatePageRotation is lost unless the caller passes it again.
   */
  public fun insertOrReplacePage(
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    headline: String,
    rotationOffset: Long,
  ): QueryResult<Long> {
    val result = driver.execute(474450777,
        """
    |INSERT OR REPLACE INTO AIPPage(id, effectiveIsoDate, modifIsoDate, headline, rotationOffset)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, effectiveIsoDate)
          bindString(2, modifIsoDate)
          bindString(3, headline)
          bindLong(4, rotationOffset)
        }
    notifyQueries(474450777) { emit ->
      emit("AIPPage")
    }
    return result
  }

  /**
   * Upserts a thumbnail. imgSize and image are stored as given, with no check that the two agree.
   */
  public fun insertOrReplaceThumbnailImage(
    id: String,
    imgSize: Long,
    image: ByteArray,
  ): QueryResult<Long> {
    val result = driver.execute(-993439719,
        """
    |INSERT OR REPLACE INTO AIPThumbnailImage(id, imgSize, image)
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
          bindString(0, id)
          bindLong(1, imgSize)
          bindBytes(2, image)
        }
    notifyQueries(-993439719) { emit ->
      emit("AIPThumbnailImage")
    }
    return result
  }

  /**
   * Upserts a high-resolution image row. Its checksum lives in another table and is not touched
   * here.
   */
  public fun insertOrReplaceHighResImage(
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    imgSize: Long,
    image: ByteArray,
  ): QueryResult<Long> {
    val result = driver.execute(-1389911257,
        """
    |INSERT OR REPLACE INTO AIPHighResImage(id, effectiveIsoDate, modifIsoDate, imgSize, image)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, effectiveIsoDate)
          bindString(2, modifIsoDate)
          bindLong(3, imgSize)
          bindBytes(4, image)
        }
    notifyQueries(-1389911257) { emit ->
      emit("AIPHighResImage")
    }
    return result
  }

  /**
   * Writes only five columns. On replace, SQLite deletes the old row first, so xOffset and yOffset
   * are not carried over; they take whatever the table gives columns that are not inserted.
   */
  public fun insertOrReplaceDeprecatedHighResImage(
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    imgSize: Long,
    image: ByteArray,
  ): QueryResult<Long> {
    val result = driver.execute(-1686834182,
        """
    |INSERT OR REPLACE INTO AIPDeprecatedHighResImage(id, effectiveIsoDate, modifIsoDate, imgSize, image)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, effectiveIsoDate)
          bindString(2, modifIsoDate)
          bindLong(3, imgSize)
          bindBytes(4, image)
        }
    notifyQueries(-1686834182) { emit ->
      emit("AIPDeprecatedHighResImage")
    }
    return result
  }

  /**
   * Upserts a reference with eight values. The parameter order must match both the column list and
   * the bind indexes 0 to 7.
   */
  public fun insertOrReplaceReference(
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(-617347903,
        """
    |INSERT OR REPLACE INTO AIPReference(refId, parentId, childId, childIndex, title_de, title_en, isFolder, pageIndex)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
          bindString(0, refId)
          // A null parentId is bound as SQL NULL, which getRootReference and the null branch of
          // getChildReferencesOfFolder later find with IS NULL.
          bindString(1, parentId)
          bindString(2, childId)
          bindLong(3, childIndex)
          bindString(4, title_de)
          bindString(5, title_en)
          bindBoolean(6, isFolder)
          // A null pageIndex is stored as NULL; MAX skips such rows in
          // getReferenceForMaxPageIndex.
          bindLong(7, pageIndex)
        }
    notifyQueries(-617347903) { emit ->
      emit("AIPReference")
    }
    return result
  }

  public fun insertOrReplaceCurrentLink(id: String, currentLink: String): QueryResult<Long> {
    val result = driver.execute(51363081,
        """
    |INSERT OR REPLACE INTO AIPCurrentLink(id, currentLink)
    |VALUES (?, ?)
    """.trimMargin(), 2) {
          bindString(0, id)
          bindString(1, currentLink)
        }
    notifyQueries(51363081) { emit ->
      emit("AIPCurrentLink")
    }
    return result
  }

  /**
   * Upserts geo metadata. The fourteen placeholders, the count of 14 passed to execute and the
   * fourteen binds must stay equal, or the driver will reject or misbind the statement.
   */
  public fun insertOrReplacePageGeoInfo(
    id: String,
    name: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    checksumAlgorithm: String,
    checksumHexValue: String,
    invScale: Long,
    rotationOffset: Long,
    pageImgWidth: Long,
    pageImgHeight: Long,
    cropMinX: Long,
    cropMinY: Long,
    cropMaxX: Long,
    cropMaxY: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1796104698,
        """
    |INSERT OR REPLACE INTO AIPPageGeoInfo(id, name, effectiveIsoDate, modifIsoDate, checksumAlgorithm, checksumHexValue, invScale, rotationOffset, pageImgWidth, pageImgHeight, cropMinX, cropMinY, cropMaxX, cropMaxY)
    |VALUES (?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 14) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, effectiveIsoDate)
          bindString(3, modifIsoDate)
          bindString(4, checksumAlgorithm)
          bindString(5, checksumHexValue)
          bindLong(6, invScale)
          bindLong(7, rotationOffset)
          bindLong(8, pageImgWidth)
          bindLong(9, pageImgHeight)
          bindLong(10, cropMinX)
          bindLong(11, cropMinY)
          bindLong(12, cropMaxX)
          bindLong(13, cropMaxY)
        }
    notifyQueries(-1796104698) { emit ->
      emit("AIPPageGeoInfo")
    }
    return result
  }

  /**
   * Upserts one reference point. id is nullable and bound with bindLong, so a null id is stored as
   * SQL NULL.
   */
  public fun insertOrReplaceGeoRefPointTuple(
    id: Long?,
    permPageId: String,
    longitude: Double,
    latitude: Double,
    x: Double,
    y: Double,
  ): QueryResult<Long> {
    val result = driver.execute(-331052284,
        """
    |INSERT OR REPLACE INTO AIPGeoRefPointTuple(id, permPageId, longitude, latitude, x, y)
    |VALUES (?, ?, ?, ?,?, ?)
    """.trimMargin(), 6) {
          bindLong(0, id)
          bindString(1, permPageId)
          bindDouble(2, longitude)
          bindDouble(3, latitude)
          bindDouble(4, x)
          bindDouble(5, y)
        }
    notifyQueries(-331052284) { emit ->
      emit("AIPGeoRefPointTuple")
    }
    return result
  }

  /**
   * Stores an image's checksum pair under its id, replacing any earlier pair for that id.
   */
  public fun insertOrReplaceHighResImageOrigChecksum(
    id: String,
    checksumAlgorithm: String,
    checksumHexValue: String,
  ): QueryResult<Long> {
    val result = driver.execute(-729247125,
        """
    |INSERT OR REPLACE INTO AIPHighResImageOrigChecksum(id, checksumAlgorithm, checksumHexValue)
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
          bindString(0, id)
          bindString(1, checksumAlgorithm)
          bindString(2, checksumHexValue)
        }
    notifyQueries(-729247125) { emit ->
      emit("AIPHighResImageOrigChecksum")
    }
    return result
  }

  /**
   * Changes only isResolved for one folder. The arguments come in placeholder order, flag first
   * and id second, which is the reverse of insertOrReplaceFolder.
   */
  public fun updateFolderIsResolved(isResolved: Boolean, id: String): QueryResult<Long> {
    val result = driver.execute(-1543854105,
        """UPDATE AIPFolder SET isResolved = ? WHERE id = ?""", 2) {
          bindBoolean(0, isResolved)
          bindString(1, id)
        }
    notifyQueries(-1543854105) { emit ->
      emit("AIPFolder")
    }
    return result
  }

  /**
   * == is SQLite's synonym for =. An unknown id deletes nothing and the result reports 0 rows, but
   * listeners are still notified.
   */
  public fun deleteThumbnailImage(id: String): QueryResult<Long> {
    val result = driver.execute(-1393349496, """DELETE FROM AIPThumbnailImage WHERE id == ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1393349496) { emit ->
      emit("AIPThumbnailImage")
    }
    return result
  }

  /**
   * Removes one high-resolution image by id. Its checksum row in AIPHighResImageOrigChecksum is
   * left in place.
   */
  public fun deleteHighResImage(id: String): QueryResult<Long> {
    val result = driver.execute(-1515466922, """DELETE FROM AIPHighResImage WHERE id == ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1515466922) { emit ->
      emit("AIPHighResImage")
    }
    return result
  }

  /**
   * Removes the checksum row for one id.
   */
  public fun deleteHighResImageOrigChecksum(id: String): QueryResult<Long> {
    val result = driver.execute(1983442970,
        """DELETE FROM AIPHighResImageOrigChecksum WHERE id == ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1983442970) { emit ->
      emit("AIPHighResImageOrigChecksum")
    }
    return result
  }

  /**
   * Rewrites only effectiveIsoDate, leaving the image bytes and modifIsoDate unchanged. Observers
   * of AIPHighResImage are re-run.
   */
  public fun updateHighResImageEffectiveIsoDate(effectiveIsoDate: String, id: String):
      QueryResult<Long> {
    val result = driver.execute(-834836544,
        """UPDATE AIPHighResImage SET effectiveIsoDate = ? WHERE id == ?""", 2) {
          bindString(0, effectiveIsoDate)
          bindString(1, id)
        }
    notifyQueries(-834836544) { emit ->
      emit("AIPHighResImage")
    }
    return result
  }

  /**
   * Removes one deprecated image row by id.
   */
  public fun deleteDeprecatedHighResImage(id: String): QueryResult<Long> {
    val result = driver.execute(1672409449,
        """DELETE FROM AIPDeprecatedHighResImage WHERE id == ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1672409449) { emit ->
      emit("AIPDeprecatedHighResImage")
    }
    return result
  }

  /**
   * Removes one page's geo info. That page's reference points stay until
   * deletePageGeoRefPointTuples is called.
   */
  public fun deletePageGeoInfo(id: String): QueryResult<Long> {
    val result = driver.execute(-2077249545, """DELETE FROM AIPPageGeoInfo WHERE id == ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-2077249545) { emit ->
      emit("AIPPageGeoInfo")
    }
    return result
  }

  /**
   * Deletes every reference point with this permPageId at once, not a single tuple.
   */
  public fun deletePageGeoRefPointTuples(permPageId: String): QueryResult<Long> {
    val result = driver.execute(-943542063,
        """DELETE FROM AIPGeoRefPointTuple WHERE permPageId == ?""", 1) {
          bindString(0, permPageId)
        }
    notifyQueries(-943542063) { emit ->
      emit("AIPGeoRefPointTuple")
    }
    return result
  }

  /**
   * Sets one page's rotation in place without touching its other columns. The next
   * updatePageRotationsFromGeoInfos overwrites it.
   */
  public fun updatePageRotation(rotationOffset: Long, id: String): QueryResult<Long> {
    val result = driver.execute(-1538344892,
        """UPDATE AIPPage SET rotationOffset = ? WHERE id = ?""", 2) {
          bindLong(0, rotationOffset)
          bindString(1, id)
        }
    notifyQueries(-1538344892) { emit ->
      emit("AIPPage")
    }
    return result
  }

  /**
   * Changes the two offsets of one deprecated image. Arguments follow the placeholder order: x, y,
   * then id.
   */
  public fun updateDeprecatedHighResImageOffset(
    xOffset: Long,
    yOffset: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1211943290,
        """UPDATE AIPDeprecatedHighResImage SET xOffset = ?, yOffset = ? WHERE id = ?""", 3) {
          bindLong(0, xOffset)
          bindLong(1, yOffset)
          bindString(2, id)
        }
    notifyQueries(1211943290) { emit ->
      emit("AIPDeprecatedHighResImage")
    }
    return result
  }

  /**
   * Rewrites rotationOffset for every page from the geo info with the same id, falling back to 0
   * through ifnull. For example, a page whose geo row holds 90 gets 90, and a page with no geo row
   * gets 0.
   */
  public fun updatePageRotationsFromGeoInfos(): QueryResult<Long> {
    val result = driver.execute(-1133321011,
        """UPDATE AIPPage SET rotationOffset = ifnull((SELECT rotationOffset FROM AIPPageGeoInfo WHERE AIPPage.id = AIPPageGeoInfo.id), 0)""",
        0)
    // Only AIPPage listeners are notified, because AIPPageGeoInfo is read here but not changed.
    notifyQueries(-1133321011) { emit ->
      emit("AIPPage")
    }
    return result
  }

  /**
   * Sets isResolved to 0, read back as false, on every folder. Run this before a pass that marks
   * folders resolved one by one with updateFolderIsResolved.
   */
  public fun resetAllFolderIsResolved(): QueryResult<Long> {
    val result = driver.execute(-1331366032, """UPDATE AIPFolder SET isResolved = 0""", 0)
    notifyQueries(-1331366032) { emit ->
      emit("AIPFolder")
    }
    return result
  }

  /**
   * Sets the same effectiveIsoDate on every geo info row; there is no WHERE clause.
   */
  public fun updateAllPageGeoInfoEffectiveIsoDate(effectiveIsoDate: String): QueryResult<Long> {
    val result = driver.execute(-898686126,
        """UPDATE AIPPageGeoInfo SET effectiveIsoDate = ?""", 1) {
          bindString(0, effectiveIsoDate)
        }
    notifyQueries(-898686126) { emit ->
      emit("AIPPageGeoInfo")
    }
    return result
  }

  /**
   * Rebuilds the database file. No listeners are notified because row contents do not change.
   * SQLite refuses VACUUM inside an open transaction, so call this outside transaction blocks.
   */
  public fun vacuum(): QueryResult<Long> {
    val result = driver.execute(-1175497117,
        """VACUUM""", 0)
    return result
  }

  /**
   * Keeps the key so that each execution, including re-runs triggered by listeners, binds the same
   * value.
   */
  private inner class GetPropertyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener under the Property table name, the same name that Property writes
     * emit, so those writes trigger a re-query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Property", listener = listener)
    }

    /**
     * Must use the same table name as addListener, or the listener stays registered.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Property", listener = listener)
    }

    /**
     * Passes a fixed statement id so the driver can reuse the prepared statement. The 1 tells the
     * driver how many parameters the binder block sets.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-453621411,
        """SELECT Property.key, Property.stringValue FROM Property WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    /**
     * This label identifies the query in logs and debugging output.
     */
    override fun toString(): String = "aipde.sq:getProperty"
  }

  /**
   * Holds the folder id, binds it at each execution, and listens on AIPFolder.
   */
  private inner class GetFolderQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPFolder", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPFolder", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1791309322,
        """SELECT AIPFolder.id, AIPFolder.parentId, AIPFolder.effectiveIsoDate, AIPFolder.isResolved FROM AIPFolder WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getFolder"
  }

  /**
   * Selects the isResolved column alone, so its mapper reads only cursor index 0.
   */
  private inner class IsFolderResolvedQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPFolder", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPFolder", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1227637630, """SELECT isResolved FROM AIPFolder WHERE id = ?""", mapper,
        1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:isFolderResolved"
  }

  /**
   * Listens on AIPReference and compares childId with IS. For the non-null values this class
   * accepts, IS behaves like =.
   */
  private inner class GetReferenceToQuery<out T : Any>(
    public val childId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    /**
     * Uses a fixed statement id because the SQL text never changes.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1052912286,
        """SELECT AIPReference.refId, AIPReference.parentId, AIPReference.childId, AIPReference.childIndex, AIPReference.title_de, AIPReference.title_en, AIPReference.isFolder, AIPReference.pageIndex FROM AIPReference WHERE childId IS ?""",
        mapper, 1) {
      bindString(0, childId)
    }

    override fun toString(): String = "aipde.sq:getReferenceTo"
  }

  /**
   * Reads AIPCurrentLink and uses IS for the id comparison. Listeners are re-run by
   * insertOrReplaceCurrentLink and deleteAllCurrentLinks.
   */
  private inner class GetCurrentLinkForIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPCurrentLink", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPCurrentLink", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1198083591,
        """SELECT AIPCurrentLink.id, AIPCurrentLink.currentLink FROM AIPCurrentLink WHERE id IS ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getCurrentLinkForId"
  }

  /**
   * Holds a nullable parentId, and execute chooses its SQL text from that value.
   */
  private inner class GetChildReferencesOfFolderQuery<out T : Any>(
    public val parentId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    // A null parent must be compared with IS, since "= NULL" never matches; the SQL text varies, so no cache id.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT AIPReference.refId, AIPReference.parentId, AIPReference.childId, AIPReference.childIndex, AIPReference.title_de, AIPReference.title_en, AIPReference.isFolder, AIPReference.pageIndex FROM AIPReference WHERE parentId ${ if (parentId == null) "IS" else "=" } ? ORDER BY childIndex ASC""",
        mapper, 1) {
      // bindString with null binds SQL NULL. For example, with parentId null the text reads "WHERE
      // parentId IS ? ORDER BY childIndex ASC", which returns the top-level references.
      bindString(0, parentId)
    }

    override fun toString(): String = "aipde.sq:getChildReferencesOfFolder"
  }

  /**
   * Carries the LIKE pattern and the `value` row limit, both bound on every execution.
   */
  private inner class GetReferencesForPatternDEQuery<out T : Any>(
    public val title_de: String,
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    /**
     * The two placeholders are bound in order: the pattern at index 0 and the LIMIT at index 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1396030088,
        """SELECT AIPReference.refId, AIPReference.parentId, AIPReference.childId, AIPReference.childIndex, AIPReference.title_de, AIPReference.title_en, AIPReference.isFolder, AIPReference.pageIndex FROM AIPReference WHERE title_de LIKE ? ORDER BY refId LIMIT ?""",
        mapper, 2) {
      bindString(0, title_de)
      // SQLite treats a negative LIMIT as no limit, so a negative `value` returns every match.
      bindLong(1, value)
    }

    override fun toString(): String = "aipde.sq:getReferencesForPatternDE"
  }

  /**
   * Same as the German pattern query, but matched against title_en, with its own statement id.
   */
  private inner class GetReferencesForPatternENQuery<out T : Any>(
    public val title_en: String,
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1396030048,
        """SELECT AIPReference.refId, AIPReference.parentId, AIPReference.childId, AIPReference.childIndex, AIPReference.title_de, AIPReference.title_en, AIPReference.isFolder, AIPReference.pageIndex FROM AIPReference WHERE title_en LIKE ? ORDER BY refId LIMIT ?""",
        mapper, 2) {
      bindString(0, title_en)
      bindLong(1, value)
    }

    override fun toString(): String = "aipde.sq:getReferencesForPatternEN"
  }

  /**
   * Binds the English title to the first placeholder and the German title to the second, matching
   * the order of the OR clause.
   */
  private inner class GetReferencesForTitleQuery<out T : Any>(
    public val title_en: String,
    public val title_de: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(431678271,
        """SELECT AIPReference.refId, AIPReference.parentId, AIPReference.childId, AIPReference.childIndex, AIPReference.title_de, AIPReference.title_en, AIPReference.isFolder, AIPReference.pageIndex FROM AIPReference WHERE title_en = ? OR title_de = ?""",
        mapper, 2) {
      bindString(0, title_en)
      bindString(1, title_de)
    }

    override fun toString(): String = "aipde.sq:getReferencesForTitle"
  }

  /**
   * Holds a nullable pageIndex. Its execute uses the same IS or = switch as the child-reference
   * query, with a null id so that neither text is cached.
   */
  private inner class GetReferenceForPageIndexQuery<out T : Any>(
    public val pageIndex: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT AIPReference.refId, AIPReference.parentId, AIPReference.childId, AIPReference.childIndex, AIPReference.title_de, AIPReference.title_en, AIPReference.isFolder, AIPReference.pageIndex FROM AIPReference WHERE pageIndex ${ if (pageIndex == null) "IS" else "=" } ?""",
        mapper, 1) {
      // bindLong with null binds SQL NULL, which together with the IS branch finds references that
      // have no page.
      bindLong(0, pageIndex)
    }

    override fun toString(): String = "aipde.sq:getReferenceForPageIndex"
  }

  /**
   * Compares childId with = and binds it once per execution.
   */
  private inner class GetReferenceForChildIdQuery<out T : Any>(
    public val childId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1893058703,
        """SELECT AIPReference.refId, AIPReference.parentId, AIPReference.childId, AIPReference.childIndex, AIPReference.title_de, AIPReference.title_en, AIPReference.isFolder, AIPReference.pageIndex FROM AIPReference WHERE childId = ?""",
        mapper, 1) {
      bindString(0, childId)
    }

    override fun toString(): String = "aipde.sq:getReferenceForChildId"
  }

  /**
   * Holds the page id. AIPPage writes, including updatePageRotationsFromGeoInfos, re-run it.
   */
  private inner class GetPageQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPPage", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPPage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1915736599,
        """SELECT AIPPage.id, AIPPage.effectiveIsoDate, AIPPage.modifIsoDate, AIPPage.headline, AIPPage.rotationOffset FROM AIPPage WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getPage"
  }

  /**
   * Binds the id and re-runs when AIPThumbnailImage changes, including after deleteThumbnailImage.
   */
  private inner class GetThumbnailImageQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPThumbnailImage", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPThumbnailImage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-481377961,
        """SELECT AIPThumbnailImage.id, AIPThumbnailImage.imgSize, AIPThumbnailImage.image FROM AIPThumbnailImage WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getThumbnailImage"
  }

  /**
   * Listens on AIPHighResImage, so updateHighResImageEffectiveIsoDate also refreshes observers.
   */
  private inner class GetHighResImageQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPHighResImage", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPHighResImage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1546931173,
        """SELECT AIPHighResImage.id, AIPHighResImage.effectiveIsoDate, AIPHighResImage.modifIsoDate, AIPHighResImage.imgSize, AIPHighResImage.image FROM AIPHighResImage WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getHighResImage"
  }

  /**
   * Selects seven columns, including the two offsets that updateDeprecatedHighResImageOffset
   * writes.
   */
  private inner class GetDeprecatedHighResImageQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPDeprecatedHighResImage", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPDeprecatedHighResImage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2104735944,
        """SELECT AIPDeprecatedHighResImage.id, AIPDeprecatedHighResImage.effectiveIsoDate, AIPDeprecatedHighResImage.modifIsoDate, AIPDeprecatedHighResImage.imgSize, AIPDeprecatedHighResImage.image, AIPDeprecatedHighResImage.xOffset, AIPDeprecatedHighResImage.yOffset FROM AIPDeprecatedHighResImage WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getDeprecatedHighResImage"
  }

  /**
   * Selects the fourteen geo columns, in the order the cursor indexes in getPageGeoInfo expect.
   */
  private inner class GetPageGeoInfoQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPPageGeoInfo", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPPageGeoInfo", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-177347192,
        """SELECT AIPPageGeoInfo.id, AIPPageGeoInfo.name, AIPPageGeoInfo.effectiveIsoDate, AIPPageGeoInfo.modifIsoDate, AIPPageGeoInfo.checksumAlgorithm, AIPPageGeoInfo.checksumHexValue, AIPPageGeoInfo.invScale, AIPPageGeoInfo.rotationOffset, AIPPageGeoInfo.pageImgWidth, AIPPageGeoInfo.pageImgHeight, AIPPageGeoInfo.cropMinX, AIPPageGeoInfo.cropMinY, AIPPageGeoInfo.cropMaxX, AIPPageGeoInfo.cropMaxY FROM AIPPageGeoInfo WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getPageGeoInfo"
  }

  /**
   * Filters by permPageId, so one execution can return several points for the same page.
   */
  private inner class GetGeoRefPointTupleQuery<out T : Any>(
    public val permPageId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPGeoRefPointTuple", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPGeoRefPointTuple", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2134025410,
        """SELECT AIPGeoRefPointTuple.id, AIPGeoRefPointTuple.permPageId, AIPGeoRefPointTuple.longitude, AIPGeoRefPointTuple.latitude, AIPGeoRefPointTuple.x, AIPGeoRefPointTuple.y FROM AIPGeoRefPointTuple WHERE permPageId = ?""",
        mapper, 1) {
      bindString(0, permPageId)
    }

    override fun toString(): String = "aipde.sq:getGeoRefPointTuple"
  }

  /**
   * Holds a nullable parentId and a childIndex, and builds the SQL text for each execution from
   * the parentId.
   */
  private inner class GetFolderChildIdForChildIndexQuery<out T : Any>(
    public val parentId: String?,
    public val childIndex: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    /**
     * The spaces around IS sit inside the template because the surrounding text has none. For
     * example, null produces "parentId IS ? AND childIndex=?" and "root" produces "parentId=? AND
     * childIndex=?".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT childId FROM AIPReference WHERE parentId${ if (parentId == null) " IS " else "=" }? AND childIndex=?""",
        mapper, 2) {
      // The parent is bound at index 0 and the position at index 1, matching the placeholder order
      // in both forms of the text.
      bindString(0, parentId)
      bindLong(1, childIndex)
    }

    override fun toString(): String = "aipde.sq:getFolderChildIdForChildIndex"
  }

  /**
   * Holds the image id and listens on the checksum table, so insert and delete calls for checksums
   * re-run it.
   */
  private inner class GetHighResImageOrigChecksumQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPHighResImageOrigChecksum", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPHighResImageOrigChecksum", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1394085417,
        """SELECT AIPHighResImageOrigChecksum.id, AIPHighResImageOrigChecksum.checksumAlgorithm, AIPHighResImageOrigChecksum.checksumHexValue FROM AIPHighResImageOrigChecksum WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getHighResImageOrigChecksum"
  }
}
