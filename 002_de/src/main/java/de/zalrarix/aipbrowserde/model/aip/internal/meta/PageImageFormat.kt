/*
 * Lists the two file formats a stored page image can take.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

enum class PageImageFormat {
    PNG,
    PDF
}
