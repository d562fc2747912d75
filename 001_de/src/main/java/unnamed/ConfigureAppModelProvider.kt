/*
 * Defers resolution of an AppModel until invoked, repeating the Koin lookup with the stored
 * qualifier and parameters on every call.
 */
package unnamed

import de.zalrarix.aipbrowserde.AppModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ConfigureAppModelProvider(injector: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) : Function0<Any?> {
    override fun invoke(): Any? {
        return injector.let {
            // The scope chosen depends on the injector: its own scope if it is a
            // KoinScopeComponent, otherwise the root scope.
            if(it is KoinScopeComponent) it.scope.get<AppModel>(qualifier, parameters)
            else it.getKoin().scopeRegistry.rootScope.get<AppModel>(qualifier, parameters)
        }
    }

    private val injector: KoinComponent = injector
    private val parameters: (() -> ParametersHolder)? = parameters
    private val qualifier: Qualifier? = qualifier
}
