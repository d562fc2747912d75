/*
 * Enumerates the three platforms: Desktop, Android and iOS.
 */
package de.zalrarix.aipbrowserde

enum class Target { Desktop, Android, iOS; }
