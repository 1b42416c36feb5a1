/*
 * Polls a notification endpoint under WorkManager and turns the newest returned item into a system
 * notification. doWork posts the three codes the scheduler stored in inputData as a JSON body; on
 * a 2xx reply it hands the text to handleResponse, otherwise it asks WorkManager to retry.
 * handleResponse makes sure the channel exists, takes the last entry of Data, and uses
 * SentNotificationStore to skip any entry whose exact JSON text was already shown. New entries are
 * posted through buildNotification with id 1.
 */
package com.evmelia.internetbanking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.appzone.android.bankonemobile.ammlmfb.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject

internal class NotificationWork(private val appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    private val LOG_TAG = "NotificationWork"
    /**
     * Shared by createNotificationChannel and buildNotification; on Android O and later a
     * notification posted to a channel ID that has not been registered is not shown.
     */
    private val CHANNEL_ID = "noti_channel"
    override fun doWork(): Result {
        // A missing input key reaches the body as the text null, because toString is called on the
        // nullable result.
        val requestBody = JSONObject()
                .put("CustomerID", inputData.getString("CustomerID").toString())
                .put("InstitutionCode", inputData.getString("InstitutionCode").toString())
                .put("DejaVuInstitutionCode", inputData.getString("DejaVuInstitutionCode").toString())
                .toString();
        val JSON = "application/json; charset=utf-8".toMediaType()
        val body = requestBody.toRequestBody(JSON)
        with(LOG_TAG) {
            Log.v(this, "CustomerID: ${inputData.getString("CustomerID")!!}")
            Log.v(this, "InstitutionCode: ${inputData.getString("InstitutionCode")!!}")
            Log.v(this, "DejaVuInstitutionCode: ${inputData.getString("DejaVuInstitutionCode")!!}")
        }

        Log.i(LOG_TAG, " ----- REQUEST BODY DATA -------")
        Log.i(LOG_TAG, body.toString())
        


        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
        val httpclient = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build()

        // The URL is read from the notification.url system property, with a built-in default when
        // that property is unset.
        val request = Request.Builder()
                .url(System.getProperty("notification.url", "https://api.banking.example/MiddlewareAPI/api/Proxy/GetClientNotifications"))
                .addHeader("Content-Type","application/json")
                .post(body)
                .build()

        Log.i(LOG_TAG, " ----- REQUEST BODY -------")
        Log.i(LOG_TAG, request.body.toString())
        // Blocking call; doWork already runs on a WorkManager background thread, so the main
        // thread is not held up.
        val response = httpclient.newCall(request).execute()

        // isSuccessful means a 200-299 status; string() below reads the whole body and closes it,
        // while the failure branch closes the response itself.
        if(response.isSuccessful) {
            Log.i(LOG_TAG, "---- SUCCESS FROM NETWORK.. YAY ---");
            
            // read the response body as a string..
             var responseText = response.body!!.string()
             Log.i(LOG_TAG, responseText)

            handleResponse(responseText);

            return Result.success()
        } else {
            Log.i(LOG_TAG, "---- FAILURE FROM FROM NETWORK.. YAY ---");
            response.close()

            // retry makes WorkManager run this work again after its backoff delay, separately from
            // the periodic schedule.
            return Result.retry()
        }
    }

    /**
     * A missing key or a value of the wrong type throws an exception that is caught and printed,
     * so no notification is shown and doWork still returns success.
     */
    private fun handleResponse(response: String) {
        // Called before parsing so the channel exists whenever a notification is posted; creating
        // it again with the same ID does not add a second channel.
        createNotificationChannel()
        try {
            val jsonObj = JSONObject(response)

            val isSuccessful = jsonObj["IsSuccessful"] as Boolean
            if (!isSuccessful) {
                Log.i(LOG_TAG, "------ UNSUCCESSFUL:  " + jsonObj["Message"] + " -----")
                return
            }
    
            val data = jsonObj.getJSONArray("Data");
            
            // get the last element..
            // and use that..
            if (data.length() < 1) {
                throw AssertionError("No data provided")
            }
    
            Log.i(LOG_TAG, " " + jsonObj["Message"]);

            // Only the last entry is used: if Data holds three items, the first two are never
            // shown.
            val jsonNotification = data.get(data.length() - 1) as JSONObject

            val message = jsonNotification["Message"] as String
            val subject = jsonNotification["Subject"] as String

            // need to store all sent notifications..

            val stringMessage = jsonNotification.toString();
            // The whole JSON text of the entry is the key, so an entry that differs in any field
            // counts as new.
            val isNotificationSent = SentNotificationStore.isNotificationSent(stringMessage, appContext)

            
            if (isNotificationSent) {
                return
            }

            // store the notification..
            
            SentNotificationStore.saveSentNotification(stringMessage, appContext)

            // The entry was recorded before this call, so it stays marked as sent even if building
            // or posting fails; the fixed id 1 makes each new notification replace the one shown
            // before.
            NotificationManagerCompat.from(appContext).notify(1, buildNotification(message, subject))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun buildNotification(message: String, subject: String): Notification {
        val intent = Intent(appContext, MainActivity::class.java)
        // A tap opens MainActivity in a fresh task and clears any task the app already had.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        
        val pendingIntent: PendingIntent = PendingIntent.getActivity(appContext, 0, intent, 0)
        
        val notificationBuilder = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(subject)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setColor(Color.WHITE)

        return notificationBuilder.build();
    }


    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 (O); on earlier versions the builder
        // ignores the channel ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        

        val name = "NOTIFICATION NAME";
        val description = "Lorem Ipsum is simply dummies, but also the leap into electronic typesetting, "
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
        mChannel.description = description;
        
        // register the channel..
        val notificationManager: NotificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
        notificationManager.createNotificationChannel(mChannel);
    }
}
