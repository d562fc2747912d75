/*
 * Lists four fixed choices, declared in this order, with no extra data.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

enum class PageEditorImageSelection {
    CURRENT,
    DEPRECATED,
    OVERLAY,
    DIFFERENCE
}
