/*
 * Fetches a StorageService from Koin when called, deferring the lookup to the moment the holder of
 * this function invokes it.
 */
package unnamed

import de.zalrarix.system.StorageService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InitializeStorageServiceProvider(injector: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) : Function0<Any?> {
    override fun invoke(): Any? {
        return injector.let {
            // Scoped injectors use their own scope, other injectors the root scope; the qualifier
            // may be null and is passed as is.
            if(it is KoinScopeComponent) it.scope.get<StorageService>(qualifier, parameters)
            else it.getKoin().scopeRegistry.rootScope.get<StorageService>(qualifier, parameters)
        }
    }

    private val injector: KoinComponent = injector
    private val parameters: (() -> ParametersHolder)? = parameters
    private val qualifier: Qualifier? = qualifier
}
