/*
 * Registers AppModel as a Koin singleton, built from the KeyValueStore already in the graph.
 */
package de.zalrarix.aipbrowserde.gui

import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.core.store.KeyValueStore
import org.koin.dsl.module

val guiModule = module {
    single { AppModel(get<KeyValueStore>()) }

}
