/*
 * Computes a bitwise CRC-8 over a byte array or a whole input stream, starting from a
 * caller-supplied register so a result can seed the next call; the stream overload reads
 * everything into memory first.
 */
package com.velnelio.ble.quuppa

import java.io.InputStream
import kotlin.experimental.and
import kotlin.experimental.xor

private const val INITIAL_REGISTER_VALUE: Byte = 0

fun simpleCRC(stream: InputStream, register: Byte = INITIAL_REGISTER_VALUE): Byte {
    return simpleCRC(stream.readBytes(), register)
}

// Bitwise MSB-first CRC-8 with polynomial 0x97
fun simpleCRC(buffer: ByteArray, register: Byte = INITIAL_REGISTER_VALUE): Byte {
    var poly = 0x97.toByte()
    var crc = register
    buffer.forEach {
        crc = crc.xor(it)
        repeat(8) {
            // toInt sign-extends the byte, but toByte keeps only the low eight bits, so the bit
            // shifted out of the top is dropped.
            crc = if (crc and 0b10000000.toByte() != 0.toByte()) {
                (crc.toInt().shl(1))
                    .xor(poly.toInt())
                    .toByte()
            } else {
                crc.toInt().shl(1).toByte()
            }
        }
    }
    return crc
}
