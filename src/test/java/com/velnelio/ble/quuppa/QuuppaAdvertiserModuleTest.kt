/*
 * Drives QuuppaAdvertiserModule through Robolectric's Bluetooth shadows. Each test builds the
 * module through its package, calls a promise method and drains the main looper. It then reads the
 * promise outcome, plus the shadow advertiser's last manufacturer data and active request count.
 * Setup enables the adapter, so a test that needs it off switches it off itself. The expected byte
 * strings pin the exact packet layout, so any change to packet building shows up here.
 */
package com.velnelio.ble.quuppa

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseSettings
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReactMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class QuuppaAdvertiserModuleTest {
    private lateinit var adapter: BluetoothAdapter
    private lateinit var module: QuuppaAdvertiserModule

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        module = QuuppaAdvertiserPackage().createNativeModules(BridgeReactContext(app))
            .first { it.name == "RNQuuppaModule" } as QuuppaAdvertiserModule
    }

    /**
     * Returns only the part before the first colon, so "rejected 99: some message" becomes
     * "rejected 99" and the message text can change freely; null means the promise never settled.
     */
    private fun call(job: (RecordingPromise) -> Unit): String? {
        val promise = RecordingPromise()
        job(promise)
        // Lets callbacks posted to the main looper run, so a promise settled asynchronously is
        // settled before it is read.
        ShadowLooper.idleMainLooper()
        return promise.settled?.substringBefore(':')
    }

    private fun air(): ShadowBluetoothLeAdvertiser = shadowOf(adapter.bluetoothLeAdvertiser)

    /**
     * Formats the bytes stored under manufacturer id 0xC7 as upper-case hex pairs, so bytes 1 and
     * 33 give "01 21"; null when nothing was advertised.
     */
    private fun broadcast(): String? =
        air().lastAdvertisingData?.manufacturerSpecificData?.get(0xC7)?.joinToString(" ") { "%02X".format(it) }

    private fun start() = assertEquals("resolved", call { module.startAdvertise("12 34 56 78 9A BC", it) })

    @Test
    fun packageRegistersOneModuleAndNoViewManagers() {
        val context = BridgeReactContext(RuntimeEnvironment.getApplication())
        val modules = QuuppaAdvertiserPackage().createNativeModules(context)
        assertEquals(listOf("RNQuuppaModule"), modules.map { it.name })
        assertTrue(QuuppaAdvertiserPackage().createViewManagers(context).isEmpty())
    }

    @Test
    fun constantsMapNamesToAndroidValues() {
        val expected = mapOf(
            "ADVERTISE_TX_POWER_ULTRA_LOW" to AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW,
            "ADVERTISE_TX_POWER_LOW" to AdvertiseSettings.ADVERTISE_TX_POWER_LOW,
            "ADVERTISE_TX_POWER_MEDIUM" to AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM,
            "ADVERTISE_TX_POWER_HIGH" to AdvertiseSettings.ADVERTISE_TX_POWER_HIGH,
            "ADVERTISE_MODE_LOW_POWER" to AdvertiseSettings.ADVERTISE_MODE_LOW_POWER,
            "ADVERTISE_MODE_BALANCED" to AdvertiseSettings.ADVERTISE_MODE_BALANCED,
            "ADVERTISE_MODE_LOW_LATENCY" to AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY,
        )
        assertEquals(expected, module.constants)
    }

    @Test
    fun bluetoothIsSupportedWithAnAdapter() {
        assertTrue(module.isBluetoothSupported())
        // React Native hands JavaScript a return value only from a synchronous method.
        val method = QuuppaAdvertiserModule::class.java.getMethod("isBluetoothSupported")
        assertTrue(method.getAnnotation(ReactMethod::class.java)!!.isBlockingSynchronousMethod)
    }

    @Test
    fun startAdvertiseBroadcastsTheDFPacket() {
        start()
        // Three header bytes, then the six address bytes from the argument, then fifteen more
        // bytes.
        assertEquals("01 21 1E 12 34 56 78 9A BC 87 67 F7 DB 34 C4 03 8E 5C 0B AA 97 30 56 E6", broadcast())
    }

    @Test
    fun stopAdvertiseEndsTheBroadcast() {
        start()
        assertEquals("resolved", call { module.stopAdvertise(it) })
        assertEquals(0, air().advertisementRequestCount)
    }

    @Test
    fun settingsRestartTheBroadcastWithANewConfigAndCRC() {
        start()
        assertEquals("resolved", call { module.setTxPower(AdvertiseSettings.ADVERTISE_TX_POWER_LOW, it) })
        // Against the first broadcast, only the third byte (1E to 16) and the byte right after the
        // address (87 to 5D) change.
        assertEquals("01 21 16 12 34 56 78 9A BC 5D 67 F7 DB 34 C4 03 8E 5C 0B AA 97 30 56 E6", broadcast())
        assertEquals("resolved", call { module.setAdvMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED, it) })
        assertEquals("01 21 15 12 34 56 78 9A BC 15 67 F7 DB 34 C4 03 8E 5C 0B AA 97 30 56 E6", broadcast())
        // The settings calls replace the running advertisement rather than adding one, so the
        // count stays at one.
        assertEquals(1, air().advertisementRequestCount)
    }

    @Test
    fun badArgumentsRejectAndChangeNothing() {
        // The missing space makes the address malformed, and the rejection comes before any
        // advertising starts.
        assertEquals("rejected 99", call { module.startAdvertise("12 34 56 78 9ABC", it) })
        assertEquals(0, air().advertisementRequestCount)
        start()
        val before = broadcast()
        assertEquals("rejected 99", call { module.startAdvertise("1 2 3 4 5 6", it) })
        // 7 lies outside the AdvertiseSettings power constants and -1 outside the mode constants;
        // none of these rejections touch the running broadcast.
        assertEquals("rejected 99", call { module.setTxPower(7, it) })
        assertEquals("rejected 99", call { module.setAdvMode(-1, it) })
        assertEquals(before, broadcast())
    }

    @Test
    fun startWithBluetoothOffRejectsFeatureUnsupported() {
        shadowOf(adapter).setEnabled(false)
        assertEquals("rejected 5", call { module.startAdvertise("12 34 56 78 9A BC", it) })
    }

    @Test
    fun stopWhenNotAdvertisingRejectsInternalError() {
        assertEquals("rejected 4", call { module.stopAdvertise(it) })
    }

    @Test
    fun dataPacketAdvertisingBroadcastsTheDataPacket() {
        // Built directly, outside React, with the address as one unspaced hex string; the first
        // lambda is the one counted on success here.
        val advertiser = RNQuuppaModule(RuntimeEnvironment.getApplication(), "123456789ABC")
        var started = 0
        advertiser.startDataPacketAdv({ started++ }) {}
        ShadowLooper.idleMainLooper()
        assertEquals(1, started)
        // A leading F0, a counter byte 11, the six address bytes, four fixed bytes and twelve zero
        // bytes, 24 in all.
        assertEquals("F0 11 12 34 56 78 9A BC FF 01 00 01" + " 00".repeat(12), broadcast())
    }

    @Test
    fun dataPacketCounterWrapsAndStopReportsOnlyWhenRunning() {
        val advertiser = RNQuuppaModule(RuntimeEnvironment.getApplication(), "123456789ABC")
        // Each start without a stop produces a new packet; only its second byte is kept.
        val counters = (1..17).map {
            advertiser.startDataPacketAdv({}) {}
            broadcast()!!.split(" ")[1]
        }
        // The high nibble stays 1 while the low nibble counts each start modulo 16: starts 1 to 15
        // give 11 to 1F, start 16 gives 10 and start 17 gives 11.
        assertEquals((1..15).map { "1%X".format(it) } + listOf("10", "11"), counters)
        var calls = 0
        advertiser.stopDataPacketAdv({ calls++ }) { calls += 10 }
        advertiser.stopDataPacketAdv({ calls++ }) { calls += 10 }
        // Only the first stop ran a callback, its success one; the second, with nothing running,
        // ran neither, or the total would be 2 or 11.
        assertEquals(1, calls)
        assertEquals(0, air().advertisementRequestCount)
    }
}
