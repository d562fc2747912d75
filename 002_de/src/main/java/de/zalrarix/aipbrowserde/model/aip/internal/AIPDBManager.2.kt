package de.zalrarix.aipbrowserde.model.aip.internal
