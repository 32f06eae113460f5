/*
 * Drives RedkarFirebaseMessagingService directly with hand-built RemoteMessages and checks what it
 * leaves behind. It checks the posted notifications and their channel, the shared alarm player
 * read by reflection, the manifest registration, and the log. Each test gets its own service
 * instance, and the alarm is stopped after each one because its state lives in a shared object.
 */
package id.go.teldavik.redkar

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RedkarFirebaseMessagingServiceTest {
    /**
     * JUnit builds a fresh test instance per test, so each test gets a newly created service.
     */
    private val service = Robolectric.setupService(RedkarFirebaseMessagingService::class.java)
    private val notificationManager = service.getSystemService(NotificationManager::class.java)!!

    // The host's part: Robolectric's MediaPlayer plays only sources it has media info for.
    @Before fun mediaInfo() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }

    @After fun silence() = RedkarAlarmManager.stopAlarm()

    /**
     * Reads the manager's private player field by reflection; the value is null when no alarm has
     * been started.
     */
    private fun player() = RedkarAlarmManager::class.java.getDeclaredField("mediaPlayer")
        .apply { isAccessible = true }.get(RedkarAlarmManager) as MediaPlayer?

    private fun shown() = shadowOf(notificationManager).allNotifications.map {
        // Reduces each notification to its title, text, and the target_url carried by its tap
        // intent. A set makes the comparison ignore the order of posting.
        listOf(
            it.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
            it.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
            shadowOf(it.contentIntent).savedIntent.getStringExtra("target_url")
        )
    }.toSet()

    @Test fun dataPushSoundsAlarmAndShowsNotificationOpeningReport() {
        service.onMessageReceived(
            RemoteMessage.Builder("redkar@test").addData("title", "Kebakaran")
                .addData("body", "Gudang terbakar").addData("url", "https://app.example/laporan/7").build()
        )

        // The channel is expected to have high importance and no sound of its own, while the alarm
        // player reports playing.
        val channel = notificationManager.getNotificationChannel("redkar_emergency_v4")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertNull(channel.sound)
        assertArrayEquals(longArrayOf(0, 1000, 500, 1000, 500, 1000), channel.vibrationPattern)
        assertTrue(RedkarAlarmManager.isAlarmPlaying())
        assertEquals(setOf(listOf("Kebakaran", "Gudang terbakar", "https://app.example/laporan/7")), shown())
        val notification = shadowOf(notificationManager).allNotifications.single()
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        // The messaging library finds the service through the manifest's MESSAGING_EVENT filter.
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.packageName)
        // Exactly one service in this package must answer the messaging event, and it must be this
        // class.
        assertEquals(service.javaClass.name, service.packageManager.queryIntentServices(event, 0).single().serviceInfo.name)
    }

    /**
     * Expects the data title to override the notification title ("Banjir besar" over "Banjir").
     * The notification body is expected to be used when no data body is sent.
     */
    @Test fun payloadFallbacksAndOneAlarmUntilStopped() {
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Banjir")
            putString("gcm.n.body", "Air naik di RT 3")
            putString("title", "Banjir besar")
        }))
        val first = player()
        // The device clock moves on between pushes, so each gets its own notification id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // An empty message is expected to get the fixed title "REDKAR", the text "Terdapat laporan
        // baru.", and the default address.
        service.onMessageReceived(RemoteMessage.Builder("redkar@test").build())

        val defaultUrl = "https://app.example/relawan/"
        assertEquals(
            setOf(listOf("Banjir besar", "Air naik di RT 3", defaultUrl), listOf("REDKAR", "Terdapat laporan baru.", defaultUrl)),
            shown()
        )
        // The second push must reuse the player that is already playing instead of starting
        // another.
        assertSame(first, player())

        RedkarAlarmManager.stopAlarm()
        assertFalse(RedkarAlarmManager.isAlarmPlaying())
        // END is the state a MediaPlayer enters after release, so stopping the alarm must release
        // the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first!!).state)
    }

    @Test fun newTokenIsLogged() {
        service.onNewToken("token-123")

        // The new token must appear in the log under the REDKAR_FCM tag.
        assertTrue(ShadowLog.getLogsForTag("REDKAR_FCM").any { it.msg == "TOKEN BARU: token-123" })
    }
}
