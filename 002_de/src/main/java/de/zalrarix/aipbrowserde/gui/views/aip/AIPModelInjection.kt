package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.aipbrowserde.model.aip.AIPModel

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/* Resolves the AIPModel from the receiver's own scope, or from Koin's root scope
 * if the receiver has no scope of its own.
 */
class AIPModelInjection(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> AIPModel {
    /**
     * Resolves again on every call, since nothing is cached here.
     */
    override operator fun invoke(): AIPModel {
        // The smart cast lets the receiver's own scope be used directly.
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get(qualifier = qualifier, parameters = parameters)
        } else {
            // Components without a scope fall back to the root scope with the same qualifier and
            // parameters.
            receiver.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
        }
    }
}
