/*
 * Robolectric tests of notification scheduling. A call on the scheduler channel enqueues a
 * periodic NotificationWork, the test driver then meets its delays, and the posted notifications
 * are read back from the shadow NotificationManager. Each test points notification.url at a local
 * HTTP server serving notifications.json before launch. @After stops the server, clears the
 * property and closes WorkManager's database, so the next test starts empty.
 */
package com.evmelia.internetbanking

import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import middleware.MiddlewareServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotificationWorkTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server on a free port.
     */
    private val server = MiddlewareServer(File("stubs/notifications.json"))
    private lateinit var activity: MainActivity
    private lateinit var workManager: WorkManager

    @Before
    fun launch() {
        System.setProperty("notification.url", server.url())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // SynchronousExecutor runs the work on the calling thread, so a driver call in run has
        // already finished the work when it returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        workManager = WorkManager.getInstance(activity)
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("notification.url")
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    private fun schedule(customerId: String, isFirstTime: Boolean = false) = activity.callChannel(
        "dejavu.evmelia/scheduler", "schedulaNotification",
        mapOf("IsFirstTime" to isFirstTime, "CustomerID" to customerId, "InstitutionCode" to "100", "DejaVuInstitutionCode" to "DV100")
    )

    /**
     * WorkManager tags every request with its worker's class name, so this lists the
     * NotificationWork requests in any state.
     */
    private fun works() = workManager.getWorkInfosByTag(NotificationWork::class.java.name).get()

    /** Runs the scheduled work once, as its first delay or its next period comes, and returns its state after. */
    private fun run(firstTime: Boolean = true): WorkInfo {
        // single() throws unless exactly one request carries the tag.
        val id = works().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(activity)!!
        // The first run meets the initial delay; later runs of the periodic work meet its period
        // instead.
        if (firstTime) driver.setInitialDelayMet(id) else driver.setPeriodDelayMet(id)
        return workManager.getWorkInfoById(id).get()
    }

    private fun notifications() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun scheduleEnqueuesPeriodicWorkUnlessFirstTime() {
        assertEquals("success: false", schedule("1001", isFirstTime = true))
        assertTrue(works().isEmpty())

        assertEquals("success: true", schedule("1001"))
        val work = works().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // 900,000 ms is 15 minutes, the shortest interval WorkManager allows for periodic work.
        assertEquals(900_000L, work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(30_000L, work.initialDelayMillis)

        // Scheduling again, as on the next app start, leaves one periodic work.
        schedule("1001")
        // Only ENQUEUED states are counted, since a request replaced by the second schedule stays
        // listed as CANCELLED.
        assertEquals(1, works().count { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun workShowsTheNewestNotificationOnce() {
        schedule("1001")
        run()
        val notification = notifications().single()
        assertEquals("Debit alert", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("NGN 4,500.00 was paid out of your account.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("noti_channel", notification.channelId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // Clearing what is shown means an empty list after the next period shows that the same
        // entry was not posted again.
        activity.getSystemService(NotificationManager::class.java)!!.cancelAll()
        run(firstTime = false)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun workShowsASingleEntry() {
        schedule("1002")
        run()
        assertEquals("Password changed", notifications().single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun unknownCustomerShowsNothing() {
        schedule("9999")
        // A count of 0 means the run ended without a retry, so an unknown customer is not treated
        // as a failure.
        assertEquals(0, run().runAttemptCount)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun httpErrorMakesTheWorkRetry() {
        // The server answers 404 for a path it has no context for. Setting the property here,
        // after launch, replaces the URL set in launch.
        System.setProperty("notification.url", server.url().replace(MiddlewareServer.PATH, "/missing"))
        schedule("1001")
        // One attempt is counted because the HTTP error made the work ask for a retry.
        assertEquals(1, run().runAttemptCount)
        assertTrue(notifications().isEmpty())
    }
}
