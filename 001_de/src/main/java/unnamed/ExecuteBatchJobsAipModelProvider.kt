/*
 * Supplies an AIPModel from Koin as a Function0, resolving it only when the function is called.
 */
package unnamed

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ExecuteBatchJobsAipModelProvider(injector: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) : Function0<Any?> {
    override fun invoke(): Any? {
        return injector.let {
            // A KoinScopeComponent injector resolves from its own scope; any other injector
            // resolves from the root scope, with the same qualifier and parameters either way.
            if(it is KoinScopeComponent) it.scope.get<AIPModel>(qualifier, parameters)
            else it.getKoin().scopeRegistry.rootScope.get<AIPModel>(qualifier, parameters)
        }
    }

    private val injector: KoinComponent = injector
    private val parameters: (() -> ParametersHolder)? = parameters
    private val qualifier: Qualifier? = qualifier
}
