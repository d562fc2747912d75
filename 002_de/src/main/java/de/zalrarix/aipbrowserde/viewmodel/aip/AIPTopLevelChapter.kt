/*
 * Lists the six top-level AIP chapters, in declaration order.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

enum class AIPTopLevelChapter {
  GEN,
  ENR,
  AD,
  HEL,
  AIC,
  SUP,
}
