/*
 * Callback taking refId, nullable parentId, childId with its childIndex, German and English
 * titles, isFolder and a nullable pageIndex.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.scraping

fun interface InsertOrReplaceReference {
        operator fun invoke(
            refId: String, parentId: String?, childId: String, childIndex: Int,
            title_de: String, title_en: String, isFolder: Boolean, pageIndex: Int?
        )
    }
