package qjh.udkmeidku.Settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_notification_sound_form.*

import qjh.udkmeidku.R
import qjh.udkmeidku.SoundManager
import qjh.udkmeidku.Utility.PreferencesUtility

/**
 * Manages the settings for the notification, Sound manager uses it to decide if there is a need to play the audio or not.
 */
class NotificationSoundForm : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_sound_form)
        // Must run before the switch listener writes to PreferencesUtility.
        PreferencesUtility.init(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = "Notification and Sound"
        // Shows the stored setting; set before the listener so it writes nothing back.
        settings_sound_switcher.isChecked = PreferencesUtility.is_sound_on
        settings_sound_switcher.setOnCheckedChangeListener { _, isChecked ->
            SoundManager.set_sound_on(isChecked)
            PreferencesUtility.is_sound_on = isChecked
        }
    }

    /**
     * Handles the back button press on the actionbar
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
