/*
 * Shows a screen that only inflates the contacts preview layout and adds no behaviour of its own.
 */
package qjh.udkmeidku.Forms

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import qjh.udkmeidku.R

class ContactsPreviewForm : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_contacts_preview_form)
    }

}
