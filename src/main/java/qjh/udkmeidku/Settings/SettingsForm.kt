/*
 * Runs a profile settings screen: onResume fills the views from values cached in
 * PreferencesUtility, and the rows and menu items open other activities. Changing the avatar goes
 * from BottomSheetEx through onOptionClick to a storage permission check and a gallery pick.
 * onActivityResult then decodes the image with Glide, uploads it as JPEG to Firebase Storage and
 * saves the download URL in PreferencesUtility.image_url and two Firestore documents. Removing it
 * deletes the stored object and clears that preference and both fields. The app bar's offset
 * listener drives updateViews, which shrinks and moves the avatar wrapper as the toolbar
 * collapses.
 */
package qjh.udkmeidku.Settings

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.absoluteValue
import kotlinx.android.synthetic.main.activity_settings_form.*
import qjh.udkmeidku.BottomSheet.BottomSheetEx
import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.PreferencesUtility
import qjh.udkmeidku.Utility.Utility

class SettingsForm : AppCompatActivity(), BottomSheetEx.BottomSheetListener {

    /**
     * Expanded and collapsed avatar sizes in pixels, read from dimension resources in onCreate;
     * they stay 0 until then, so updateViews relies on onCreate having run.
     */
    private var EXPAND_AVATAR_SIZE = 0f
    private var COLLAPSE_IMAGE_SIZE = 0f


    /**
     * Called with the index of the option picked in BottomSheetEx; only OPEN_GALLERY and
     * REMOVE_PROFILE_IMAGE are handled, and any other index does nothing.
     */
    override fun onOptionClick(index: Int) {

        if(index == BottomSheetEx.OPEN_GALLERY) {
            // Runtime permission checks exist only from API 23 (M); below that the permission is
            // granted at install, so the picker opens straight away.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {

                    // The answer comes back in onRequestPermissionsResult under PERMISSION_CODE,
                    // which opens the picker only if the permission was granted.
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_CODE)
                } else {
                    pickImageFromGallery()
                }
            } else {
                pickImageFromGallery()
            }
        } else if(index == BottomSheetEx.REMOVE_PROFILE_IMAGE) {
            val builder =
                AlertDialog.Builder(
                    this
                )
            builder.setTitle("Are you sure?")
            builder.setPositiveButton("Remove") { _: DialogInterface?, _: Int ->

                val imageUrl = PreferencesUtility.image_url
                // With no cached URL there is no Storage object to delete, so only the local state
                // and the Firestore fields are cleared.
                if (imageUrl != null) {
                    val photoRef =
                        FirebaseStorage.getInstance().getReferenceFromUrl(imageUrl)
                    // The delete is not awaited, so the avatar below is reset whether or not the
                    // Storage call succeeds.
                    photoRef.delete()
                }

                // Clearing the preference first makes the next onResume show the default avatar
                // instead of loading the old URL.
                PreferencesUtility.image_url = null
                imgb_avatar_wrap.setImageDrawable(null)
                showDefaultAvatar()

                // This removes the u0 field from the user's document, and the copy under u on the
                // explore post. currentUser!! throws if no one is signed in.
                FirebaseFirestore.getInstance()
                    .collection("U").document(
                        FirebaseAuth.getInstance().currentUser!!.uid
                    )
                    .update(mapOf("u0" to FieldValue.delete()))
                FirebaseFirestore.getInstance()
                    .collection("NTU2").document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .update(mapOf("u" to FieldValue.delete()))
            }
            // The neutral button only closes the dialog, so nothing is deleted unless Remove is
            // pressed.
            builder.setNeutralButton("Cancel") { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
            
            val alertDialog = builder.create()
            alertDialog.show()
            
        }
    }


    companion object {
        /**
         * Request codes that tell the picker result and the permission result apart from other
         * callbacks to this activity.
         */
        private var IMAGE_PICK_CODE = 1000
        private var PERMISSION_CODE = 1001
        const val TAG = "SettingsForm"
    }

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var avatarLayout: RelativeLayout
    private lateinit var linearLayoutWrap: LinearLayoutCompat

    /**
     * Fraction of the collapse (0 to 1) at which the avatar starts to shrink. At 0 the collapse
     * weight computed below is 1 / (1 - 0) = 1, so shrinking follows the scroll from the start.
     */
    private var avatarAnimateStartPointY = 0F
    private var avatarCollapseAnimationChangeWeight = 0F
    private var horizontalToolbarAvatarMargin = 16F
    private var verticalToolbarAvatarMargin = 16F
    /**
     * Guards the one-time work in the offset listener, so the weight and margin are computed on
     * the first callback and not on every scroll step.
     */
    private var isCalculated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_form)
        setSupportActionBar(toolbar)

        // initialize PreferencesUtility so that the preferences can be read
        PreferencesUtility.init(this)

        // display the version number of the application
        settings_form_version_number.text = "Version 2.1.0"

        // start initializing the configuration of the activity
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // getDimension returns pixels, so the sizes compared in updateViews match the pixel values
        // held in layoutParams.
        EXPAND_AVATAR_SIZE = resources.getDimension(R.dimen.default_expanded_image_size)
        COLLAPSE_IMAGE_SIZE = resources.getDimension(R.dimen.default_collapsed_image_size)
        horizontalToolbarAvatarMargin = resources.getDimension(R.dimen.activity_margin)
        appBarLayout = findViewById(R.id.settings_form_app_bar)
        avatarLayout = settings_form_profile_image_layout
        linearLayoutWrap = linear_wrap

        // setting up interactions of the scrollview
        settings_form_nested_scroll_view.fullScroll(View.FOCUS_DOWN)

        // Calculate weight of EXPANDED and COLLAPSED images
        appBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->

            // compute the collapse weight and the toolbar margin once
            if (!isCalculated) {
                avatarCollapseAnimationChangeWeight = (1 / (1 - avatarAnimateStartPointY))
                // Reads toolbar.height here rather than in onCreate, where the toolbar has not
                // been measured yet and its height is 0. Example: toolbar 56 px and collapsed
                // image 40 px give (56 - 40) * 2 = 32.
                verticalToolbarAvatarMargin = (toolbar.height - COLLAPSE_IMAGE_SIZE) * 2
                isCalculated = true
            }

            // Turns the offset into a collapse fraction from 0 to 1. Example: offset -150 with a
            // scroll range of 300 gives 0.5.
            val offsetAlpha = verticalOffset.absoluteValue.toFloat() / appBarLayout.totalScrollRange.toFloat()
            updateViews(offsetAlpha)
        }

        // setup actions for each of the buttons
        settings_form_fab.setOnClickListener { v: View? ->

            BottomSheetEx()
                .show(supportFragmentManager, "BottomSheetEx")
        }
        // Each row opens its own editing screen, and onResume reloads the cached values when the
        // user comes back.
        username_cell_settings_form.setOnClickListener {
            startActivity(Intent(this, UsernameActivity::class.java))
        }
        bio_settings_form.setOnClickListener {
            startActivity(Intent(this, BioActivity::class.java))
        }
        student_email_settings_form.setOnClickListener {
            startActivity(Intent(this, EmailVerificationActivity::class.java))
        }
        notification_settings_form.setOnClickListener {
            startActivity(Intent(this, NotificationSoundForm::class.java))
        }
        
    }

    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        // The picked image comes back in onActivityResult under IMAGE_PICK_CODE.
        startActivityForResult(intent, IMAGE_PICK_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when(requestCode) {
            PERMISSION_CODE -> {
                // grantResults can be empty when the request is interrupted, so it is checked
                // before reading index 0.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery()
                } else {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
                }
            }    
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_settings_form, menu)
        return true
    }

    @SuppressLint("NonConstantResourceId")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add_profile_image -> {
                BottomSheetEx().show(supportFragmentManager, "BottomSheetEx")
                true
            }

            R.id.action_edit_name -> {
                startActivity(Intent(this, EditNameActivity::class.java))
                true
            }

            else -> super.onOptionsItemSelected(item)

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from a cancelled picker or from other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {
            if (data != null) {

                data.data?.let {
                    // Glide decodes the picked content URI into a Bitmap off the main thread and
                    // hands it to the CustomTarget below.
                    Glide.with(this)
                        .asBitmap()
                        .load(it)
                        .into(object : CustomTarget<Bitmap?>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap?>?
                            ) {

                                uploading_progress_bar.visibility = View.VISIBLE
                                settings_profile_image_label.visibility = View.GONE

                                val baos = ByteArrayOutputStream()
                                // Quality 20 of 100 keeps the upload small at the cost of visible
                                // JPEG artifacts.
                                resource.compress(Bitmap.CompressFormat.JPEG, 20, baos)
                                val imageData = baos.toByteArray()

                                //upload
                                val thumbRef = FirebaseStorage.getInstance().reference
                                    .child("profile_images/" +
                                            "${FirebaseAuth.getInstance().currentUser!!.uid}/0.JPG")

                                // Each user has one fixed object path, so a new upload replaces
                                // the previous image at the same location.
                                val uploadTask = thumbRef.putBytes(imageData)

                                uploadTask.addOnFailureListener {
                                }.addOnSuccessListener {
                                }

                                // Rethrowing the exception passes the upload failure on, so the
                                // complete listener sees an unsuccessful task. On success the
                                // chain goes on to fetch the object's download URL.
                                uploadTask.continueWithTask { task ->
                                    if (!task.isSuccessful) {
                                        task.exception?.let {
                                            throw it
                                        }
                                    }

                                    // Continue with the task to get the download URL
                                    thumbRef.downloadUrl
                                }.addOnCompleteListener { task ->
                                    uploading_progress_bar.visibility = View.GONE

                                    // The avatar and the stored URL are updated only after both
                                    // the upload and the URL lookup succeed, so a failure leaves
                                    // the old image in place.
                                    if (task.isSuccessful) {

                                        //set image
                                        imgb_avatar_wrap.setImageBitmap(resource)

                                        val downloadUri = task.result
                                        PreferencesUtility.image_url = downloadUri.toString()

                                        // An empty URL string stops here, and neither Firestore
                                        // document is updated.
                                        PreferencesUtility.image_url?.let { imageUrl ->

                                            if(imageUrl == "") return@addOnCompleteListener

                                            // store the image url in the user's documents
                                            FirebaseFirestore.getInstance()
                                                .collection("U")
                                                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                                .update(mapOf("u0" to listOf(imageUrl)))

                                            FirebaseFirestore.getInstance()
                                                .collection("NTU2")
                                                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                                .update(mapOf("u" to imageUrl))
                                        }
                                    } else {

                                        // Shows the initial label again, since it was hidden when
                                        // the upload started.
                                        settings_profile_image_label.visibility = View.VISIBLE
                                        // Handle failures
                                        Toast.makeText(applicationContext, "Upload failed", Toast.LENGTH_LONG).show()

                                    }
                                }

                            }

                            // Nothing to release, because the Bitmap is used only inside
                            // onResourceReady.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
                }
            }
        }
    }


    /********************************************
     * display a default_imgb_avatar if the user has not provided a photo
     * display the user's images
     *******************************************/
    override fun onResume() {
        // Runs each time the screen returns, so changes made in UsernameActivity, BioActivity and
        // the other screens show up here.
        super.onResume()

        // load user's avatar image if they had one, otherwise display a default_imgb_avatar
        PreferencesUtility.image_url?.let { imageUrl ->
            settings_profile_image_label.visibility = View.GONE

            // The cached URL is loaded into the avatar. If the load fails, the listener falls back
            // to the initial-letter avatar.
            Glide.with(this)
                .load(imageUrl)
                .listener(object : RequestListener<Drawable?> {
                    // onLoadFailed() when Glide cannot find the image to load
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable?>,
                        isFirstResource: Boolean
                    ): Boolean {

                        // Glide cannot find the image, set profile image back to null
                        imgb_avatar_wrap.setImageDrawable(null)
                        showDefaultAvatar()

                        // Returning false lets Glide carry on with its own error handling on the
                        // target as well.
                        return false
                    }
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable?>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide put the drawable into imgb_avatar_wrap
                        // itself.
                        return false
                    }
                })
                .into(imgb_avatar_wrap)
        } ?: showDefaultAvatar()


        // load user's name and username
        PreferencesUtility.profile_name?.let { profileName ->
            name_wrap.text = profileName
        }
        PreferencesUtility.username?.let { username ->
            username_settings_form.text = "@$username"

        }
        PreferencesUtility.profile_bio?.let { bio ->
            my_bio_settings_form.text = bio
        }

        // load user's student email
        if(PreferencesUtility.is_verified) {
            PreferencesUtility.student_email?.let {
                my_student_email_settings.setTextColor(ContextCompat.getColor(applicationContext, R.color.dark_green))
                my_student_email_settings.text = it
            } ?: run {
                my_student_email_settings.setText(R.string.not_verified_yet)
                my_student_email_settings.setTextColor(ContextCompat.getColor(applicationContext, R.color.dark_red))
            }
        } else {
            // display "not verified yet"
            my_student_email_settings.setText(R.string.not_verified_yet)
            my_student_email_settings.setTextColor(ContextCompat.getColor(applicationContext, R.color.dark_red))
        }
    }

    /**
     * Displays default_imgb_avatar: the profile name's initial on its colour.
     */
    private fun showDefaultAvatar() {
        // With no cached profile name this does nothing, and the label and background stay as they
        // were.
        PreferencesUtility.profile_name?.let { name ->
            settings_profile_image_label.visibility = View.VISIBLE
            settings_profile_image_label.text = name[0].toString().uppercase(Locale.getDefault())
            // The circle colour is chosen by Utility from the first character of the name, so the
            // same initial always gets the same colour.
            default_imgb_avatar_wrap.setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(name[0]))
        }
    }

    /**
     * Shrinks the avatar and shifts the wrapper in step with the collapse fraction, and restores
     * them when the app bar is back at or below the start point.
     */
    private fun updateViews(offsetAlpha: Float) {
        with(linearLayoutWrap) {
            // Calculate the size of the small icon and layoutParams
            if (offsetAlpha > avatarAnimateStartPointY) {
                // Interpolates linearly from the expanded size to the collapsed size. Example:
                // expanded 120 px, collapsed 40 px, fraction 0.5, weight 1 gives 120 - 80 * 0.5 =
                // 80.
                val imageWidth = EXPAND_AVATAR_SIZE -
                        ((EXPAND_AVATAR_SIZE - COLLAPSE_IMAGE_SIZE) *
                                ((offsetAlpha - avatarAnimateStartPointY) * avatarCollapseAnimationChangeWeight))
                val iconParams = avatarLayout.layoutParams

                iconParams.height = Math.round(imageWidth)
                iconParams.width = Math.round(imageWidth)
                avatarLayout.layoutParams = iconParams

                // Set the images' size and margin to sync with collapsing toolbar
                translationX =
                    imageWidth *
                            ((offsetAlpha - avatarAnimateStartPointY) * avatarCollapseAnimationChangeWeight)

                // Moves the wrapper down toward the toolbar. Example: toolbar 56 px and a margin
                // of 32 give (56 - 32) / 2 * 0.5 = 6 px.
                translationY =
                    ((toolbar.height - (verticalToolbarAvatarMargin)) / 2) *
                            ((offsetAlpha - avatarAnimateStartPointY) * avatarCollapseAnimationChangeWeight)
            } else {

                // Reset the size when its appbar is expanded
                if(avatarLayout.layoutParams.height != EXPAND_AVATAR_SIZE.toInt()) {
                    val layoutParams = avatarLayout.layoutParams
                    layoutParams.height = EXPAND_AVATAR_SIZE.toInt()
                    layoutParams.width = EXPAND_AVATAR_SIZE.toInt()
                    avatarLayout.layoutParams = layoutParams
                }

                translationX = 0f
                translationY = 0f
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar's up arrow act the same as the back button.
        onBackPressed()
        return true
    }
}
