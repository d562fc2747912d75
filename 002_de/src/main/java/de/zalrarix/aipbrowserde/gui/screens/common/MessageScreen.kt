/*
 * Shows a column of tagged text messages under a header graphic, with an optional progress bar and
 * a single finish button, and provides converters that build those tagged strings. Callers turn
 * model messages, an update message, release config or activity progress into a list of strings
 * with one of the toStyledMessages overloads, then pass that list to MessageScreen. The screen
 * parses each string with parseTaggedText and renders it as selectable text in a scrolling list.
 * It scrolls to the last entry whenever a new list arrives, and calls onFinish when the button is
 * pressed.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import de.zalrarix.aipbrowserde.Config
import de.zalrarix.aipbrowserde.UpdateMessage
import de.zalrarix.aipbrowserde.gui.common.LazyColumnScrollbar
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.secondaryColor
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.resources.Res
import de.zalrarix.aipbrowserde.resources.header_graphics

import kotlinx.collections.immutable.PersistentList
import org.jetbrains.compose.resources.painterResource

@Composable
fun MessageScreen(
    styledMessages: List<String>,
    onFinish: () -> Unit,
    finishEnabled: Boolean = true,
    onFinishButtonText: String = "OK",
    textAlign: TextAlign = TextAlign.Left,
    paddingValues: PaddingValues = PaddingValues(start=20.dp, top=10.dp, end=20.dp),
    currentCursor: PointerIcon = PointerIcon.Default,
    progress: Float? = null,
) {

    // Loaded once and shared by both header images below.
    val headerGraphicsPainter: Painter = painterResource(Res.drawable.header_graphics)

    Column(modifier = Modifier.pointerHoverIcon(currentCursor).background(Color.White)) {
        Box {
            // Display the logo as an image at the top of the screen
            TopImage(headerGraphicsPainter, Alignment.TopEnd)
            // Both images sit in the same Box with the same painter, anchored to opposite top
            // corners; the second is drawn over the first where they overlap.
            TopImage(headerGraphicsPainter, Alignment.TopStart)
        }
        // Display the progress bar if there is any
        if (progress != null) {
            // A null progress hides the bar entirely rather than showing it empty; the value is
            // the Material fraction from 0 to 1.
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier.fillMaxWidth(),
                color = secondaryColor,
                backgroundColor = primaryDarkColor
            )
        }
        // weight(1f) gives the message area all height left over by the header, progress bar and
        // button row, so the button stays on screen however many messages there are.
        Box(
            Modifier.weight(1f)
                .fillMaxWidth().padding(paddingValues),
        ) {
            // One state object is shared by the list, the scrollbar and the auto-scroll effect,
            // which keeps all three in step.
            val listState = rememberLazyListState()
            // Display styled messages
            LazyColumn(Modifier.fillMaxSize(),listState, horizontalAlignment = Alignment.CenterHorizontally) {
                // Displays a message as selectable text, styled according to its tags
                @Composable
                fun StyledMessageDisplay(styledMessage: String) {
                    // Keyed on the string, so parsing reruns only when that message's text
                    // changes, not on every recomposition.
                    val annotatedText = remember(styledMessage) { parseTaggedText(styledMessage) }
                    // Lets the user select and copy the message text.
                    SelectionContainer {
                        Text(text = annotatedText, modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.body2.copy(
                                color = primaryDarkColor,
                                textAlign = textAlign
                            ))
                    }
                }
                // No item key is given, so entries are identified by their position in the list.
                items(styledMessages) {
                    StyledMessageDisplay(it)
                }
            }
            // The scrollbar
            LazyColumnScrollbar(
                Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                listState = listState
            )
            // Automatically scroll to last message
            LaunchedEffect(styledMessages) {
                // An empty list has lastIndex -1, which is not a valid scroll target. The effect
                // is keyed on the list, so it runs again whenever a list that is not equal to the
                // previous one is passed in.
                if (styledMessages.isNotEmpty()) {
                    listState.animateScrollToItem(styledMessages.lastIndex)
                }
            }
        }
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center) {
            // While finishEnabled is false the button is disabled and onFinish cannot fire.
            Button(onClick = onFinish,
                modifier = Modifier.padding(top=10.dp, bottom = 20.dp),
                enabled = finishEnabled) {
                Text(text = onFinishButtonText)
            }
        }
    }
}

/**
 * Each message becomes one string wrapped in a tag named after its type. A non-empty title becomes
 * an h2 heading followed by two breaks; for example, WARNING with title "A" and text "b" gives
 * "<warning><h2>A</h2><br><br>b<br></warning>".
 */
fun toStyledMessages(messages: PersistentList<AIPModelMessage>): List<String> {
    return messages.map {
        // Prepares the correct TaggedText
        // (later the parser needs to know which tags are available)
        when (it.type) {
            AIPModelMessageType.ERROR -> if (it.title == "") "<error>${it.text}<br></error>" else
                "<error><h2>${it.title}</h2><br><br>${it.text}<br></error>"
            AIPModelMessageType.WARNING -> if (it.title == "") "<warning>${it.text}<br></warning>" else
                "<warning><h2>${it.title}</h2><br><br>${it.text}<br></warning>"
            AIPModelMessageType.INFO -> if (it.title == "") "<info>${it.text}<br></info>" else
                "<info><h2>${it.title}</h2><br><br>${it.text}<br></info>"
        }
    }

}

/**
 * Wraps the update text as the single entry; it gets no extra tags.
 */
fun toStyledMessages(updateMessage: UpdateMessage): List<String> {
    return mutableListOf(updateMessage.message)
}

/**
 * Builds a single about entry from the release fields. The raw string keeps its indentation and
 * newlines, and each visible line ends with a br tag.
 */
fun toStyledMessages(config: Config): List<String> {
    return listOf("""
        <em>${config.release.appname}</em> is a special browser for the public online version of the<br>
        AIP VFR of Germany. This software is provided free of charge by<br>
        <i>${config.release.vendor}</i> but any use is at your own risk.<br>
        Under no circumstances shall the <i>${config.release.vendor}</i> be held liable<br>
        for any damage caused by the use of this software.<br>
        <br>
        <strong>All provided data may not be correct or up-to-date!</strong><br>
        <br>
        If you encounter any problems, please report them here:<br>
        <url>https://bugtracker.example/aipbrowser</url><br>
        <br>
        <small><b>${config.release.appname} - Version: ${config.release.version}-${config.release.build}</b></small><br><br>
        <em>${config.release.copyright}</em>
        """)
}

/**
 * Returns an empty list when progress is null, so the screen shows no message.
 */
fun toStyledMessages(progress: ActivityProgress?, finishEnabled: Boolean): List<String> {
    val styledMessages = mutableListOf<String>()

    if (progress != null) {
        // finishEnabled marks the final state, in which the whole text is shown.
        if (finishEnabled) {
            // In final state add the full message without a prefix
            styledMessages.add(progress.text)
        } else {
            // otherwise, display a shortened text prefixed with the counter
            val shortText = if (progress.text.length > 70) progress.text.take(67) + "..." else progress.text
            // The counter is placed in a bold num tag ahead of the shortened text.
            styledMessages.add("<b><num>${progress.counter}</num></b> - $shortText")
        }
    }
    // Returns a read-only copy rather than the mutable builder.
    return styledMessages.toList()
}
