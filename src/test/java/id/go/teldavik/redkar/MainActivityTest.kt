/*
 * Exercises MainActivity under Robolectric from two entry paths: a tap on a notification posted by
 * the messaging service, and a normal launch followed by a later intent. Both tests check which
 * address the single WebView last loaded. The first test also checks that opening the activity
 * silences the alarm that the push started.
 */
package id.go.teldavik.redkar

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * RedkarAlarmManager is a shared object, so a playing alarm would otherwise carry over into
     * the next test.
     */
    @After fun silence() = RedkarAlarmManager.stopAlarm()

    /**
     * The activity's WebView is the only child of the content frame, and its shadow records the
     * last address passed to loadUrl.
     */
    private fun loadedUrl(activity: MainActivity) =
        shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl

    @Test fun tappedNotificationOpensReportAndStopsAlarm() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val service = Robolectric.setupService(RedkarFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("redkar@test").addData("url", "https://app.example/laporan/9").build())
        assertTrue(RedkarAlarmManager.isAlarmPlaying())
        // single() fails the test unless exactly one notification was posted.
        val notification = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.single()

        // Builds the activity from the intent wrapped in the notification's PendingIntent, the
        // same intent a tap would send; setup() runs onCreate, which calls openReport.
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
            .setup().get()

        assertEquals("https://app.example/laporan/9", loadedUrl(activity))
        assertFalse(RedkarAlarmManager.isAlarmPlaying())
    }

    @Test fun launcherOpensDefaultPageThenLaterNotificationLoadsItsReport() {
        // The launcher intent has no target_url extra, so openReport falls back to the default
        // volunteer page.
        val launch = RuntimeEnvironment.getApplication().run { packageManager.getLaunchIntentForPackage(packageName)!! }
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        assertEquals("https://app.example/relawan/", loadedUrl(controller.get()))
        // This holds only when the test runs on API 33 or higher, since the request sits behind
        // the TIRAMISU check.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.single())

        // newIntent delivers the intent to the already running activity through onNewIntent rather
        // than creating a new one.
        controller.newIntent(Intent().putExtra("target_url", "https://app.example/laporan/10"))

        assertEquals("https://app.example/laporan/10", loadedUrl(controller.get()))
    }
}
