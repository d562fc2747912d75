/*
 * Produces a MasterModel on demand by asking Koin for it, choosing the scope from the kind of
 * injector it was given.
 */
package unnamed

import de.zalrarix.aipbrowserde.model.MasterModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ConfigureMasterModelProvider(injector: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) : Function0<Any?> {
    override fun invoke(): Any? {
        return injector.let {
            // Qualifier and parameter factory are passed through as stored, including when either
            // is null.
            if(it is KoinScopeComponent) it.scope.get<MasterModel>(qualifier, parameters)
            else it.getKoin().scopeRegistry.rootScope.get<MasterModel>(qualifier, parameters)
        }
    }

    private val injector: KoinComponent = injector
    private val parameters: (() -> ParametersHolder)? = parameters
    private val qualifier: Qualifier? = qualifier
}
