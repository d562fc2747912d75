package unnamed

import de.zalrarix.aipbrowserde.AppModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * The parameters factory, when present, runs at lookup time; a null qualifier or factory is
 * forwarded unchanged to the AppModel lookup.
 */
public class StopAppModelInjector(
    private val inject: KoinComponent, private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<Any?> {
    // Resolves from the component's own scope if it has one, otherwise from the root scope.
    override fun invoke(): Any? = if (inject is KoinScopeComponent) inject.scope.get<AppModel>(qualifier,
        parameters) else inject.getKoin().scopeRegistry.rootScope.get<AppModel>(qualifier, parameters)
}
