/*
 * Looks up Settings.Secure.ANDROID_ID through the given context's content resolver on every call
 * and returns it unchanged as the device identifier.
 */
package com.evmelia.internetbanking

import android.content.Context
import android.provider.Settings

/**
 * The device's id is its ANDROID_ID. A device that has none makes getDeviceID throw, and the caller then replies
 * its fallback.
 */
class DeviceIdUtil {
    fun getDeviceID(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
