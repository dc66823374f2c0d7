/*
 * Shows the explore title layout, sets up PreferencesUtility when the screen is created, and makes
 * the Up arrow act as the back button.
 */
package qjh.udkmeidku.Forms.ExploreFormActivity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.PreferencesUtility

class ExploreTitleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore_title)
        PreferencesUtility.init(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returning true tells the framework that Up was handled after the back navigation.
        onBackPressed()
        return true
    }
}
