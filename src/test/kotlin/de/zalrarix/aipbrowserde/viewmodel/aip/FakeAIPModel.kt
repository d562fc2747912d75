/*
 * Builds an AIPModel from a JDK dynamic proxy, so view-model tests need no real model.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * An AIPModel for view-model tests: its state is a MutableStateFlow the test sets, and every other
 * call is recorded (name and arguments) and answered by [answers] (default: Unit/null/empty list).
 */
class FakeAIPModel(
    initialState: AIPModelState,
    private val answers: (name: String, args: List<Any?>) -> Any? = { _, _ -> null }
) {
    val state = MutableStateFlow(initialState)
    val calls = mutableListOf<Pair<String, List<Any?>>>()

    // aipModelState is reached through its getter getAipModelState and returns the test's flow.
    // hashCode, equals and toString are answered directly and are not recorded.
    val model: AIPModel = Proxy.newProxyInstance(
        AIPModel::class.java.classLoader, arrayOf(AIPModel::class.java)
    ) { _, method, args ->
        val arguments = args?.toList() ?: emptyList()
        when (method.name) {
            "getAipModelState" -> state
            "hashCode" -> System.identityHashCode(this)
            "equals" -> arguments[0] === this
            "toString" -> "FakeAIPModel"
            else -> {
                calls += method.name to arguments
                // Without an answer, List returns give an empty list, void gives null, Any gives
                // Unit and every other type gives null.
                answers(method.name, arguments) ?: when (method.returnType) {
                    List::class.java -> emptyList<Any>()
                    Void.TYPE -> null
                    else -> if (method.returnType == Any::class.java) Unit else null
                }
            }
        }
    } as AIPModel
}

/**
 * A reference whose ids derive from the title; for example, "Root" gives id ref-Root and child id
 * child-Root.
 */
fun reference(title: String, isFolder: Boolean = true) =
    AIPReference("ref-$title", null, "child-$title", 0, title, title, isFolder, null)
