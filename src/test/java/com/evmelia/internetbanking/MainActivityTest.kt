/*
 * Robolectric tests that drive MainActivity's method channels through callChannel and compare the
 * text replies. Each test gets a freshly set-up activity from launch, so the channel handlers are
 * registered before the first call. The deviceInfo test first seeds storage and RAM figures with
 * setUpDevice.
 */
package com.evmelia.internetbanking

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // setup() takes the activity through create, start and resume, and onCreate is where the
        // engine is handed to configureFlutterEngine.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun theSixChannelsAreRegistered() {
        // A device without ANDROID_ID gets the fallback; an unknown method on the others is not implemented.
        assertEquals("success: Not available", activity.callChannel("dejavu.evmelia/device_id", "getDeviceId"))
        for (name in listOf("scheduler", "image-asset", "hash-512", "js-eval", "deviceInfo")) {
            // The channel name is the assertion message, so a failure shows which channel answered
            // otherwise.
            assertEquals(name, "notImplemented", activity.callChannel("dejavu.evmelia/$name", "unknown"))
        }
    }

    @Test
    fun getDeviceIdRepliesTheAndroidId() {
        // The id is set after launch, so the expected reply requires it to be read when the call
        // arrives, not when the channel is registered.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
        assertEquals("success: a1b2c3d4e5f60789", activity.callChannel("dejavu.evmelia/device_id", "getDeviceId"))
    }

    @Test
    fun getImageRepliesTheSamePathOfTheCachedAsset() {
        val reply = activity.callChannel("dejavu.evmelia/image-asset", "getImage", mapOf("fileName" to "logo.png"))
        // Stripping the success prefix leaves the path; on an error reply the whole text would be
        // taken as a path and the next check would fail.
        val file = File(reply.removePrefix("success: "))
        assertEquals(File(activity.cacheDir, "logo.png"), file)
        assertTrue(activity.assets.open("logo.png").readBytes().contentEquals(file.readBytes()))
        // A second call for the same name must give the identical reply, which is the same cached
        // path.
        assertEquals(reply, activity.callChannel("dejavu.evmelia/image-asset", "getImage", mapOf("fileName" to "logo.png")))
    }

    @Test
    fun hashChannel() {
        val channel = "dejavu.evmelia/hash-512"
        assertEquals(
            "success: DfYTMLY2MnPoXJYFNX17oSEl3asZ2hdWZ9g4UQlTYEA8hIGjRLnPFlloaKd1aw4aDShXeteA2OfdX4tC82os7g==",
            activity.callChannel(channel, "hashSha512", mapOf("data" to "abc"))
        )
        assertEquals("error: NO PARAMETERS No parameter for hashSha512 method", activity.callChannel(channel, "hashSha512"))
        assertEquals("success: true", activity.callChannel(channel, "startIdlityTimer"))
    }

    @Test
    fun deviceInfoFiguresAddStorageAndReadRam() {
        setUpDevice(activity)
        val channel = "dejavu.evmelia/deviceInfo"
        // Blocks of 4096 bytes: internal 1,000,000 in all, 500,000 available; external 2,000,000 and 1,500,000.
        assertEquals("success: ${3_000_000L * 4096}", activity.callChannel(channel, "getTotalMemory"))
        // The remaining figure adds available blocks only: (500,000 + 1,500,000) × 4096 =
        // 8,192,000,000 bytes.
        assertEquals("success: ${2_000_000L * 4096}", activity.callChannel(channel, "getRemainingMemory"))
        assertEquals("success: 1500000000", activity.callChannel(channel, "getAvailRam"))
        assertEquals("success: 4000000000", activity.callChannel(channel, "getTotalRam"))
    }

    @Test
    fun evaluateJsRunsTheCodeAsAFunctionOfTheParams() {
        val channel = "dejavu.evmelia/js-eval"
        val sum = mapOf("jsCode" to "return a * b + c;", "paramNames" to "a, b, c", "paramValues" to arrayListOf(6, 7, "!"))
        // Names and values pair up in order, so a = 6, b = 7 and c = "!", and in JavaScript 6 * 7
        // + "!" concatenates to 42!.
        assertEquals("success: 42!", activity.callChannel(channel, "evaluateJS", sum))
        val failing = mapOf("jsCode" to "return missing.value;", "paramNames" to "", "paramValues" to arrayListOf<Any>())
        assertEquals("error: Failed To Execute Script JS Failed", activity.callChannel(channel, "evaluateJS", failing))
    }
}
