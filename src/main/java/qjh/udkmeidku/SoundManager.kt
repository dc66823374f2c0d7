package qjh.udkmeidku

import android.content.Context
import android.media.MediaPlayer

import qjh.udkmeidku.Utility.PreferencesUtility

/**
 * Plays one raw sound per call. Nothing is played while the sound setting is off.
 */
class SoundManager(private val context: Context) {

    fun playSound(sound: Int) {
        if (!PreferencesUtility.is_sound_on) return
        val mediaPlayer = MediaPlayer.create(context, sound)
        // Each sound gets its own player, released as soon as it has played.
        mediaPlayer.setOnCompletionListener { it.release() }
        mediaPlayer.start()
    }

    companion object {
        /**
         * The setting is kept in PreferencesUtility, so it outlives the process.
         */
        fun set_sound_on(isOn: Boolean) {
            PreferencesUtility.is_sound_on = isOn
        }
    }
}
