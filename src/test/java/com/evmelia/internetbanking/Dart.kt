/*
 * Test helpers shared by MainActivityTest and Start. callChannel acts as the Dart caller on the
 * activity's messenger and turns whichever Result method answers into one string. setUpDevice
 * seeds the device figures that the deviceInfo and device_id tests expect, so it must run before
 * those calls.
 */
package com.evmelia.internetbanking

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

/**
 * The Dart side: sends one call through the Flutter stand-in's messenger and tells its reply as the start prints
 * it: "success: <value>", "error: <code> <message>", "notImplemented" or "no reply".
 */
fun MainActivity.callChannel(channel: String, method: String, arguments: Map<String, Any?>? = null): String {
    // This value stays when no handler is set on the channel or when the handler never answers.
    var reply = "no reply"
    flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) {
            reply = "success: $result"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            reply = "error: $errorCode $errorMessage"
        }

        override fun notImplemented() {
            reply = "notImplemented"
        }
    })
    // The reply is read as soon as send returns, so a reply given later, outside this call, is not
    // seen.
    return reply
}

/**
 * The device's part that Robolectric leaves empty: an ANDROID_ID, internal and mounted external storage
 * (StatFs blocks of 4096 bytes) and RAM.
 */
fun setUpDevice(context: Context) {
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f3c2a9d7e41b08c")
    // The arguments are block count, free blocks and available blocks: with 4096-byte blocks that
    // is 1,000,000 × 4096 bytes in all and 500,000 × 4096 available.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 600_000, 500_000)
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 1_600_000, 1_500_000)
    shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
        availMem = 1_500_000_000
        totalMem = 4_000_000_000
    })
}
