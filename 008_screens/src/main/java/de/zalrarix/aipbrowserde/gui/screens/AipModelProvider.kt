/*
 * Supplies an AIPModel from Koin each time it is invoked, so an instance can serve as the
 * initializer of a lazy delegate.
 */
package de.zalrarix.aipbrowserde.gui.screens

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AipModelProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AIPModel {

    override fun invoke(): AIPModel {

        // A scope component resolves from its own scope; any other component falls back to the
        // root scope of its Koin instance, with the same qualifier and parameters.
        val model = if (component is KoinScopeComponent)
            component.scope.get<AIPModel>(
                qualifier = qualifier,
                parameters = parameters
            )

        else
            component.getKoin().scopeRegistry.rootScope.get<AIPModel>(
                qualifier = qualifier,
                parameters = parameters
            )

        return model

    }

}
