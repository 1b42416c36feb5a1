/*
 * Runs the app end to end in one Robolectric test and prints every channel reply and notification
 * to standard output. The order matters. The server and its URL, WorkManager's test instance and
 * the device figures are all set before the activity launches. The calls run before the work's
 * delay is met, and the server stops last.
 */
package com.evmelia.internetbanking

import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import middleware.MiddlewareServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: the hosts' part and no more. Android's part launches MainActivity under Robolectric, with
 * WorkManager's test instance in place of the provider that Robolectric doesn't create; the Dart side's part plays
 * the calls file (-Dcalls), a call a line: `<channel> <method> [<JSON object of arguments>]`. Then it meets the
 * first delay of the work that the app enqueued, against the middleware stand-in, and prints each notification.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = MiddlewareServer(File("stubs/notifications.json"))
        System.setProperty("notification.url", server.url())
        val context = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        setUpDevice(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // With no -Dcalls property, getProperty returns null and File's constructor throws
        // NullPointerException.
        File(System.getProperty("calls")).forEachLine { line ->
            val call = line.trim().split(Regex("\\s+"), 3)
            // A blank line splits into one empty part and is skipped.
            if (call.size >= 2) {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.getOrNull(2)?.let { fromJson(JSONObject(it)) } as Map<String, Any?>?
                println("${call[0]} ${call[1]} -> ${activity.callChannel(call[0], call[1], arguments)}")
            }
        }

        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Every request tagged with the worker's class has its initial delay met and, on the
        // synchronous executor, runs once before the loop goes on.
        WorkManager.getInstance(context).getWorkInfosByTag(NotificationWork::class.java.name).get().forEach {
            driver.setInitialDelayMet(it.id)
        }
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        server.stop()
    }

    /**
     * Turns parsed JSON into the plain types the tests pass: a JSONObject becomes a Map, a
     * JSONArray becomes an ArrayList, JSONObject.NULL becomes null, and other values stay as
     * parsed.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> ArrayList((0 until value.length()).map { fromJson(value.get(it)) })
        JSONObject.NULL -> null
        else -> value
    }
}
