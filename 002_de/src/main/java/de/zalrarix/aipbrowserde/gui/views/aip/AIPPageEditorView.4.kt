package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor

// A bordered, read-only text field row that shows a value in a small grey label style.
@Composable
private fun PropertyOutput(
    value: String,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Shared by font size and line height, so 13 gives 13.sp text on a 15.sp line.
    val labelTextSize = 13
    val shape = RoundedCornerShape( 3.dp)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Clipping comes before the background so the fill stays inside the rounded corners. The
        // border turns grey when disabled.
        Box(
            Modifier
                .height(26.dp)
                .clip(shape)
                .background(primaryUltraLightColor)
                .border (1.dp, if (enabled) primaryDarkColor else Color.Gray, shape),
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {

                // Read-only, so the shown text changes only when the caller passes a new value.
                // With weight(1f) and right alignment, the text sits at the right edge. Single
                // line keeps it within the 26dp box.
                BasicTextField(
                    value = value,
                    onValueChange = { it ->
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding( 5.dp),
                    enabled = enabled,
                    readOnly = true,
                    textStyle = LocalTextStyle.current.copy(
                        color = Color.Gray,
                        fontSize = labelTextSize.sp,
                        textAlign = TextAlign.Right,
                        lineHeight =  (labelTextSize + 2).sp
                    ),
                    singleLine = true
                )
            }
        }
    }
}
