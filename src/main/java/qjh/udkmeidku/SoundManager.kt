package qjh.udkmeidku

import android.content.Context
import android.media.MediaPlayer

import qjh.udkmeidku.Utility.PreferencesUtility

/**
 * Plays one raw sound per call. Nothing is played while the sound setting is off.
 */
class SoundManager(private val context: Context) {

    fun playSound(sound: Int) {
        if (!(sound_on ?: PreferencesUtility.is_sound_on)) return
        val mediaPlayer = MediaPlayer.create(context, sound)
        // Each sound gets its own player, released as soon as it has played.
        mediaPlayer.setOnCompletionListener { it.release() }
        mediaPlayer.start()
    }

    companion object {
        /**
         * Null until NotificationSoundForm sets it, so the stored preference decides until then.
         */
        private var sound_on: Boolean? = null

        fun set_sound_on(isOn: Boolean) {
            sound_on = isOn
        }
    }
}
