/*
 * Shows one key of a KeyValueStore as a single-line text field. The text is read from the store
 * once, falling back to defaultValue, and each edit updates both the local state and the store.
 */
package de.zalrarix.aipbrowserde.gui.common

import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.zalrarix.core.store.KeyValueStore

/**
 * A labelled text field for one key of the key-value store; every change is stored at once.
 */
@Composable
fun UserProperty(
    propertyName: String,
    propertyDisplayName: String,
    defaultValue: String,
    keyValueStore: KeyValueStore,
) {
    // remember has no keys, so a new propertyName or a change made elsewhere in the store is not
    // read again while this stays composed.
    var value by remember { mutableStateOf(keyValueStore.getString(propertyName, defaultValue)) }
    OutlinedTextField(
        value = value,
        onValueChange = {
            value = it
            keyValueStore.putString(key = propertyName, value = it)
        },
        label = { Text(propertyDisplayName) },
        singleLine = true
    )
}
