/*
 * Each selector carries a fixed lowercase, hyphenated string exposed as asFileNamePart.
 */
package de.zalrarix.aipbrowserde.model.aip.internal.meta

// sub-set of pages
enum class PageTypeSelector( val asFileNamePart: String) {
	AllPages( "all-pages" ),
	AerodromePages( "aerodrome-pages" ),
	ChartPages( "chart-pages" )
}
