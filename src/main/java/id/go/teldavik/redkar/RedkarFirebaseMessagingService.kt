/*
 * Receives push messages and turns each one into an alarm. onMessageReceived reads the title, body
 * and target URL, makes sure the notification channel exists, starts the looping sound through
 * RedkarAlarmManager, and then posts a high-priority notification. The channel is silent because
 * the sound comes from the shared player, while vibration is set on both the channel and the
 * builder. Tapping the notification opens MainActivity with the target URL as an extra.
 */
package id.go.teldavik.redkar

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class RedkarFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Android keeps a channel's sound and vibration once it has been created, so changing them
         * needs a new ID.
         */
        const val CHANNEL_ID = "redkar_emergency_v4"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // The token is only logged here.
        Log.d("REDKAR_FCM", "TOKEN BARU: $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d("REDKAR_FCM", "FCM diterima dari: ${remoteMessage.from}")

        // Data payload values win over notification payload values, and the fixed text is used
        // last; for example, data without "title" and a notification titled "X" gives "X".
        val title = remoteMessage.data["title"] ?: remoteMessage.notification?.title ?: "REDKAR"
        val body = remoteMessage.data["body"] ?: remoteMessage.notification?.body ?: "Terdapat laporan baru."
        // The URL is read only from the data payload, with the default used when it is absent.
        val targetUrl = remoteMessage.data["url"] ?: "https://app.example/relawan/"

        Log.d("REDKAR_FCM", "Title: $title")
        Log.d("REDKAR_FCM", "Body: $body")
        Log.d("REDKAR_FCM", "Target URL: $targetUrl")

        // The channel must exist before posting on API 26+, and repeat calls with the same ID do
        // not reset it.
        createNotificationChannel()

        // The sound starts before the notification is posted, so it plays even if posting fails.
        RedkarAlarmManager.startAlarm(applicationContext)

        showNotification(title, body, targetUrl)
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder's priority and vibration
        // apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val soundUri = Uri.parse(
                "android.resource://$packageName/${R.raw.alarm}"
            )

            Log.d(
                "REDKAR_FCM",
                "Sound URI: $soundUri"
            )

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val channel = NotificationChannel(
                CHANNEL_ID,
                "Laporan Darurat REDKAR",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifikasi laporan kejadian darurat REDKAR"

                enableVibration(true)
                // Alternating off/on milliseconds: no delay, then 1 s of buzzing and 0.5 s of
                // pause, with three buzzes in all.
                vibrationPattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)

                // Jangan gunakan suara dari channel.
                setSound(null,null)

                // Shows the full content on the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.createNotificationChannel(channel)

            Log.d("REDKAR_FCM", "Notification Channel dibuat: $CHANNEL_ID")
        }
    }

    private fun showNotification(
        title: String,
        body: String,
        targetUrl: String
    ) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // Together these flags reuse an existing MainActivity at the top of the stack, which
            // receives the intent through onNewIntent.
            flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP

            putExtra("target_url", targetUrl)
        }

        // A time-based request code keeps FLAG_UPDATE_CURRENT from overwriting the target_url
        // extra of an earlier pending notification.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
            PendingIntent.FLAG_IMMUTABLE
        )

        // Priority and vibrate matter only below API 26; on newer versions the channel's
        // importance and pattern decide.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setVibrate(longArrayOf(0, 1000, 500, 1000, 500, 1000))
            .build()

        // The millisecond time is truncated to Int, so notifications from separate messages
        // normally stack instead of replacing one another.
        val notificationId = System.currentTimeMillis().toInt()

        try {
            NotificationManagerCompat.from(this).notify(
                notificationId,
                notification
            )

            Log.d("REDKAR_FCM", "Notifikasi berhasil ditampilkan ID: $notificationId")
        } catch (e: SecurityException) {
            // Thrown when the notification permission is missing; the alarm keeps playing in that
            // case.
            Log.e("REDKAR_FCM", "Izin notifikasi belum diberikan", e)
        }
    }
}
