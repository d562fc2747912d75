/*
 * Exposes lookup maps of Compose resources, keyed by name, as extension properties on Res. Only
 * the drawable map is filled, by _collectCommonMainDrawable0Resources. The string, string array,
 * plural and font maps are created empty.
 */
package de.zalrarix.aipbrowserde.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Because of by lazy, the map is built and filled on first access only, and later reads return
 * that same instance.
 */
val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf<String, DrawableResource>().apply { _collectCommonMainDrawable0Resources(this) } }

val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf<String, StringResource>() }

val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf<String, StringArrayResource>() }

val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf<String, PluralStringResource>() }

val Res.allFontResources: Map<String, FontResource> by lazy { mutableMapOf<String, FontResource>() }
