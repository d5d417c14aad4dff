/*
 * Builds two kinds of manufacturer-specific BLE advertisement payloads from a 12-hex-digit tag id,
 * and starts or stops them through the Android advertiser. Each stream, data packet and DF packet,
 * has its own ReentrantLock, running flag and reused DFAdvertiseCallback. A start method stops its
 * stream first if it is running, installs the caller's callbacks, builds the bytes and hands them
 * to startAdvertising, whose result sets the flag. Asynchronous failures clear the flag again
 * through the wrapper installed in start. Changing advertiseMode, advertiseTxPower or tagID
 * restarts only the DF stream, and only while it is running.
 */
package com.velnelio.ble.quuppa

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class RNQuuppaModule(
    context: Context,
    tagId: String,
) {
    companion object {
        private const val TAG = "RNQuuppaModule"
        /**
         * Lets getAdvertiseFailedMessage turn AdvertiseCallback error codes into readable names.
         */
        private val advertiseFaileMessage = mutableMapOf(
            AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED to "ADVERTISE_FAILED_ALREADY_STARTED",
            AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE to "ADVERTISE_FAILED_DATA_TOO_LARGE",
            AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED to "ADVERTISE_FAILED_FEATURE_UNSUPPORTED",
            AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR to "ADVERTISE_FAILED_INTERNAL_ERROR",
            AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS to "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS",
        )
    }

    enum class AdvMode(val value: Int) {
        ADVERTISE_MODE_LOW_POWER(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER),
        ADVERTISE_MODE_BALANCED(AdvertiseSettings.ADVERTISE_MODE_BALANCED),
        ADVERTISE_MODE_LOW_LATENCY(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY),
        ;

        companion object {
            /**
             * Reverse lookup from a raw AdvertiseSettings mode constant; returns null for any
             * value that matches no entry, which onStartSuccess then logs as "null".
             */
            fun getMode(value: Int): AdvMode? {
                for (mode in AdvMode.values()) {
                    if (mode.value == value) {
                        return mode
                    }
                }
                return null
            }
        }
    }

    enum class AdvTxPower(val level: Int) {
        ADVERTISE_TX_POWER_ULTRA_LOW(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW),
        ADVERTISE_TX_POWER_LOW(AdvertiseSettings.ADVERTISE_TX_POWER_LOW),
        ADVERTISE_TX_POWER_MEDIUM(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM),
        ADVERTISE_TX_POWER_HIGH(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH),
        ;

        companion object {
            /**
             * Same reverse lookup for tx power levels, returning null when no entry matches.
             */
            fun getLevel(level: Int): AdvTxPower? {
                for (txPower in AdvTxPower.values()) {
                    if (txPower.level == level) {
                        return txPower
                    }
                }
                return null
            }
        }
    }

    /**
     * Each of these setters restarts DF advertising so that a running DF stream picks up the new
     * value; the data packet stream keeps its old settings until it is started again.
     */
    var advertiseMode = AdvMode.ADVERTISE_MODE_LOW_LATENCY
        set(value) {
            field = value
            restartDFPacketAdv()
        }

    var advertiseTxPower = AdvTxPower.ADVERTISE_TX_POWER_HIGH
        set(value) {
            field = value
            restartDFPacketAdv()
        }

    data class TagID(val id: String, val isDeviceMac : Boolean)
    /**
     * Short ids are left-padded to 12 characters, e.g. "1A2B" becomes "000000001A2B"; longer ids
     * are kept as given, and createQuuppaAddress reads only their first 12 characters.
     */
    var tagID = TagID(tagId.padStart(12, '0'), false)
        set(value) {
            field = value
            restartDFPacketAdv()
        }


    private val btManager: BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val btAdapter: BluetoothAdapter? = btManager.adapter
    /**
     * Fetched on every access rather than cached, because the adapter can return a null advertiser
     * while Bluetooth is off.
     */
    private val bleAdvertiser: BluetoothLeAdvertiser? get() = btAdapter?.getBluetoothLeAdvertiser()


    fun getAdvertiseFailedMessage(failCode: Int): String {
        return advertiseFaileMessage[failCode] ?: "UNKNOWN"
    }

    fun isBluetoothSupported(): Boolean {
        // Only checks that an adapter exists, not that it is on; startAdvertising checks isEnabled
        // separately.
        return btAdapter !== null
    }

    /**
     * Returns true when the start request was issued and false when it failed synchronously. In
     * both failure branches the callback's onStartFailure is invoked directly, so the caller's
     * failure lambda runs before this method returns.
     */
    private fun startAdvertising(
        mode: AdvMode,
        txPowerLevel: AdvTxPower,
        advDataBytes: ByteArray,
        callback: AdvertiseCallback,
    ): Boolean {
        try {
            // Kotlin smart-casts btAdapter here because it is a non-null-checked val.
            if (btAdapter != null && btAdapter.isEnabled()) {
                val settings =
                    AdvertiseSettings.Builder().setAdvertiseMode(mode.value).setTxPowerLevel(
                        txPowerLevel.level
                    ).setConnectable(true).build()

                val data = AdvertiseData.Builder().setIncludeTxPowerLevel(
                    false
                ).addManufacturerData(
                    0xC7, advDataBytes
                ).build()
                bleAdvertiser?.startAdvertising(settings, data, callback)
                return true
            } else {
                Log.d(TAG, "Start Bluetooth failed. Maybe turn it on?")
                // An absent or switched-off adapter is reported as FEATURE_UNSUPPORTED.
                callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Start Bluetooth failed. ", e)
            callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR)
        }
        return false
    }

    private fun stopAdvertising(callback: AdvertiseCallback) {
        bleAdvertiser?.stopAdvertising(callback)
    }

    /**
     * One instance is reused per stream because Android identifies an advertising set by its
     * callback object, so stopAdvertising must get the same instance that startAdvertising got.
     */
    class DFAdvertiseCallback(
        var success: () -> Unit = {},
        var failure: (failCode: Int) -> Unit = {},
    ) : AdvertiseCallback() {

        fun updateCallbacks(success: () -> Unit, failure: (failCode: Int) -> Unit) {
            this.success = success
            this.failure = failure
        }

        fun resetCallbacks() {
            success = {}
            failure = {}
        }

        override fun onStartFailure(errorCode: Int) {
            Log.e(TAG, "Start broadcast failed error code: ${errorCode}")
            failure(errorCode)
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            Log.d(
                TAG,
                "DF Broadcast started with ${AdvMode.getMode(settingsInEffect.mode)}, ${
                    AdvTxPower.getLevel(settingsInEffect.txPowerLevel)
                }"
            )
            success()
        }
    }

    private val dataPacketLock = ReentrantLock()
    private var dataPacketAdvRunning = false
    private val dataPacketCallback = DFAdvertiseCallback()

    fun startDataPacketAdv(
        success: () -> Unit,
        failure: (failCode: Int) -> Unit,
    ) {
        // The lock is reentrant, so the nested stop call below and the failure wrapper can take it
        // again on the same thread, including when onStartFailure fires synchronously inside
        // startAdvertising.
        dataPacketLock.withLock {
            if (dataPacketAdvRunning) {
                stopDataPacketAdv({}) {}
            }
            // Pre-increment with wrap: the counter runs 1, 2, …, 15, then 16 is replaced by 0, so
            // it always fits the low four bits of the second payload byte.
            if (++dataPacketPktCounter > 15) {
                dataPacketPktCounter = 0
            }

            dataPacketCallback.updateCallbacks(success) {
                // Wraps the caller's failure so that a late asynchronous start failure also clears
                // the running flag.
                dataPacketLock.withLock { dataPacketAdvRunning = false }
                failure(it)
            }
            val bytes = createBytesWithQuuppaDataPacket(true, tagID, dataPacketPktCounter)

            // True only means the request was issued. The real outcome arrives later through
            // dataPacketCallback, whose failure clears the flag again.
            dataPacketAdvRunning = startAdvertising(
                advertiseMode, advertiseTxPower, bytes, dataPacketCallback
            )
        }
    }


    /**
     * Does nothing and calls neither lambda when the stream is not running.
     */
    fun stopDataPacketAdv(success: () -> Unit, failure: (failCode: Int) -> Unit) {
        dataPacketLock.withLock {
            if (dataPacketAdvRunning) {
                // The reset is followed by an update, so the callback holds the caller's lambdas
                // while stopping; stopAdvertising reports nothing back, so success is called
                // directly afterwards.
                dataPacketCallback.resetCallbacks()
                dataPacketCallback.updateCallbacks(success, failure)
                stopAdvertising(dataPacketCallback)
                dataPacketAdvRunning = false
                dataPacketCallback.resetCallbacks()
                success()
            }
        }
    }

    private var dataPacketPktCounter = 0

    private val dfPacketLock = ReentrantLock()
    private var dfPacketAdvRunning = false
    private val dfPacketCallbacks = DFAdvertiseCallback()

    fun startDFPacketAdv(
        success: () -> Unit,
        failure: (failCode: Int) -> Unit,
    ) {
        dfPacketLock.withLock {
            if (dfPacketAdvRunning) {
                stopDFPacketAdv({}) {}
            }
            dfPacketCallbacks.updateCallbacks(success) {
                dfPacketLock.withLock { dfPacketAdvRunning = false }
                failure(it)
            }
            val bytes = createBytesWithQuuppaDFPacket(tagID, advertiseMode, advertiseTxPower)

            dfPacketAdvRunning = startAdvertising(
                advertiseMode, advertiseTxPower, bytes, dfPacketCallbacks
            )
        }
    }

    fun stopDFPacketAdv(success: () -> Unit, failure: (failCode: Int) -> Unit) {
        // Unlike the data packet stop, a call while not running reports failure with
        // ADVERTISE_FAILED_INTERNAL_ERROR.
        if (dfPacketAdvRunning) {
            dfPacketLock.withLock {
                dfPacketCallbacks.updateCallbacks(success, failure)
                stopAdvertising(dfPacketCallbacks)
                dfPacketAdvRunning = false
                dfPacketCallbacks.resetCallbacks()
                success()
            }
        } else {
            val msg = "Stop broadcast failed error :dfPacketAdv is not running."
            Log.e(TAG, msg)
            failure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR)
        }
    }

    /**
     * The restart replaces the original caller's lambdas with no-ops, so those lambdas hear
     * nothing about the restarted advertisement.
     */
    private fun restartDFPacketAdv() {
        if (dfPacketAdvRunning) {
            stopDFPacketAdv({}) {}
            startDFPacketAdv({}) {}
        }
    }

    /**
     * Needs at least 12 hex characters; each pair becomes one byte, e.g. "FF" gives 255, which
     * toByte stores as -1 with the same bits. A non-hex character makes toInt(16) throw.
     */
    private fun createQuuppaAddress(tagIDStr: String): ByteArray {
        val bytes = ByteArray(6)

        bytes[0] = tagIDStr.substring(0, 2).toInt(16).toByte()
        bytes[1] = tagIDStr.substring(2, 4).toInt(16).toByte()
        bytes[2] = tagIDStr.substring(4, 6).toInt(16).toByte()
        bytes[3] = tagIDStr.substring(6, 8).toInt(16).toByte()
        bytes[4] = tagIDStr.substring(8, 10).toInt(16).toByte()
        bytes[5] = tagIDStr.substring(10, 12).toInt(16).toByte()

        return bytes
    }

    private fun createBytesWithQuuppaDataPacket(
        button1: Boolean,
        tagID: TagID,
        packetCounter: Int,
    ): ByteArray {

        // Second byte: the high nibble marks the id kind and the counter fills the low nibble,
        // e.g. counter 5 gives 0x15, or 0x25 when isDeviceMac is true.
        val bytes = listOf(
            0xF0,
            if (tagID.isDeviceMac) 0x20.or(packetCounter) else 0x10.or(packetCounter),
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0xFF,
            0x01,
            0x00,
            0x00,//button
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
        ).map { it.toByte() }.toByteArray()

        val qAddress = createQuuppaAddress(tagID.id)
        System.arraycopy(
            qAddress,
            0,
            bytes,
            2,
            6
        ) // index 2-7の6バイトは、Quuppaのアドレス

        // Sets bit 0 of index 11; every call in this class passes true.
        if (button1) {
            bytes[11] = bytes[11].toInt().or(0x01).toByte()
        }

        return bytes
    }

    private fun createBytesWithQuuppaDFPacket(
        tagID: TagID,
        mode: AdvMode,
        power: AdvTxPower,
    ): ByteArray {
        // 0x10 / 0x20 (isDeviceMac) + txPower * 4 + advMode
        val config = (if (tagID.isDeviceMac) 0x20 else 0x10).or(4 * power.level).or(mode.value)

        val DFPacketStructure = listOf(
            1,
            33,
            config,
            // Quuppaのアドレスで上書きされる
            1, 2, 3, 4, 5, 6,
            // index 9 はCRCで上書きされる
            0xB4,
            0x67, 0xF7, 0xDB, 0x34, 0xC4, 0x03, 0x8E,
            0x5C, 0x0B, 0xAA, 0x97, 0x30, 0x56, 0xE6
        )


        // The payload is 24 bytes long. Each Int is truncated to its low byte, so 0xB4 and the
        // like become negative Byte values with the same bits.
        val bytes = DFPacketStructure.map { it.toByte() }.toByteArray()

        val qAddr = createQuuppaAddress(tagID.id)
        System.arraycopy(
            qAddr,
            0,
            bytes,
            3,
            qAddr.size
        ) // index 3-8の6バイトは、Quuppaのアドレス

        // The slice covers the config byte and the six address bytes, so it must run after the
        // arraycopy; simpleCRC's result then replaces the placeholder at index 9.
        val crcTargetData = bytes.slice(1..8).toByteArray()
        val crc = simpleCRC(crcTargetData)
        bytes[9] = crc

        return bytes
    }
}
