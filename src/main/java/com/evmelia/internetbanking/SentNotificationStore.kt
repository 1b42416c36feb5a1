/*
 * Keeps a sent flag for each entry in a private preferences file, so a caller can check an entry
 * before showing it and mark it afterwards.
 */
package com.evmelia.internetbanking

import android.content.Context

/**
 * Remembers the notifications already shown, in SharedPreferences, keyed by the whole JSON text of each entry.
 */
object SentNotificationStore {
    private const val PREFS_NAME = "sent_notifications"

    fun isNotificationSent(notification: String, context: Context): Boolean {
        // An entry that was never saved reads as false.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(notification, false)
    }

    fun saveSentNotification(notification: String, context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(notification, true).apply()
    }
}
