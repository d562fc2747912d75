package de.zalrarix.aipbrowserde.gui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

/**
 * Keys and values pair opening with closing tags. Every key needs a branch in tagToStyle or it
 * throws.
 */
private val tags: LinkedHashMap<String, String> = linkedMapOf(
    "<b>" to "</b>",
    "<i>" to "</i>",
    "<u>" to "</u>",
    "<small>" to "</small>",
    "<em>" to "</em>",
    "<strong>" to "</strong>",
    "<num>" to "</num>",
    "<h1>" to "</h1>",
    "<h2>" to "</h2>",
    "<h3>" to "</h3>",
    "<url>" to "</url>",
    "<error>" to "</error>",
    "<warning>" to "</warning>",
    "<info>" to "</info>",
    )

/**
 * Color for error-tag
 */
var errorColor = Color(170, 0, 34)
/**
 * Color for warning-tag
 */
var warningColor = Color(222, 115, 33)
/**
 * Color for info-tag
 */
var infoColor = Color(39, 78, 19)

/**
 * replacing some html-Tags with Compose-styles
 *
 * available tags:
 * - <b>    ... </b>       for bold
 * - <u>    ... </u>       for underline
 * - <i>    ... </i>       for italic
 * - <small>... </small>   for smaller
 * - <h1>   ... </h1>      level 1 headline
 * - <h2>   ... </h2>      level 2 headline
 * - <h3>   ... </h3>      level 3 headline
 * - <em>   ... </em>      Emphase (bold)
 * - <strong>... </strong> strong (red and bold)
 * - <num>  ... </num>     numbers as tabular numbers
 * - <error>  ... </error>     for error messages
 * - <warning>  ... </warning> for warning messages
 * - <info>   ... </info>      for info messages
 * - <url>    ... </url>       for hyperlinks
 *
 * @return generated string
 */
fun String.parseTaggedText(): AnnotatedString {
    // Source newlines become spaces, so only <br> breaks lines. "<br> " is replaced first so a
    // line after <br> does not start with a space.
    val newlineReplace = this.trimIndent().replace("\n", " ").replace("<br> ", "\n").replace("<br>", "\n")
    val builder = AnnotatedString.Builder()
    recurse(newlineReplace, builder)
    return builder.toAnnotatedString()
}

/**
 * The same as [String.parseTaggedText], for callers that pass the text as an argument.
 */
@JvmName("parseTaggedTextOf")
fun parseTaggedText(string: String): AnnotatedString = string.parseTaggedText()

/**
 * Each call consumes one tag or one text run, so recursion depth grows with the tag count.
 */
private fun recurse(string: String, to: AnnotatedString.Builder, isUrlTag: Boolean = false) {
    val startTag = tags.keys.firstOrNull { string.startsWith(it) }
    val endTag = tags.values.firstOrNull { string.startsWith(it) }

    // End tags are checked first. Any end tag pops the latest push, so tags must nest properly.
    if (tags.any { string.startsWith(it.value) }) {
        to.pop()
        recurse(string.removeRange(0, endTag!!.length), to, false)
        return
    }

    if (tags.any { string.startsWith(it.key) }) {
        to.pushStyle(tagToStyle(startTag!!))
        // Only the text directly after <url> is treated as a link target.
        recurse(string.removeRange(0, startTag.length), to, startTag == "<url>")
        return
    }
    if (tags.any { string.contains(it.key) || string.contains(it.value) }) {

        // Finds the earliest tag of either kind, e.g. "ab<b>c</b>" gives 2, so "ab" is appended.
        val firstStart = tags.keys.map { string.indexOf(it) }.filter { it != -1 }.minOrNull() ?: -1
        val firstEnd = tags.values.map { string.indexOf(it) }.filter { it != -1 }.minOrNull() ?: -1

        val first = if (firstStart == -1) firstEnd
        else if (firstEnd == -1) firstStart
        else minOf(firstStart, firstEnd)

        val substring = string.substring(0, first)
        // Link and annotation both cover the URL text. The link is popped by index even if append
        // fails.
        if (isUrlTag){
            to.pushStringAnnotation(TaggedTextAnnotationTag.Hyperlink.name, substring)
            val index = to.pushLink(LinkAnnotation.Url(substring))
            try {
                to.append(substring)
            } finally {
                to.pop(index)
            }
            to.pop()
        } else to.append(substring)

        recurse(string.removeRange(0,first), to, false)
        return
    }
    // With no tags left, the rest is plain text, including text after an unclosed <url>.
    to.append(string)
}

private fun tagToStyle(tag: String): SpanStyle = when (tag) {
    "<b>", "<em>" -> SpanStyle(fontWeight = FontWeight.Bold)
    "<i>" -> SpanStyle(fontStyle = FontStyle.Italic)
    "<u>" -> SpanStyle(textDecoration = TextDecoration.Underline)
    "<num>" -> SpanStyle(fontFeatureSettings = "tnum")
    "<h1>" -> SpanStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)
    "<h2>" -> SpanStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
    "<h3>" -> SpanStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold)
    "<small>" -> SpanStyle(fontSize = 11.sp)
    "<error>" -> SpanStyle(color = errorColor)
    "<warning>" -> SpanStyle(color = warningColor)
    "<info>" -> SpanStyle(color = infoColor)
    "<strong>" -> SpanStyle(color = Color.Red, fontWeight = FontWeight.Bold)
    "<url>" -> SpanStyle(fontStyle = FontStyle.Italic, textDecoration = TextDecoration.Underline)
    else -> throw IllegalArgumentException("Tag $tag is not valid.")
}
