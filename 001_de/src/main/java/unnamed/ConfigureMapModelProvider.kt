/*
 * Wraps a Koin lookup of MapModel as a no-argument function whose result is typed Any?, so callers
 * must cast it.
 */
package unnamed

import de.zalrarix.aipbrowserde.model.MapModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ConfigureMapModelProvider(injector: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) : Function0<Any?> {
    override fun invoke(): Any? {
        return injector.let {
            // Prefers the injector's own scope when it has one, else the root scope; both receive
            // the same qualifier and parameters.
            if(it is KoinScopeComponent) it.scope.get<MapModel>(qualifier, parameters)
            else it.getKoin().scopeRegistry.rootScope.get<MapModel>(qualifier, parameters)
        }
    }

    private val injector: KoinComponent = injector
    private val parameters: (() -> ParametersHolder)? = parameters
    private val qualifier: Qualifier? = qualifier
}
