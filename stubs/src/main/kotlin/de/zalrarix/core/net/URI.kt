// A replacement for the maker's de.zalrarix.core.net.URI: java.net.URI.
package de.zalrarix.core.net

typealias URI = java.net.URI
