package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.core.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent

class AIPModelImpl : AIPModel, KoinComponent {

    companion object {
        private val log = Logger.forCompanionOf<AIPModelImpl>()
    }

    private val _aipModelState = MutableStateFlow(AIPModelState())

    private var needsInitialization = true
    private var coroutineScope: CoroutineScope? = null

    override fun initialize(sendToBackground: Boolean) {
        if (needsInitialization) {
            // The flag is cleared before any work starts, so a second call made while background
            // initialization is still running also takes the error branch.
            needsInitialization = false
            // Initialized is published before core initialization has run, in both modes.
            _aipModelState.update { state -> state.copy(initialized = true) }

            if (sendToBackground) {
                // start initialization in the background and leave immediately
                coroutineScope!!.launch {
                    // perform core initialization first
                    doCoreInitialize()

                    // continue with post-initialization as soon as possible
                    doPostInitialize()
                }
            }
            else {
                // The caller is blocked until core initialization completes, and only then is
                // post-initialization launched.
                runBlocking {
                    // perform core initialization synchronously
                    doCoreInitialize()
                }

                // start post-initialization in the background as soon as possible
                coroutineScope!!.launch {
                    doPostInitialize()
                }
            }
        }
        else {
            log.error() { "Unintended re-initialization of AIP model." }
        }
    }
}
