/*
 * Declares every drawable of the common source set as a lazily built DrawableResource and exposes
 * each one through a read-only extension property on the Res.drawable type. All 37 entries share
 * one shape. A private lazy delegate, annotated with ResourceContentHash, builds a
 * DrawableResource whose id is "drawable:" plus the name and whose single ResourceItem points at a
 * file under resourcePathPrefix. The public getter only returns that delegate's value, so the
 * object is created on first read and reused afterwards. _collectCommonMainDrawable0Resources
 * reads every getter and stores the results in a caller-supplied map keyed by name, which forces
 * all of the lazy values at once.
 */
package de.zalrarix.aipbrowserde.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Every ResourceItem path below is built from this prefix, so the close entry resolves to
 * composeResources/de.zalrarix.aipbrowserde.resources/drawable/close.xml. Changing this string
 * moves every drawable lookup at once. It must keep its trailing slash, because the item paths
 * append drawable/ directly with no separator of their own.
 */
private const val resourcePathPrefix = "composeResources/de.zalrarix.aipbrowserde.resources/"

@delegate:ResourceContentHash(-1396625996)
private val _00_icon_sourceResource: DrawableResource by lazy {
      // The id and the collector's map key both use the underscored name _00_icon_source, while
      // the file path keeps the on-disk name 00_icon_source.txt without the underscore. The item
      // set holds exactly one ResourceItem with an empty qualifier set, so this drawable has a
      // single variant and no qualifier-specific alternatives.
      DrawableResource(
    id = "drawable:_00_icon_source",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/00_icon_source.txt", -1L, -1L),
    )
)
}
/**
 * The getter does no work beyond reading the lazy delegate. Repeated calls therefore return the
 * identical object instead of building a new DrawableResource each time.
 */
val Res.drawable._00_icon_source: DrawableResource
  get() = _00_icon_sourceResource

/**
 * appIcon and the next entry, appicon, differ only in letter case. Their ids and map keys are
 * case-sensitive strings, and their files differ as well (appIcon.svg versus appicon.xml), so the
 * two entries coexist as separate resources.
 */
@delegate:ResourceContentHash(-1750426752)
private val appIconResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:appIcon",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/appIcon.svg", -1L, -1L),
    )
)
}
val Res.drawable.appIcon: DrawableResource
  get() = appIconResource

@delegate:ResourceContentHash(1426431083)
private val appiconResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:appicon",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/appicon.xml", -1L, -1L),
    )
)
}
/**
 * Res.drawable.appicon returns the XML-backed entry, while Res.drawable.appIcon returns the
 * SVG-backed one. Renaming either property, id or key must keep the two names apart, or one entry
 * would shadow the other.
 */
val Res.drawable.appicon: DrawableResource
  get() = appiconResource

@delegate:ResourceContentHash(633581611)
private val arrow_backResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:arrow_back",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/arrow_back.xml", -1L, -1L),
    )
)
}
val Res.drawable.arrow_back: DrawableResource
  get() = arrow_backResource

@delegate:ResourceContentHash(1535245950)
private val arrow_drop_downResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:arrow_drop_down",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/arrow_drop_down.xml", -1L, -1L),
    )
)
}
val Res.drawable.arrow_drop_down: DrawableResource
  get() = arrow_drop_downResource

@delegate:ResourceContentHash(-400589280)
private val card_travelResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:card_travel",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/card_travel.xml", -1L, -1L),
    )
)
}
val Res.drawable.card_travel: DrawableResource
  get() = card_travelResource

@delegate:ResourceContentHash(319519305)
private val change_historyResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:change_history",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/change_history.xml", -1L, -1L),
    )
)
}
val Res.drawable.change_history: DrawableResource
  get() = change_historyResource

@delegate:ResourceContentHash(-1728187197)
private val chevron_leftResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:chevron_left",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/chevron_left.xml", -1L, -1L),
    )
)
}
val Res.drawable.chevron_left: DrawableResource
  get() = chevron_leftResource

@delegate:ResourceContentHash(-612512736)
private val chevron_rightResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:chevron_right",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/chevron_right.xml", -1L, -1L),
    )
)
}
val Res.drawable.chevron_right: DrawableResource
  get() = chevron_rightResource

@delegate:ResourceContentHash(1023697190)
private val closeResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:close",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/close.xml", -1L, -1L),
    )
)
}
val Res.drawable.close: DrawableResource
  get() = closeResource

@delegate:ResourceContentHash(365293352)
private val draftResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:draft",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/draft.xml", -1L, -1L),
    )
)
}
val Res.drawable.draft: DrawableResource
  get() = draftResource

@delegate:ResourceContentHash(-1989845331)
private val file_exportResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:file_export",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/file_export.xml", -1L, -1L),
    )
)
}
val Res.drawable.file_export: DrawableResource
  get() = file_exportResource

@delegate:ResourceContentHash(283766706)
private val file_openResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:file_open",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/file_open.xml", -1L, -1L),
    )
)
}
val Res.drawable.file_open: DrawableResource
  get() = file_openResource

@delegate:ResourceContentHash(-837602348)
private val filter_altResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:filter_alt",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/filter_alt.xml", -1L, -1L),
    )
)
}
val Res.drawable.filter_alt: DrawableResource
  get() = filter_altResource

@delegate:ResourceContentHash(1631508411)
private val fit_screenResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:fit_screen",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/fit_screen.xml", -1L, -1L),
    )
)
}
val Res.drawable.fit_screen: DrawableResource
  get() = fit_screenResource

@delegate:ResourceContentHash(1912816371)
private val flight_takeoffResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:flight_takeoff",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/flight_takeoff.xml", -1L, -1L),
    )
)
}
val Res.drawable.flight_takeoff: DrawableResource
  get() = flight_takeoffResource

/**
 * folder, folder_off and folder_open are three independent entries, each with its own lazy
 * delegate, id and file. Editing or removing one does not affect the other two.
 */
@delegate:ResourceContentHash(-25770113)
private val folderResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:folder",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/folder.xml", -1L, -1L),
    )
)
}
val Res.drawable.folder: DrawableResource
  get() = folderResource

@delegate:ResourceContentHash(2041292890)
private val folder_offResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:folder_off",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/folder_off.xml", -1L, -1L),
    )
)
}
val Res.drawable.folder_off: DrawableResource
  get() = folder_offResource

@delegate:ResourceContentHash(1687856421)
private val folder_openResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:folder_open",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/folder_open.xml", -1L, -1L),
    )
)
}
val Res.drawable.folder_open: DrawableResource
  get() = folder_openResource

@delegate:ResourceContentHash(1185570615)
private val header_graphicsResource: DrawableResource by lazy {
      // Unlike its neighbours, this item points at a .png file. The DrawableResource is built the
      // same way as the XML and SVG entries, so only the path reveals the file format, not the id
      // or the map key.
      DrawableResource(
    id = "drawable:header_graphics",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/header_graphics.png", -1L, -1L),
    )
)
}
val Res.drawable.header_graphics: DrawableResource
  get() = header_graphicsResource

@delegate:ResourceContentHash(1070645547)
private val helpResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:help",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/help.xml", -1L, -1L),
    )
)
}
val Res.drawable.help: DrawableResource
  get() = helpResource

@delegate:ResourceContentHash(515883622)
private val lockResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:lock",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/lock.xml", -1L, -1L),
    )
)
}
val Res.drawable.lock: DrawableResource
  get() = lockResource

@delegate:ResourceContentHash(1877552155)
private val lock_openResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:lock_open",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/lock_open.xml", -1L, -1L),
    )
)
}
val Res.drawable.lock_open: DrawableResource
  get() = lock_openResource

@delegate:ResourceContentHash(1663290028)
private val menuResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:menu",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/menu.xml", -1L, -1L),
    )
)
}
val Res.drawable.menu: DrawableResource
  get() = menuResource

@delegate:ResourceContentHash(436950958)
private val menu_bookResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:menu_book",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/menu_book.xml", -1L, -1L),
    )
)
}
val Res.drawable.menu_book: DrawableResource
  get() = menu_bookResource

/**
 * The entries run in character-code order of their names. That is why new_releases precedes news
 * ('_' is 0x5F, 's' is 0x73), appIcon precedes appicon ('I' before 'i'), and _00_icon_source comes
 * first ('_' before 'a'). The order has no effect on lookups, but keeping it makes the put list
 * below line up with the declarations.
 */
@delegate:ResourceContentHash(-1865490199)
private val new_releasesResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:new_releases",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/new_releases.xml", -1L, -1L),
    )
)
}
val Res.drawable.new_releases: DrawableResource
  get() = new_releasesResource

@delegate:ResourceContentHash(121653058)
private val newsResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:news",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/news.xml", -1L, -1L),
    )
)
}
val Res.drawable.news: DrawableResource
  get() = newsResource

@delegate:ResourceContentHash(-40503972)
private val preview_offResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:preview_off",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/preview_off.xml", -1L, -1L),
    )
)
}
val Res.drawable.preview_off: DrawableResource
  get() = preview_offResource

@delegate:ResourceContentHash(-558066941)
private val rotate_leftResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:rotate_left",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/rotate_left.xml", -1L, -1L),
    )
)
}
val Res.drawable.rotate_left: DrawableResource
  get() = rotate_leftResource

@delegate:ResourceContentHash(593640357)
private val rotate_rightResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:rotate_right",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/rotate_right.xml", -1L, -1L),
    )
)
}
val Res.drawable.rotate_right: DrawableResource
  get() = rotate_rightResource

@delegate:ResourceContentHash(-1751525544)
private val saveResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:save",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/save.xml", -1L, -1L),
    )
)
}
val Res.drawable.save: DrawableResource
  get() = saveResource

@delegate:ResourceContentHash(-54660886)
private val searchResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:search",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/search.xml", -1L, -1L),
    )
)
}
val Res.drawable.search: DrawableResource
  get() = searchResource

@delegate:ResourceContentHash(-526406123)
private val settingsResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:settings",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/settings.xml", -1L, -1L),
    )
)
}
val Res.drawable.settings: DrawableResource
  get() = settingsResource

@delegate:ResourceContentHash(1995916584)
private val visibilityResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:visibility",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/visibility.xml", -1L, -1L),
    )
)
}
val Res.drawable.visibility: DrawableResource
  get() = visibilityResource

@delegate:ResourceContentHash(-720484756)
private val visibility_offResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:visibility_off",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/visibility_off.xml", -1L, -1L),
    )
)
}
val Res.drawable.visibility_off: DrawableResource
  get() = visibility_offResource

@delegate:ResourceContentHash(-703537425)
private val zoom_inResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:zoom_in",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/zoom_in.xml", -1L, -1L),
    )
)
}
val Res.drawable.zoom_in: DrawableResource
  get() = zoom_inResource

/**
 * This is the last declared entry. A new drawable needs three parts added together: the annotated
 * lazy delegate, the extension getter, and a matching put in the collector below. Leaving one out
 * makes the drawable reachable by property but missing from the name map, or the reverse.
 */
@delegate:ResourceContentHash(-9843115)
private val zoom_outResource: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:zoom_out",
    items = setOf(
      ResourceItem(setOf(), "${resourcePathPrefix}drawable/zoom_out.xml", -1L, -1L),
    )
)
}
val Res.drawable.zoom_out: DrawableResource
  get() = zoom_outResource
/**
 * This is an opt-in marker from the Compose resources library, so any caller must opt in to
 * InternalResourceApi before it can invoke this function.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each put reads a getter, which runs that entry's lazy initializer if it has not run yet, so
  // every entry exists once this function returns. The function adds or replaces 37 keys and
  // leaves any other keys in the map untouched. A second call on the same map stores the same
  // objects again, because each lazy value is created only once.
  map.put("_00_icon_source", Res.drawable._00_icon_source)
  // The keys "appIcon" and "appicon" differ only in case. Both survive in a map whose key
  // comparison is case-sensitive, as with ordinary String keys, and each maps to its own
  // DrawableResource.
  map.put("appIcon", Res.drawable.appIcon)
  map.put("appicon", Res.drawable.appicon)
  map.put("arrow_back", Res.drawable.arrow_back)
  map.put("arrow_drop_down", Res.drawable.arrow_drop_down)
  map.put("card_travel", Res.drawable.card_travel)
  map.put("change_history", Res.drawable.change_history)
  map.put("chevron_left", Res.drawable.chevron_left)
  map.put("chevron_right", Res.drawable.chevron_right)
  map.put("close", Res.drawable.close)
  map.put("draft", Res.drawable.draft)
  map.put("file_export", Res.drawable.file_export)
  map.put("file_open", Res.drawable.file_open)
  map.put("filter_alt", Res.drawable.filter_alt)
  map.put("fit_screen", Res.drawable.fit_screen)
  map.put("flight_takeoff", Res.drawable.flight_takeoff)
  map.put("folder", Res.drawable.folder)
  map.put("folder_off", Res.drawable.folder_off)
  map.put("folder_open", Res.drawable.folder_open)
  // The map value for header_graphics is the PNG-backed entry. The map keeps only the name and the
  // DrawableResource, so the format is known only from the path inside its ResourceItem.
  map.put("header_graphics", Res.drawable.header_graphics)
  map.put("help", Res.drawable.help)
  map.put("lock", Res.drawable.lock)
  map.put("lock_open", Res.drawable.lock_open)
  map.put("menu", Res.drawable.menu)
  map.put("menu_book", Res.drawable.menu_book)
  map.put("new_releases", Res.drawable.new_releases)
  map.put("news", Res.drawable.news)
  map.put("preview_off", Res.drawable.preview_off)
  map.put("rotate_left", Res.drawable.rotate_left)
  map.put("rotate_right", Res.drawable.rotate_right)
  map.put("save", Res.drawable.save)
  map.put("search", Res.drawable.search)
  map.put("settings", Res.drawable.settings)
  map.put("visibility", Res.drawable.visibility)
  map.put("visibility_off", Res.drawable.visibility_off)
  map.put("zoom_in", Res.drawable.zoom_in)
  // This is the final put. The calls follow the same order as the declarations above, so comparing
  // the two lists line by line shows whether an entry is missing from either one.
  map.put("zoom_out", Res.drawable.zoom_out)
}
