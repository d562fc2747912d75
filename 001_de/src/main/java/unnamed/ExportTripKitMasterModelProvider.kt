/*
 * Turns a Koin lookup of MasterModel into a callable that returns Any?, performing the lookup
 * again on every invoke.
 */
package unnamed

import de.zalrarix.aipbrowserde.model.MasterModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ExportTripKitMasterModelProvider(injector: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) : Function0<Any?> {
    override fun invoke(): Any? {
        return injector.let {
            // A type check on the injector decides the scope at each call: its own scope for a
            // KoinScopeComponent, the root scope otherwise.
            if(it is KoinScopeComponent) it.scope.get<MasterModel>(qualifier, parameters)
            else it.getKoin().scopeRegistry.rootScope.get<MasterModel>(qualifier, parameters)
        }
    }

    private val injector: KoinComponent = injector
    private val parameters: (() -> ParametersHolder)? = parameters
    private val qualifier: Qualifier? = qualifier
}
