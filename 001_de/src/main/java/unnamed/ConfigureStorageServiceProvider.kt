/*
 * Looks up a StorageService through Koin whenever invoked; nothing is cached here, so every call
 * goes back to the container.
 */
package unnamed

import de.zalrarix.system.StorageService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ConfigureStorageServiceProvider(injector: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) : Function0<Any?> {
    override fun invoke(): Any? {
        // The scope check is made at call time, not at construction.
        return injector.let {
            // Non-scoped injectors reach the root scope through their Koin instance's scope
            // registry.
            if(it is KoinScopeComponent) it.scope.get<StorageService>(qualifier, parameters)
            else it.getKoin().scopeRegistry.rootScope.get<StorageService>(qualifier, parameters)
        }
    }

    private val injector: KoinComponent = injector
    private val parameters: (() -> ParametersHolder)? = parameters
    private val qualifier: Qualifier? = qualifier
}
