/*
 * Shows a read-only preview of one explore post, built from values passed in the launching Intent
 * under the companion's key constants. onCreate copies the extras into fields, then loads the
 * image with Glide, fills the text views and wires the close and report buttons. The report button
 * passes the stored uid to Utility.openReportDialog.
 */
package qjh.udkmeidku.Explore

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton

import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.PreferencesUtility
import qjh.udkmeidku.Utility.Utility

class ExplorePreviewActivity : AppCompatActivity() {

    companion object {

        private const val TAG = "ExplorePreview"
        val UID = "UID"
        val TITLE = "TITLE"
        val DESCRIP = "DESCRIP"
        val IMAGE_URL = "IMAGE_URL"
        val SCHOOL_INFO = "SCHOOL_INFO"
        val NUMBER_OF_VIEWS = "NUMBER_OF_VIEWS"
    }

    lateinit var uid : String
    lateinit var title : String
    lateinit var description : String
    var image_url : String? = null
    var number_of_views : Int = 0
    var school_info : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore_preview)
        PreferencesUtility.init(this)
        // Missing string extras become empty strings so the lateinit fields are always set; image
        // and school info stay nullable and the view count defaults to 0.
        uid = intent.getStringExtra(UID) ?: ""
        title = intent.getStringExtra(TITLE) ?: ""
        description = intent.getStringExtra(DESCRIP) ?: ""
        image_url = intent.getStringExtra(IMAGE_URL)
        number_of_views = intent.getIntExtra(NUMBER_OF_VIEWS, 0)
        school_info = intent.getStringExtra(SCHOOL_INFO)

        Glide.with(this).load(image_url).placeholder(R.drawable.hiuni_background).into(findViewById<ImageView>(R.id.explore_preview_profile_image))
        findViewById<TextView>(R.id.explore_preview_title).text = title
        findViewById<TextView>(R.id.explore_preview_school).text = school_info
        // For example, a count of 12 is shown as "12 views".
        findViewById<TextView>(R.id.explore_number_of_views).text = "$number_of_views views"
        findViewById<TextView>(R.id.explore_preview_description).text = description

        findViewById<FloatingActionButton>(R.id.explore_preview_finish_button).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.explore_preview_report_button).setOnClickListener {
            // Reports the post owner's uid; an empty uid from a missing extra is passed on
            // unchanged.
            Utility.openReportDialog(uid, this)
        }
    }


}
