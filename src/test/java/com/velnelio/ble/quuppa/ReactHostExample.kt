/*
 * Runs one scripted session against the module and prints each call's promise outcome, the 0xC7
 * manufacturer data and whether any advertisement is active; it asserts nothing, so it passes
 * unless a call throws.
 */
package com.velnelio.ble.quuppa

import android.app.Application
import android.bluetooth.BluetoothManager
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Does React Native's part as the host: registers the package and calls the module as JavaScript
 * would. Run it with: mvn -B -q test -Dtest=ReactHostExample
 */
@RunWith(RobolectricTestRunner::class)
class ReactHostExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as Application
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val module = QuuppaAdvertiserPackage().createNativeModules(BridgeReactContext(app))
            .first { it.name == "RNQuuppaModule" } as QuuppaAdvertiserModule
        println("constants: ${module.constants}")
        println("isBluetoothSupported: ${module.isBluetoothSupported()}")

        fun call(what: String, job: (RecordingPromise) -> Unit) {
            val promise = RecordingPromise()
            job(promise)
            // Drains the main looper so asynchronous results and the advertiser state are settled
            // before printing.
            ShadowLooper.idleMainLooper()
            val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
            val data = advertiser.lastAdvertisingData?.manufacturerSpecificData?.get(0xC7)
            println("$what: ${promise.settled}")
            println("  broadcast data: ${data?.joinToString(" ") { "%02X".format(it) }}")
            println("  advertising: ${advertiser.advertisementRequestCount > 0}")
        }
        call("startAdvertise(\"12 34 56 78 9A BC\")") { module.startAdvertise("12 34 56 78 9A BC", it) }
        // The raw 1 is the value of ADVERTISE_TX_POWER_LOW, as it is of ADVERTISE_MODE_BALANCED on
        // the next line.
        call("setTxPower(ADVERTISE_TX_POWER_LOW)") { module.setTxPower(1, it) }
        call("setAdvMode(ADVERTISE_MODE_BALANCED)") { module.setAdvMode(1, it) }
        // Unlike the other calls, this address is not six space-separated pairs, so its printed
        // outcome shows how malformed input is answered.
        call("startAdvertise(\"12345\")") { module.startAdvertise("12345", it) }
        call("stopAdvertise()") { module.stopAdvertise(it) }
    }
}
