/*
 * Resolves an AIPModel through Koin on each invocation, using the injector's scope if it is scoped
 * and the root scope otherwise.
 */
package unnamed

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ExportTripKitAipModelProvider(injector: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) : Function0<Any?> {
    override fun invoke(): Any? {
        return injector.let {
            if(it is KoinScopeComponent) it.scope.get<AIPModel>(qualifier, parameters)
            else it.getKoin().scopeRegistry.rootScope.get<AIPModel>(qualifier, parameters)
        }
    }

    private val injector: KoinComponent = injector
    /**
     * Optional factory for injection parameters; it is handed to Koin as a function and is not
     * called here.
     */
    private val parameters: (() -> ParametersHolder)? = parameters
    private val qualifier: Qualifier? = qualifier
}
