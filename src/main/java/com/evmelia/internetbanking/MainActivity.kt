/*
 * Exposes native Android services to the Flutter side through six method channels that
 * configureFlutterEngine binds on the engine's messenger, each dispatching calls by method name.
 * The handlers reply with the string DeviceIdUtil returns, the cache path of a bundled asset, a
 * 64-round SHA-512 hash, the outcome of a wrapped JavaScript function, or storage and RAM sizes
 * read from StatFs and ActivityManager. The scheduler channel instead enqueues NotificationWork as
 * unique periodic work carrying the customer and institution codes it receives. No handler keeps
 * state between calls except the script engine field, which every evaluateJS call shares.
 */
package com.evmelia.internetbanking

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.util.Base64
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import i.b.a.c
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

class MainActivity : FlutterFragmentActivity() {
    /**
     * Replies with the absolute path of the cached copy, so Dart reads the file from disk instead
     * of receiving its bytes; any IOException from the copy propagates out of this method.
     */
    private fun replyWithCachedFilePath(reply: MethodChannel.Result, filename: String) {
        reply.success(copyAssetToCache(this, filename).absolutePath)
    }

    private fun handleDeviceIdCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "getDeviceId") {
            return
        }

        // Fallback used when getDeviceID throws; both branches reply with success, so Dart always
        // receives a string and never a channel error.
        var deviceId = "Not available";
        try {
            deviceId = DeviceIdUtil().getDeviceID(this);
            result.success(deviceId);
        } catch (e: Exception) {
            result.success(deviceId);
        }
    }

    /**
     * Serves getImage by copying the named asset into the cache directory and replying with that
     * file's path; any other method name gets notImplemented.
     */
    private fun handleImageAssetCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method

        if (method == "getImage") {
            if (!call.hasArgument("fileName")) {
                return
            }
            val filename = call.argument<String>("fileName")!!
            replyWithCachedFilePath(result, filename)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Gathers the parts for evaluateJS: jsCode becomes the function body, paramNames the parameter
     * list text, and paramValues the values handed on with them.
     */
    private fun handleJsEvalCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        if (method == "evaluateJS") {
            if (!call.hasArgument("jsCode")) {
                return
            }

            val jsCode: String? = call.argument("jsCode")
            val paramNames: String? = call.argument("paramNames")
            Log.i("JS EVALUATE", "about to get params")

            val paramValues: ArrayList<*> = call.argument<ArrayList<*>?>("paramValues")!!
            Log.i("JS EVALUATE", "after getting params")

            runJavaScript(result, jsCode, paramNames, paramValues)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Built once with this activity and shared by every evaluateJS call made on this activity
     * instance.
     */
    private val jsEngine: c = c(this)

    private fun runJavaScript(
        reply: MethodChannel.Result,
        jsCode: String?,
        paramsName: String?,
        paramsValue: ArrayList<*>
    ) {
        // Wraps the caller's code as a named function; for example paramNames "a, b" and jsCode
        // "return a + b;" give function myFunction(a, b) { return a + b; }.
        var script = String.format("function myFunction(%s) { %s }", paramsName, jsCode)
        Log.e("Main Activity: JsEVAL", script);
        // The name passed here must match the one declared in the format string above; the values
        // are spread as varargs, and the reply is left to ScriptResultCallback.
        jsEngine.a(script, ScriptResultCallback(reply), "myFunction", *paramsValue.toTypedArray())
    }

    /**
     * Besides hashSha512, answers startIdlityTimer and resetIdlityTimer with the text true and
     * does nothing else; other names get notImplemented.
     */
    private fun handleHashCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        if (method == "hashSha512") {
            if (call.hasArgument("data")) {
                val payload = call.argument<String>("data")!!
                val hash = hashSha512(payload)

                // hashSha512 returns null only when the SHA-512 algorithm is unavailable, which
                // reaches Dart as an UNAVAILABLE error.
                if (hash != null) {
                    result.success(hash)
                } else {
                    result.error("UNAVAILABLE", "Could not hash the string", null)
                }

            } else {
                result.error("NO PARAMETERS", "No parameter for hashSha512 method", null)
            }
        } else if (method == "startIdlityTimer" || method == "resetIdlityTimer") {
            result.success("true")
        } else {
            result.notImplemented()
        }
    }

    /**
     * Hashes the UTF-8 bytes of s, then rehashes each 64-byte digest, 64 rounds in all, and
     * returns the last digest as Base64 text.
     */
    fun hashSha512(s: String?): String? {
        try {
            val input = s!!.toByteArray()
            val iterations = 64

            val digest: MessageDigest = MessageDigest.getInstance("SHA-512")
            var result: ByteArray = input

            for (i in 0 until iterations) {
                digest.update(result)
                // digest() also resets the MessageDigest, so each round hashes only the previous
                // round's output rather than an accumulating stream.
                result = digest.digest()
            }

            // A 64-byte digest encodes to 88 Base64 characters ending in two padding characters;
            // NO_WRAP keeps the text on one line.
            return String(
                Base64.encode(result, Base64.NO_WRAP)
            ).replace("\n", "")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * All values are in bytes and are read fresh on every call: RAM from ActivityManager, storage
     * from StatFs.
     */
    private fun handleDeviceInfoCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getTotalMemory" -> {
                result.success(totalMemory)
            }
            "getRemainingMemory" -> {
                result.success(remainingMemory)
            }
            "getAvailRam" -> {
                result.success(availableRam)
            }
            "getTotalRam" -> {
                result.success(totalRam)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private val isExternalStorageMounted: Boolean
        get() {
            return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        }

    private val availableRam: Long
        get() {
            return readMemoryInfo()[0]
        }

    /**
     * Returns 0 when external storage is not mounted, or is emulated on the internal storage that
     * remainingMemory already counts, so remainingMemory can still add it.
     */
    private val externalAvailableBytes: Long
        get() {
            var size: Long = 0
            if (isExternalStorageMounted && !Environment.isExternalStorageEmulated()) {
                val stat =
                    StatFs(Environment.getExternalStorageDirectory().path)
                // Widened to Long before multiplying: 1,000,000 available blocks of 4096 bytes
                // make 4,096,000,000, which would overflow an Int.
                val blockSize = stat.blockSize.toLong()
                size = stat.availableBlocks * blockSize
            }
            return size
        }

    private val internalAvailableBytes: Long
        get() {
            val stat = StatFs(Environment.getDataDirectory().path)
            val blockSize = stat.blockSize.toLong()
            return stat.availableBlocks * blockSize
        }

    private fun readMemoryInfo(): Array<Long> {
        val info = ActivityManager.MemoryInfo()
        (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(
            info
        )
        // The order matters: availableRam reads index 0 (availMem) and totalRam reads index 1
        // (totalMem).
        return arrayOf<Long>(info.availMem, info.totalMem)
    }

    // availableHard drive + internal Available
    private val remainingMemory: Long
        get() {
            return internalAvailableBytes + externalAvailableBytes
        }

    private val externalTotalBytes: Long
        get() {
            var size: Long = 0
            // Same rule as externalAvailableBytes: emulated or unmounted storage counts as 0, so
            // totalMemory counts the data partition once.
            if (isExternalStorageMounted && !Environment.isExternalStorageEmulated()) {
                val stat =
                    StatFs(Environment.getExternalStorageDirectory().path)
                // Multiplying by 1L widens to Long, as toLong() does in the other StatFs getters,
                // so the block product cannot overflow an Int.
                val blockSize = stat.blockSize * 1L
                size = stat.blockCount * blockSize
            }
            return size
        }

    private val internalTotalBytes: Long
        get() {
            val stat = StatFs(Environment.getDataDirectory().path)
            val blockSize = stat.blockSize.toLong()
            return stat.blockCount * blockSize
        }

    // internal total + external total
    private val totalMemory: Long
        get() {
            return internalTotalBytes + externalTotalBytes
        }

    private val totalRam: Long
        get() {
            return readMemoryInfo()[1]
        }

    /**
     * Registers the generated plugins first, then binds one handler to each of the six channel
     * names below.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "dejavu.evmelia/device_id").setMethodCallHandler { call, result ->
            handleDeviceIdCall(call, result)
        }

        // Handles schedulaNotification: when IsFirstTime is false it enqueues NotificationWork
        // with the three codes from the call and replies true; when it is true it schedules
        // nothing and replies false.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "dejavu.evmelia/scheduler").setMethodCallHandler { call, result ->
            if (call.method == "schedulaNotification") {
                if (call.hasArgument("IsFirstTime")) {
                    val isFirstTime = call.argument<Boolean>("IsFirstTime")!!
                    // if (isFirstTime == true) then don't do anything..
                    // else schedule runtime to 15 minutes..

                    if (!isFirstTime) {
                        Log.i("MainActivity", "IsFirstTime: $isFirstTime")
                        // Charging is not required, so the work may run while the device is on
                        // battery.
                        val contraints = Constraints.Builder()
                            .setRequiresCharging(false)
                            .build()

                        Log.v("MainActivity", "CustomerID: " + call.argument<String>("CustomerID"))
                        Log.v("MainActivity", "InstitutionCode: " + call.argument<String>("InstitutionCode"))
                        Log.v("MainActivity", "DejaVuInstitutionCode: " + call.argument<String>("DejaVuInstitutionCode"))
                        // These strings become NotificationWork's inputData; the worker reads them
                        // back under the same three keys, so the key names must match on both
                        // sides.
                        val data = Data.Builder()
                            .putString("CustomerID", call.argument<String>("CustomerID"))
                            .putString("InstitutionCode", call.argument<String>("InstitutionCode"))
                            .putString("DejaVuInstitutionCode", call.argument<String>("DejaVuInstitutionCode"))
                            .build();



                        // 15 minutes, WorkManager's minimum periodic interval. Each call replaces
                        // the periodic request that an earlier call enqueued.
                        val notificationRequest = PeriodicWorkRequest.Builder(NotificationWork::class.java, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                            .setInitialDelay(30, TimeUnit.SECONDS)
                            .setInputData(data)
                            .setConstraints(contraints)
                            .build()
                        // REPLACE matches on the unique name NotificationWork; because of the
                        // 30-second initial delay, the first run comes no earlier than half a
                        // minute after scheduling.
                        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork("NotificationWork", ExistingPeriodicWorkPolicy.REPLACE, notificationRequest)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }
            }
            else {
                result.notImplemented()
            }
        }

        /// IMAGE ASSET CHANNEL
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "dejavu.evmelia/image-asset").setMethodCallHandler { call, result ->
            handleImageAssetCall(call, result)
        }

        // hashing channel..
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "dejavu.evmelia/hash-512").setMethodCallHandler { call, result ->
            handleHashCall(call, result)

        }

        // jsEval channel..
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "dejavu.evmelia/js-eval").setMethodCallHandler { call, result ->
            handleJsEvalCall(call, result)
        }

        // DEVICE INFO CHANNEL
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "dejavu.evmelia/deviceInfo").setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            handleDeviceInfoCall(call, result)
        }




    }

    @Throws(IOException::class)
    fun copyAssetToCache(context: Context, filename: String): File {
        // Copies file from assets folder to internal cache and returns it.
        // If file already exists, just returns it.
        val cacheFile = File(context.cacheDir, filename)
        if (!cacheFile.exists()) {
            try {
                // use closes both streams even when copyTo throws, so the delete in the catch acts
                // on a closed file.
                FileOutputStream(cacheFile).use { output ->
                    context.assets.open(filename).use { input ->
                        input.copyTo(output)
                    }
                }
            } catch (e: IOException) {
                // An empty or partial copy would be returned as is by every later call.
                cacheFile.delete()
                throw e
            }
        }
        return cacheFile
    }
}
