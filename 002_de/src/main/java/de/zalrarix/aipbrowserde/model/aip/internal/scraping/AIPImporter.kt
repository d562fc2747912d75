/*
 * Walks an AIP folder tree through HTMLScraper instances and passes what it finds to
 * caller-supplied insert callbacks. resolveAllFolders resets the instance counters and the link/id
 * maps. doResolveAllFolders then scrapes a folder, stores it and visits its children in order,
 * recursing into subfolders and scraping each distinct page link once. The other public methods
 * rescrape single pages or folders to add rotation offsets, high-resolution images, current links
 * and thumbnails.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

import de.zalrarix.aipbrowserde.model.aip.internal.meta.PageMetadata
import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import kotlin.time.Instant

internal val log: Logger = logging()

class AIPImporter(private val htmlScraperFactory: HTMLScraperFactory) {

  // Passed as the second factory argument only for page scrapes (metadata and high-res image);
  // folder scrapes use the one-argument factory call.
  private val partialPageDownloadSize = 10000

  // Running count of folders reported to importProgress; it only advances when a progress callback
  // is given.
  private var folderIndex = 0
  // Running count of page children across the whole traversal, duplicates included; its value at
  // each page becomes that reference's page number.
  private var pageIndex = 0
  private var uniquePageIndex = 0

  fun resolveFolderEffectiveIsoDate(uri: String): String {
    val htmlScraper = htmlScraperFactory.instance(uri)
    return htmlScraper.resolveEffectiveIsoDate()
  }

  fun resolvePageMetadata(uri: String): PageMetadata {
    val htmlScraper = htmlScraperFactory.instance(uri, partialPageDownloadSize)
    return PageMetadata(
      htmlScraper.resolvePermId(),
      htmlScraper.resolveEffectiveIsoDate(),
      htmlScraper.resolvePageModifIsoDate(),
      htmlScraper.resolvePageHeadline(),
      0
    )
  }

  // Example: parent "V1" and child "V2" give "RXV1/V2", and the virtual root reference gives
  // "RXroot/V1"; the same pair always yields the same id across imports.
  fun createStableReferenceId(parentId: String, childId: String): String {
    return "RX" + parentId + "/" + childId
  }

  fun resolveAllFolders(
    uri: String,
    insertOrReplaceFolder: InsertOrReplaceFolder,
    insertOrReplacePage: InsertOrReplacePage,
    insertOrReplaceReference: InsertOrReplaceReference,
    importProgress: ImportProgress? = null,
    recursive: Boolean = true
  ): String {
    // These counters are instance state shared with doResolveAllFolders, so each full import
    // starts numbering folders and pages at 1.
    folderIndex = 0
    pageIndex = 0
    uniquePageIndex = 0

    // Both maps live for one import and are passed down every recursion level, so duplicate
    // detection spans the whole tree, not one folder.
    val currentLinkToPageIdMap = LinkedHashMap<String, String>()
    val pageIdToCurrentLinkMap = LinkedHashMap<String, String>()

    return doResolveAllFolders(
      uri,
      null,
      insertOrReplaceFolder,
      insertOrReplacePage,
      insertOrReplaceReference,
      currentLinkToPageIdMap,
      pageIdToCurrentLinkMap,
      importProgress,
      recursive
    )
  }

  private fun doResolveAllFolders(
    uri: String,
    parentId: String?,
    insertOrReplaceFolder: InsertOrReplaceFolder,
    insertOrReplacePage: InsertOrReplacePage,
    insertOrReplaceReference: InsertOrReplaceReference,
    currentLinkToPageIdMap: MutableMap<String, String>,
    pageIdToCurrentLinkMap: MutableMap<String, String>,
    importProgress: ImportProgress? = null,
    recursive: Boolean = true
  ): String {
    val htmlScraper = htmlScraperFactory.instance(uri)

    val effectiveIsoDate = htmlScraper.resolveEffectiveIsoDate()
    val folderTitle = htmlScraper.resolveFolderTitle()
    val id = htmlScraper.resolvePermId()
    val absolutePermaLink = htmlScraper.resolveAbsolutePermaLink()
    val folderChildInfos = htmlScraper.resolveFolderChildInfos()

    // Special insert: Virtual root node. Every folder has some super folder,
    // but not the root directory.
    if (parentId == null) {
      // We create a special root node.
      val refId = createStableReferenceId("root", id)
      insertOrReplaceReference.invoke(
        refId,
        null,
        id,
        1,
        folderTitle.de,
        folderTitle.en,
        true,
        null
      )
    }

    // The folder row is written before any of its children are visited, so a parent exists before
    // the references or subfolders that point at it.
    insertOrReplaceFolder.invoke(id, parentId, effectiveIsoDate, false)

    importProgress?.let {
      folderIndex++
      it.invoke(folderIndex, folderTitle.de, folderTitle.en)
    }

    // Children keep the scraped order; childOrderIndex is 1-based and is the index that
    // resolveFolderLinksAndThumbnails later looks up.
    folderChildInfos.forEachIndexed { index, folderChildInfo ->
      val childOrderIndex = index + 1

      if (folderChildInfo.isFolder) {
        val childPermaLink = if (recursive) {
          doResolveAllFolders(
            folderChildInfo.childCurrentLink,
            id,
            insertOrReplaceFolder,
            insertOrReplacePage,
            insertOrReplaceReference,
            currentLinkToPageIdMap,
            pageIdToCurrentLinkMap,
            importProgress,
            recursive
          )
        } else {
          // In the case of not recursive, we lie the id to a fake one to avoid trouble.
          "$vfrRootURL/test"
        }

        // A subfolder's reference is written only after its whole subtree is imported, because its
        // id is known only once the recursion returns its perma-link.
        val childId = idFromPermaLink(childPermaLink)
        val refId = createStableReferenceId(id, childId)
        insertOrReplaceReference.invoke(
          refId,
          id,
          childId,
          childOrderIndex,
          folderChildInfo.childTitle.de,
          folderChildInfo.childTitle.en,
          folderChildInfo.isFolder,
          null
        )
      } else {
        // Example: for a folder whose children are a page, a subfolder with two pages, then
        // another page, the pages are numbered 1, then 2 and 3 inside the subfolder, then 4, since
        // the counter is shared depth-first.
        pageIndex++
        val childId: String
        val page = pageIndex

        // Optimization: When importing folders, we might run into the same page link multiple times.
        // In order to not download the page _again_ we remember them.
        val pageRequiresInsert = !currentLinkToPageIdMap.containsKey(folderChildInfo.childCurrentLink)
        if (pageRequiresInsert) {
          val pageMetadata = resolvePageMetadata(folderChildInfo.childCurrentLink)
          // When a different link yields an id already seen, only an error is logged: the first
          // link stays in pageIdToCurrentLinkMap, and the page is still inserted and referenced.
          if (pageIdToCurrentLinkMap.containsKey(pageMetadata.id)) {
            log.error { "Ambiguous page id encountered: Id = ${pageMetadata.id}, headline = ${pageMetadata.headline}, link = ${folderChildInfo.childCurrentLink}, existing link = ${pageIdToCurrentLinkMap[pageMetadata.id]}" }
          } else {
            pageIdToCurrentLinkMap[pageMetadata.id] = folderChildInfo.childCurrentLink
          }
          currentLinkToPageIdMap[folderChildInfo.childCurrentLink] = pageMetadata.id

          insertOrReplacePage.invoke(
            pageMetadata.id,
            pageMetadata.effectiveIsoDate,
            pageMetadata.modifIsoDate,
            pageMetadata.headline,
            0
          )
          childId = pageMetadata.id
        } else {
          // For a link seen earlier, its id is reused without downloading or inserting the page
          // again; only a new reference is added.
          childId = currentLinkToPageIdMap[folderChildInfo.childCurrentLink]!!
        }

        val refId = createStableReferenceId(id, childId)
        insertOrReplaceReference.invoke(
          refId,
          id,
          childId,
          childOrderIndex,
          folderChildInfo.childTitle.de,
          folderChildInfo.childTitle.en,
          folderChildInfo.isFolder,
          page
        )
      }
    }

    return absolutePermaLink
  }

  fun resolvePage(
    uri: String,
    insertOrReplacePage: InsertOrReplacePage,
    rotationOffset: Int
  ) {
    val pageMetadata = resolvePageMetadata(uri)

    insertOrReplacePage.invoke(
      pageMetadata.id,
      pageMetadata.effectiveIsoDate,
      pageMetadata.modifIsoDate,
      pageMetadata.headline,
      rotationOffset
    )
  }

  // A null result from the scraper is treated as unchanged since lastRetrieval: nothing is stored
  // and null is returned.
  fun resolvePageHighResImage(
    uri: String,
    insertOrReplaceHighResImage: InsertOrReplaceHighResImage,
    lastRetrieval: Instant? = null
  ): ByteArray? {
    val htmlScraper = htmlScraperFactory.instance(uri, partialPageDownloadSize)

    val effectiveIsoDate = htmlScraper.resolveEffectiveIsoDate()
    val modifIsoDate = htmlScraper.resolvePageModifIsoDate()
    val permId = htmlScraper.resolvePermId()

    val highResImage = htmlScraper.resolvePageHighResImage(lastRetrieval)

    highResImage?.let {
      insertOrReplaceHighResImage.invoke(
        permId,
        effectiveIsoDate,
        modifIsoDate,
        it
      )
    }

    log.debug { "High-res image $permId ${if (highResImage == null) "unchanged" else "resolved"}" }

    return highResImage
  }

  fun resolveFolderLinksAndThumbnails(
    uri: String,
    insertOrReplaceCurrentLink: InsertOrReplaceCurrentLink,
    insertOrReplaceThumbnailImage: InsertOrReplaceThumbnailImage,
    getFolderChildIdForChildIndex: GetFolderChildIdForChildIndex
  ) {
    val htmlScraper = htmlScraperFactory.instance(uri)

    val folderId = htmlScraper.resolvePermId()

    val folderChildInfos = htmlScraper.resolveFolderChildInfos()

    folderChildInfos.forEachIndexed { index,  folderChildInfo ->
      val childIndex = index + 1
      // Children are matched by folder id and 1-based position, the same order index
      // doResolveAllFolders assigns, so a changed child order would attach links and thumbnails to
      // other children.
      val folderChildId = getFolderChildIdForChildIndex.invoke(folderId, childIndex)

      folderChildId?.let {
        insertOrReplaceCurrentLink.invoke(
          folderChildId,
          folderChildInfo.childCurrentLink
        )

        if (!folderChildInfo.isFolder) {
          // Folder entries do not have a thumbnail image.
          insertOrReplaceThumbnailImage.invoke(
            folderChildId,
            folderChildInfo.thumbnailBytes?:ByteArray(0)
          )
        }
      } ?: run {
        // A missing id only logs these errors; the loop continues with the next child.
        log.error { "Could not resolve folder links and thumbnails for '$uri'." }
        log.error { "No folder child id defined for folderId '$folderId' and childIndex $childIndex." }
      }
    }
  }
}
