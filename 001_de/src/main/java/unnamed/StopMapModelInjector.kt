package unnamed

import de.zalrarix.aipbrowserde.model.MapModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Implements Function0 so it can stand in for a no-argument lambda; nothing is cached, so every
 * invoke performs a fresh MapModel lookup.
 */
public class StopMapModelInjector(
    private val inject: KoinComponent, private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<Any?> {
    // Resolves from the component's own scope if it has one, otherwise from the root scope.
    override fun invoke(): Any? = if (inject is KoinScopeComponent) inject.scope.get<MapModel>(qualifier,
        parameters) else inject.getKoin().scopeRegistry.rootScope.get<MapModel>(qualifier, parameters)
}
