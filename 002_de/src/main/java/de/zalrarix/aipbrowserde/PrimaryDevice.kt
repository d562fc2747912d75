/*
 * Lists the input kinds a build may treat as primary, touch or pointer.
 */
package de.zalrarix.aipbrowserde

enum class PrimaryDevice {
    TOUCH, POINTER
}
