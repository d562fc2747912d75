package unnamed

import de.zalrarix.aipbrowserde.model.MasterModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolution of MasterModel is deferred until invoke, so the supplied component's scope need only
 * be ready when the function is called.
 */
public class StopMasterModelInjector(
    private val inject: KoinComponent, private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<Any?> {
    // Resolves from the component's own scope if it has one, otherwise from the root scope.
    override fun invoke(): Any? = if (inject is KoinScopeComponent) inject.scope.get<MasterModel>(qualifier,
        parameters) else inject.getKoin().scopeRegistry.rootScope.get<MasterModel>(qualifier, parameters)
}
