/*
 * Bridges one BLE advertiser to React Native JavaScript under the name RNQuuppaModule. The wrapped
 * advertiser keeps the tag ID, transmit power and advertise mode between calls, so values stored
 * by setTxPower and setAdvMode stay on it for later calls. Each method settles its promise: it
 * rejects with code "99" on bad input, and with the advertiser's reason when the start or stop
 * callbacks report failure.
 */
package com.velnelio.ble.quuppa

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class QuuppaAdvertiserModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val advertiser = RNQuuppaModule(reactContext.applicationContext, "123456789012")


    /**
     * JavaScript receives every AdvTxPower name mapped to its level and every AdvMode name mapped
     * to its value, all in one flat map; a name shared by both enums would keep the AdvMode entry.
     */
    override fun getConstants(): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()
        map.putAll(RNQuuppaModule.AdvTxPower.values().associate { it.name to it.level })
        map.putAll(RNQuuppaModule.AdvMode.values().associate { it.name to it.value })
        return map
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isBluetoothSupported(): Boolean {
        return advertiser.isBluetoothSupported()
    }

    @ReactMethod
    fun startAdvertise(tag: String, promise: Promise) {
        // The tag must be exactly six space-separated groups of two hex digits. The spaces are
        // stripped before the value becomes a TagID.
        val split = tag.split(" ")
        // Example: "0A 1b 2C 3d 4E 5f" passes and becomes "0A1b2C3d4E5f", while "0A1B2C3D4E5F"
        // splits into one piece and is rejected.
        if (split.size != 6 || split.any { !it.matches(Regex("[0-9A-Fa-f]{2}")) }) {
            promise.reject("99", "start advertise failed cause: INVALID_TAG_FORMAT")
            return
        }
        advertiser.tagID = RNQuuppaModule.TagID(tag.replace(" ", ""), false)
        advertiser.startDFPacketAdv({
            promise.resolve(null)
        }, { reason ->
            promise.reject("$reason", "start advertise failed cause:${advertiser.getAdvertiseFailedMessage(reason)}")
        })
    }

    @ReactMethod
    fun stopAdvertise(promise: Promise) {
        advertiser.stopDFPacketAdv({
            promise.resolve(null)
        }, { reason ->
            promise.reject("$reason", "start advertise failed cause:${advertiser.getAdvertiseFailedMessage(reason)}")
        })
    }

    @ReactMethod
    fun setTxPower(txpower: Int, promise: Promise) {
        // A code with no matching level gives null and a rejection, and the previously set power
        // stays unchanged.
        val adv = RNQuuppaModule.AdvTxPower.getLevel(txpower)
        if (adv == null) {
            promise.reject("99", "Bad TxPower param : $txpower")
        } else {
            advertiser.advertiseTxPower = adv
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun setAdvMode(mode: Int, promise: Promise) {
        val adv = RNQuuppaModule.AdvMode.getMode(mode)
        if (adv == null) {
            promise.reject("99", "Bad AdvMode param : $mode")
        } else {
            advertiser.advertiseMode = adv
            promise.resolve(null)
        }
    }

    override fun getName(): String = "RNQuuppaModule"
}
