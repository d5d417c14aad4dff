/*
 * Registers the advertiser module with React Native. Each call to createNativeModules builds a
 * fresh QuuppaAdvertiserModule, and the empty view-manager list means the package contributes no
 * native views.
 */
package com.velnelio.ble.quuppa

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class QuuppaAdvertiserPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(QuuppaAdvertiserModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        return mutableListOf()
    }
}
