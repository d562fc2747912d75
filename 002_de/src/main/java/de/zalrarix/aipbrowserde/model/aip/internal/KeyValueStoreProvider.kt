/*
 * Supplies the KeyValueStore on demand and looks it up through Koin with the given qualifier and
 * parameters on every invoke. The result is typed as Any, so a caller has to cast it before use.
 * The receiver's kind decides which Koin scope answers.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.core.store.KeyValueStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [KeyValueStore] from the component's own scope, or from Koin's root scope otherwise.
 */
class KeyValueStoreProvider(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<Any> {
    override fun invoke(): Any {
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get(KeyValueStore::class, qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(KeyValueStore::class, qualifier, parameters)
        }
    }
}
