// A replacement for the maker's de.zalrarix.mpcore library: a root context that keeps one instance per service class.
package de.zalrarix.mpcore.boot.injection

import kotlin.reflect.KClass

class InjectorContext internal constructor() {
    private val instances = HashMap<KClass<*>, Any>()

    /** The context's instance of [type], made by [create] on first use. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> instance(type: KClass<T>, create: () -> T): T = instances.getOrPut(type, create) as T
}

class Injector private constructor() {
    private val rootContext = InjectorContext()

    fun rootContext(): InjectorContext = rootContext

    companion object {
        private val injector = Injector()

        fun get(): Injector = injector
    }
}
