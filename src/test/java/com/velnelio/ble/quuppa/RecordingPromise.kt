/*
 * Records the outcome of a React Native Promise as one string: every reject overload forwards to
 * the four-argument one, which alone writes the rejection text.
 */
package com.velnelio.ble.quuppa

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * Test side Promise: React Native's own PromiseImpl needs its native libraries. It keeps how it
 * settled, "resolved" or "rejected <code>: <message>".
 */
class RecordingPromise : Promise {
    /**
     * Null until settled; each later resolve or reject overwrites it, so the last call wins.
     */
    var settled: String? = null

    override fun resolve(value: Any?) {
        settled = "resolved"
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        // The message falls back to the throwable's message, so reject("99", "bad") gives
        // "rejected 99: bad"; a null code prints as "null".
        settled = "rejected $code: ${message ?: throwable?.message}"
    }

    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String) = reject(null, message, null, null)
}
