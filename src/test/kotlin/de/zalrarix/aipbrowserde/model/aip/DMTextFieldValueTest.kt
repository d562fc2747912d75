package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.core.gis.DMSFormat
import de.zalrarix.core.gis.DMSFormatter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DMTextFieldValueTest {
    private val lonField = DMTextFieldValue(DMSFormatter(DMSFormat.III, 0, 3), 8.5, { it in -180.0..180.0 })

    @Test
    fun `a longitude shows as degrees, minutes, seconds and typed text is parsed and checked`() {
        assertEquals("008°30'00\"", lonField.stateFlow.value.stringValue)

        lonField.stateFlow.value.stringValue = "-13°24'36\""
        assertEquals(-13.41, lonField.stateFlow.value.value!!, 1e-9)
        assertTrue(lonField.stateFlow.value.isValid)

        lonField.stateFlow.value.stringValue = "190°00'00\""
        assertFalse(lonField.stateFlow.value.isValid())
        lonField.stateFlow.value.stringValue = "13°61'00\""
        assertFalse(lonField.stateFlow.value.isValid)
    }

    @Test
    fun `an int field with empty or broken text is invalid`() {
        val field = IntTextFieldValue(null) { it != null && it > 0 }
        assertEquals("", field.stateFlow.value.stringValue)
        assertFalse(field.stateFlow.value.isValid)
        field.stateFlow.value.stringValue = "50000"
        assertTrue(field.stateFlow.value.isValid)
        field.stateFlow.value.stringValue = "5x"
        assertFalse(field.stateFlow.value.isValid)
    }
}
