package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.common.UserProperty
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.core.store.KeyValueStore

// Settings list item that lets the user enter a MapBox access token.
private fun LazyListScope.mapBoxToken(
    shape: RoundedCornerShape,
    itemBoxPadding: PaddingValues,
    descTextStyle: TextStyle,
    keyValueStore: KeyValueStore,
) {
    // The whole token section is one lazy-list item without a key.
    item {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .border(
                        1.dp,
                        primaryColor,
                        shape,
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The border is drawn on the outer Box and the padding is applied to this inner
            // Column, so the content stays inset from the border line.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(itemBoxPadding),
            ) {
                // remember has no keys, so the tagged text is parsed once and the result is kept
                // across recompositions of this item. The text is constant, so it needs no key.
                val annotatedText =
                    remember {
                        // The <url> tag is markup for parseTaggedText, which returns the annotated
                        // text shown below.
                        parseTaggedText(
                            """
                                        Enter a MapBox access token, which you can get from <url>https://mapbox.com</url>,
                                        in order to be able to show georeferenced images on a map after a restart of the application.
                                        """
                        )
                    }

                Text(text = annotatedText, modifier = Modifier.fillMaxWidth(), style = descTextStyle)

                // The same string serves as property name and display name for the field.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(5.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Eingabefeld
                    UserProperty(
                        propertyName = "MapBoxAccessToken",
                        propertyDisplayName = "MapBoxAccessToken",
                        defaultValue = "",
                        keyValueStore,
                    )
                }
            }
        }
    }
}
