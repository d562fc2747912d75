package de.zalrarix.aipbrowserde

/**
 * The base URL of each outside server, each overridable by the system property named beside it (e.g.
 * `-Daipbrowserde.aipUrl=http://127.0.0.1:8080`). Read on every access; no trailing slash.
 */
object ServerUrls {
    /** The AIP web site; `/BasicVFR` and `/BasicIFR` follow. */
    val aip: String get() = System.getProperty("aipbrowserde.aipUrl") ?: "https://aip.dfs.de"
    /** The OpenData metadata files; `/VFR/…` and `/IFR/…` follow. */
    val openData: String get() = System.getProperty("aipbrowserde.openDataUrl") ?: "https://vendor.example/OpenData/AIPBrowserDE/V2"
    /** App data and notification JSON. */
    val app: String get() = System.getProperty("aipbrowserde.appUrl") ?: "https://vendor.example/products/AIPBrowserDE"
    /** The update feed (`latest-linux.yml`). */
    val update: String get() = System.getProperty("aipbrowserde.updateUrl") ?: "https://vendor.example/products/AIPBrowserDE/releases"
    /** The NfL site; `/basic/scripts/stub/startApplication.php` follows. */
    val nfl: String get() = System.getProperty("aipbrowserde.nflUrl") ?: "https://nfl.dfs.de"
    /** Map tiles; `${mapTilesUrl}` in the map configuration's URL templates. */
    val mapTiles: String get() = System.getProperty("aipbrowserde.mapTilesUrl") ?: "https://tile.openstreetmap.org"
    /** Satellite map tiles; `${mapSatelliteTilesUrl}` in the map configuration's URL templates. */
    val mapSatelliteTiles: String get() = System.getProperty("aipbrowserde.mapSatelliteTilesUrl") ?: "https://api.mapbox.com/v4/mapbox.satellite"
}
