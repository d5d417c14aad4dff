/*
 * Checks simpleCRC against a fixed value for the ASCII digits, and that stream input and chaining
 * two chunks through a seed both reproduce the whole-array CRC.
 */
package com.velnelio.ble.quuppa

import org.junit.Assert.assertEquals
import org.junit.Test

class CRC8Test {
    private val check = "123456789".toByteArray()

    @Test
    fun knownCheckValue() {
        assertEquals(0x94.toByte(), simpleCRC(check))
    }

    @Test
    fun streamAndChunksGiveTheCRCOfTheWhole() {
        assertEquals(simpleCRC(check), simpleCRC(check.inputStream()))
        assertEquals(simpleCRC(check), simpleCRC(check.copyOfRange(4, 9), simpleCRC(check.copyOfRange(0, 4))))
    }
}
