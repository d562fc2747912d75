// A replacement for the maker's library de.zalrarix.core.logging, written from the program's callers:
// loggers with lazy messages over slf4j (slf4j-simple is the backend).
package de.zalrarix.core.logging

import org.slf4j.LoggerFactory

/** Hands out slf4j loggers; the slf4j-simple settings are read when its first logger is made. */
class KotlinLoggerFactory {
    fun getLogger(name: String): org.slf4j.Logger = LoggerFactory.getLogger(name)
}

@Volatile
private var registeredFactory: KotlinLoggerFactory? = null

/** True while no factory is registered yet. */
val canRegisterLoggerFactory: Boolean
    get() = registeredFactory == null

fun registerLoggerFactory(factory: KotlinLoggerFactory) {
    registeredFactory = factory
}

/**
 * Loggers are made before the factory is registered, so each binds to its slf4j logger at its first
 * message; a message before any registration registers the default factory.
 */
class Logger internal constructor(private val name: String) {
    private val delegate: org.slf4j.Logger by lazy {
        (registeredFactory ?: KotlinLoggerFactory().also { registerLoggerFactory(it) }).getLogger(name)
    }

    fun debug(msg: () -> Any?) {
        if (delegate.isDebugEnabled) delegate.debug(msg().toString())
    }

    fun info(msg: () -> Any?) {
        if (delegate.isInfoEnabled) delegate.info(msg().toString())
    }

    fun warn(msg: () -> Any?) {
        if (delegate.isWarnEnabled) delegate.warn(msg().toString())
    }

    fun error(throwable: Throwable? = null, msg: () -> Any?) {
        if (delegate.isErrorEnabled) delegate.error(msg().toString(), throwable)
    }
}

/** A logger named after the calling class (for a top-level call: the file's class, e.g. `AppModelKt`). */
fun logging(): Logger =
    Logger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).callerClass.name.substringBefore('$'))
