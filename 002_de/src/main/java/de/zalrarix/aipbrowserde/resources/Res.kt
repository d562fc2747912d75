/*
 * Groups the resource categories as nested objects and resolves resource files by relative path
 * under this package's composeResources directory.
 */
package de.zalrarix.aipbrowserde.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  public object drawable
  public object string
  public object array
  public object plurals
  public object font

  /**
   * For example, readBytes("drawable/a.png") suspends while it reads
   * composeResources/de.zalrarix.aipbrowserde.resources/drawable/a.png, and getUri resolves the
   * same prefixed path.
   */
  public suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/de.zalrarix.aipbrowserde.resources/$path")

  public fun getUri(path: String): String =
      getResourceUri("composeResources/de.zalrarix.aipbrowserde.resources/$path")
}
