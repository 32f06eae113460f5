/*
 * Keeps one looping alarm player shared by the whole process. startAlarm creates and starts the
 * player unless one is already playing, and stopAlarm stops, releases and clears it so the next
 * start builds a new one.
 */
package id.go.teldavik.redkar

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

object RedkarAlarmManager {
    /**
     * Null whenever no alarm is active; only startAlarm sets it and only stopAlarm clears it.
     */
    private var mediaPlayer: MediaPlayer? = null

    fun startAlarm(context: Context) {
        try {
            // Returning here stops a second message from creating another player and overlapping
            // the sound.
            if (mediaPlayer?.isPlaying == true) {
                return
            }

            mediaPlayer = MediaPlayer.create(
                context.applicationContext,
                R.raw.alarm
            )

            mediaPlayer?.isLooping = true
            mediaPlayer?.start()

            Log.d("REDKAR_ALARM", "Alarm mulai berbunyi")
        } catch (e: Exception) {
            Log.e("REDKAR_ALARM", "Gagal menjalankan alarm", e)
        }
    }

    fun stopAlarm() {
        try {
            mediaPlayer?.apply {
                if (isPlaying) stop()
                reset()
                release()
            }

            mediaPlayer = null

            Log.d("REDKAR_ALARM", "Alarm dihentikan")
        } catch (e: Exception) {
            Log.e("REDKAR_ALARM", "Gagal menghentikan alarm", e)
            // Cleared even on failure so that a later startAlarm creates a new player.
            mediaPlayer = null
        }
    }

    @Suppress("unused")
    fun isAlarmPlaying(): Boolean {
        return try {
            mediaPlayer?.isPlaying == true
        } catch (e: Exception) {
            // Errors from a player in a bad state are reported as not playing.
            false
        }
    }
}
