package unnamed

import de.zalrarix.aipbrowserde.AppModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lookup of AppModel happens on every invoke rather than at construction, so the object is found
 * in whatever scope exists at call time.
 */
public class StartAppModelInjector(
    private val inject: KoinComponent, private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<Any?> {
    // Resolves from the component's own scope if it has one, otherwise from the root scope.
    override fun invoke(): Any? = if (inject is KoinScopeComponent) inject.scope.get<AppModel>(qualifier,
        parameters) else inject.getKoin().scopeRegistry.rootScope.get<AppModel>(qualifier, parameters)
}
