/*
 * Resolves an AppModel from Koin each time it is invoked, so the lookup is deferred until a caller
 * needs the value.
 */
package unnamed

import de.zalrarix.aipbrowserde.AppModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppNameAppModelProvider(injector: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) : Function0<Any?> {
    override fun invoke(): Any? {
        return injector.let {
            // Scoped components resolve from their own scope; others fall back to their Koin
            // instance's root scope.
            if(it is KoinScopeComponent) it.scope.get<AppModel>(qualifier, parameters)
            else it.getKoin().scopeRegistry.rootScope.get<AppModel>(qualifier, parameters)
        }
    }

    private val injector: KoinComponent = injector
    private val parameters: (() -> ParametersHolder)? = parameters
    private val qualifier: Qualifier? = qualifier
}
