/*
 * Its name is the annotation tag that parseTaggedText puts on the text of each url-tagged span.
 */
package de.zalrarix.aipbrowserde.gui.common

enum class TaggedTextAnnotationTag {
    Hyperlink,
}
