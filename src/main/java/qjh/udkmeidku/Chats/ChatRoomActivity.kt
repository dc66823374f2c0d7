/*
 * Shows one conversation with a single contact, identified by the uid and profile extras that the
 * launching Intent carries, and lets the user send text or a gallery image to it. onCreate must
 * run its steps in order: the extras fill the fields first, because the toolbar, the view model
 * factory and the Firestore fetch all read uid, name or image_url. Messages flow from
 * ChatsViewModel.allChats into ChatsListAdapter. Swiping a text message fills the reply bar and
 * the reply field, and closeReply clears both. A picked image is copied to a cache file, turned
 * into a Chats row and a Conversation preview that share one timestamp, and handed to
 * sendImageChat on a coroutine.
 */
package qjh.udkmeidku.Chats

import android.Manifest
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.firestore.FirebaseFirestore

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import qjh.udkmeidku.Contacts.ContactsDao
import qjh.udkmeidku.Contacts.ContactsPreviewActivity
import qjh.udkmeidku.Contacts.ContactsRoomDatabase
import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Conversation.ConversationDao
import qjh.udkmeidku.Conversation.ConversationRoomDatabase
import qjh.udkmeidku.Enums.EnumsConversation
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Enums.EnumsObserver
import qjh.udkmeidku.MessageSwipeController
import qjh.udkmeidku.R
import qjh.udkmeidku.SoundManager
import qjh.udkmeidku.SwipeControllerActions
import qjh.udkmeidku.Utility.PreferencesUtility
import qjh.udkmeidku.Utility.Utility

class ChatRoomActivity : AppCompatActivity() {

    /**
     * Contact id read from CHAT_ROOM_UID. The !! in onCreate throws if the extra is missing, so
     * every later use can assume it is set.
     */
    lateinit var uid:String
    lateinit var username:String
    lateinit var name:String
    /**
     * May stay null; assignProfilePicture then falls back to the coloured initial instead of
     * loading with Glide.
     */
    var image_url:String? = null
    var bio:String? = null
    var student_email:String? = null
    var isAdmin = false
    /**
     * Text of the message being replied to. Only the swipe action for text messages sets it, and
     * closeReply resets it to null.
     */
    var reply:String? = null


    /**
     * Both DAOs are taken in onCreate from ContactsRoomDatabase and ConversationRoomDatabase,
     * using the application context.
     */
    lateinit var contactsDao:ContactsDao
    lateinit var conversationsDao:ConversationDao


    lateinit var adapter:ChatsListAdapter

    /**
     * Toolbar profile image that Glide loads image_url into. onCreate finds it before calling
     * assignProfilePicture, which would otherwise touch an uninitialised lateinit.
     */
    lateinit var image_view: CircleImageView

    /**
     * Looks the views up inside the toolbar and skips any that is missing. The name shows as given
     * and the username gets an "@" prefix.
     */
    fun assignToolbarText()
    {
        val toolbar = findViewById<Toolbar>(R.id.chat_room_tool_bar_main)
        val nameView = toolbar.findViewById<TextView>(R.id.chat_room_name)
        if(nameView!=null)
            nameView.text = name

        val usernameView = toolbar.findViewById<TextView>(R.id.chat_room_username)
        if(usernameView!=null)
            usernameView.text = "@$username"
    }



    /**
     * Hides the reply bar and drops the stored reply text; the close button in the reply bar calls
     * it.
     */
    internal fun closeReply()
    {
        val layout = findViewById<ConstraintLayout>(R.id.chat_input_bar_reply_layout)
        layout.visibility = View.GONE
        reply = null
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_room)

        PreferencesUtility.init(this)


        //hide default app name and add custom toolbar
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayUseLogoEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        setSupportActionBar(findViewById(R.id.chat_room_tool_bar_main))

        //incoming intent
        uid = intent.getStringExtra(CHAT_ROOM_UID)!!
        // Missing extras fall back: the name defaults to "@" plus the username. showDefaultImage
        // strips the "@", so a contact "ann" with no name still gets the initial "A".
        username = intent.getStringExtra(CHAT_ROOM_USERNAME) ?: "opps error"
        name = intent.getStringExtra(CHAT_ROOM_NAME) ?: "@$username"
        image_url = intent.getStringExtra(CHAT_ROOM_IMAGE_URL)
        bio = intent.getStringExtra(CHAT_ROOM_BIO)
        student_email = intent.getStringExtra(CHAT_ROOM_STUDENT_EMAIL)
        isAdmin = intent.getBooleanExtra(CHAT_ROOM_IS_ADMIN, false)

        contactsDao = ContactsRoomDatabase.getDatabase(application).contactsDao()
        conversationsDao = ConversationRoomDatabase.getDatabase(application).conversationDao()


        // Must run before assignProfilePicture, which either loads into this view or clears it.
        this.image_view =
            findViewById<Toolbar>(R.id.chat_room_tool_bar_main).findViewById(R.id.chat_room_profile_image)
        //assign the profile picture and the toolbar text
        assignProfilePicture()
        assignToolbarText()


        findViewById<ImageView>(R.id.chat_attachment_button).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The runtime storage permission exists only from API 23; older devices hold it
                // from install and go straight to the picker. When it is denied, this tap only
                // raises the request with PERMISSION_CODE and opens no picker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                        requestPermissions(permissions,
                            PERMISSION_CODE
                        )
                    } else {
                        pickImageFromGallery()
                    }
                } else {
                    pickImageFromGallery()
                }
            }
        })



        //click the back button
        findViewById<Toolbar>(R.id.chat_room_tool_bar_main).findViewById<ImageView>(R.id.chat_room_back_button)
            ?.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            })


        //go into the contacts preview activity
        findViewById<LinearLayout>(R.id.chat_room_tool_bar_second).setOnClickListener(
            object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    // Forwards every profile field under the same extra keys this activity reads,
                    // so the preview gets exactly what came in.
                    val intent = Intent(applicationContext, ContactsPreviewActivity::class.java)
                    intent.putExtra(CHAT_ROOM_UID, uid)
                    intent.putExtra(CHAT_ROOM_USERNAME, username)
                    intent.putExtra(CHAT_ROOM_NAME, name)
                    intent.putExtra(CHAT_ROOM_IMAGE_URL, image_url)
                    intent.putExtra(CHAT_ROOM_STUDENT_EMAIL, student_email)
                    intent.putExtra(CHAT_ROOM_IS_ADMIN, isAdmin)
                    intent.putExtra(CHAT_ROOM_BIO, bio)
                    startActivity(intent)
                }
            })

        val lm = LinearLayoutManager(this)

        // Anchors the list to the bottom so the newest messages sit just above the input bar.
        lm.stackFromEnd = true
        lm.orientation = RecyclerView.VERTICAL

        findViewById<RecyclerView>(R.id.chat_recyclerView).layoutManager = lm
        findViewById<RecyclerView>(R.id.chat_recyclerView).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.chat_recyclerView).overScrollMode = View.OVER_SCROLL_ALWAYS
        // Overrides the DefaultItemAnimator set just before, so in effect rows change without
        // animation.
        findViewById<RecyclerView>(R.id.chat_recyclerView).itemAnimator = null


        adapter = ChatsListAdapter()
        findViewById<RecyclerView>(R.id.chat_recyclerView).adapter = adapter




        val actions: SwipeControllerActions = object : SwipeControllerActions() {
            // Only messages of type EnumsMsg.MSG open the reply bar; a swipe on any other type,
            // such as an image, does nothing here. The bar shows this room's contact name and the
            // swiped text, and that text is kept in reply.
            override fun showReplyUI(position: Int) {
                val chat = adapter.getChat(position)
                if (chat.type == EnumsMsg.MSG.type) {
                    val layout =
                        findViewById<ConstraintLayout>(R.id.chat_input_bar_reply_layout)
                    layout.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.chat_input_bar_reply_name).text = name
                    findViewById<TextView>(R.id.chat_input_bar_reply_text_view).text = chat.msg
                    reply = chat.msg
                }
            }

        }
        val swipeController = MessageSwipeController(this, actions)


        //click to close reply
        findViewById<ImageView>(R.id.chat_room_reply_close).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                closeReply()
            }
        })


        val itemTouchHelper = ItemTouchHelper(swipeController)
        // Attaching the helper is what lets MessageSwipeController's swipe gestures reach the
        // rows.
        itemTouchHelper.attachToRecyclerView(findViewById(R.id.chat_recyclerView))

        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Runs on every insert, including the first list submitted, and scrolls smoothly
            // toward the end so new messages come into view.
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                lm.smoothScrollToPosition(
                    findViewById<RecyclerView>(R.id.chat_recyclerView),
                    null,
                    adapter.itemCount
                )
            }
        })

        //set up view model
        chatsViewModel = ViewModelProviders.of(this,
                MyViewModelFactory(this.application,uid)
            ).get(ChatsViewModel::class.java)


        // The view model is built through MyViewModelFactory with uid and scoped to this activity.
        // allChats is observed only while the activity is at least started, and each emission
        // replaces the adapter's list.
        chatsViewModel.allChats.observe(this,
            Observer<List<Chats?>?> { list -> adapter.submitList(list) })






        //item click listener
        adapter.setOnItemClickListener(ChatRoomItemClickListener(this))



        //send button
        findViewById<ImageView>(R.id.chat_send_button)
            .setOnClickListener(SendClickListener(this))


        // The send button starts disabled, and the watcher below enables it once the text, trimmed
        // of space characters only, is non-empty. Because trim(' ') leaves tabs and newlines in
        // place, "  " keeps the button off but a lone newline turns it on.
        findViewById<ImageView>(R.id.chat_send_button).isEnabled = false
        findViewById<EditText>(R.id.chat_msg_edit_text).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                if(p0!=null){
                    if(p0.toString().trim(' ')=="")
                        findViewById<ImageView>(R.id.chat_send_button).isEnabled = false
                    else{
                        findViewById<ImageView>(R.id.chat_send_button).isEnabled = true
                    }
                }
            }

        })

        //load the user's document from firestore
        FirebaseFirestore.getInstance().collection("U").document(uid).get()
            .addOnSuccessListener(ChatRoomSnapshotListener(this))
    }




    /**
     * Shrinks an image file in place and returns the same File. A bounds-only decode reads the
     * size. Then scale doubles while half the scaled width and half the scaled height both stay at
     * least 75: bounds of 1200x800 pass 2, 4 and 8 and stop at 8, because 75x50 fails, so the
     * image is decoded at about 150x100. That bitmap overwrites the file as a JPEG at quality 100.
     * On IOException the file is returned as it stands.
     */
    fun reduceFile(file: File): File {
        var stream: FileInputStream
        try {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            bounds.inSampleSize = 6
            stream = file.inputStream()
            BitmapFactory.decodeStream(stream, null, bounds)
            stream.close()
            var scale = 1
            while (bounds.outWidth / scale / 2 >= 75 && bounds.outHeight / scale / 2 >= 75) scale *= 2
            val bitmapOptions = BitmapFactory.Options()
            bitmapOptions.inSampleSize = scale
            stream = file.inputStream()
            val bitmap = BitmapFactory.decodeStream(stream, null, bitmapOptions)
            stream.close()
            file.createNewFile()
            val fos = FileOutputStream(file)
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.close()
            return file
        } catch (ignored: IOException) {
        }
        return file
    }






    /**
     * Opens a picker for any image type; the answer comes back to onActivityResult under
     * IMAGE_PICK_CODE.
     */
    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, IMAGE_PICK_CODE)
    }

    //handle result of picked image
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful answer to this request that carries data goes further; a cancelled
        // pick does nothing.
        if (resultCode == RESULT_OK && requestCode == IMAGE_PICK_CODE && data != null) {
            // A gallery pick answers with a content:// Uri; its bytes are copied into a cache file
            // so the row, reduceFile and the upload read a file path. A file Uri is used as it is.
            data.data?.let { picked ->
                if (picked.scheme != ContentResolver.SCHEME_CONTENT) picked
                else File(cacheDir, "picked_${System.currentTimeMillis()}.JPG").also { file ->
                    contentResolver.openInputStream(picked)?.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                }.toUri()
            }?.also { uri ->


                val time = System.currentTimeMillis()


                // The row stores uri.path, the local path of the picked or copied file, rather
                // than a remote address. Its time is the same as the conversation preview's.
                val chat = Chats(
                        0L,
                        uid,
                        EnumsMsg.IMAGE_URL.type,
                        true,
                        1,
                        null,
                        null,
                        uri.path,
                        null,
                        null,
                        null,
                        time,
                        null,
                        null,
                        EnumsObserver.INSERT.type
                )

                // The outgoing sound plays as soon as the pick is handled, before the send starts.
                SoundManager(this@ChatRoomActivity).playSound(R.raw.outgoing)


                // Preview row for the conversation list. It reuses this room's profile fields and
                // the same time, so chat and preview agree.
                val conversation = Conversation(
                        uid,
                        EnumsConversation.NORMAL.type,
                        "You sent a photo",
                        image_url,
                        name,
                        username,
                        time,
                        isAdmin,
                        student_email,
                        0
                )

                //true when there is no previous chat or it is from an earlier day
                val isNewDay = startsNewDay(time)

                //send message
                GlobalScope.launch {
                    // isNewDay is computed before the launch, on the main thread, because
                    // startsNewDay reads the adapter. GlobalScope ties the coroutine to no
                    // lifecycle, so it keeps running after this activity is closed.
                    sendImageChat(conversation, isNewDay, time, chat, uri)
                }

            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        CURRENT_UID = ""
    }


    /**
     * True when no chat is shown yet or the last one is from an earlier calendar day, so a message
     * sent at time gets a date row first. Calendar days, so one after midnight starts a new day
     * however short the gap.
     */
    internal fun startsNewDay(time: Long): Boolean {
        val lastChat = adapter.lastChat ?: return true
        // Both Calendars use the default time zone, so day boundaries follow the device's local
        // midnight.
        return Utility.daysBetween(Calendar.getInstance().apply { timeInMillis = lastChat.time_stamp },
            Calendar.getInstance().apply { timeInMillis = time }) >= 1
    }


    fun hidekeyboard()
    {
        // Hides the soft keyboard using the window token of whichever view currently has focus.
        val view = currentFocus
        val methodManager = applicationContext.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        methodManager.hideSoftInputFromWindow(view?.windowToken,0)
    }





    fun assignProfilePicture()
    {
        if(image_url!=null) {
            // With a URL, Glide loads it into image_view. Using the application context ties the
            // request to the app rather than to this activity's lifecycle.
            Glide.with(this.applicationContext)
                .load(image_url)

                .listener(object : RequestListener<Drawable> {
                    // On failure, the default circle is coloured from the first character of name
                    // and the initial label is shown. Returning false lets Glide go on with its
                    // own failure handling for the target.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        this@ChatRoomActivity.findViewById<Toolbar>(R.id.chat_room_tool_bar_main).findViewById<CircleImageView>(R.id.chat_room_default_profile_image)
                            .setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(this@ChatRoomActivity.name[0]))
                        showDefaultImage()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide set the drawable on image_view as usual.
                        return false
                    }

                })
                .into(image_view)

        }
        else {
            // Without a URL the image is cleared, and the colour is chosen from the first
            // character of name after every "@" is removed, so "@ann" uses 'a'.
            image_view.setImageDrawable(null)
            this.findViewById<Toolbar>(R.id.chat_room_tool_bar_main).findViewById<CircleImageView>(R.id.chat_room_default_profile_image)
                .setCircleBackgroundColorResource(
                    Utility.getDefaultProfileImageColor(
                        name.replace(
                            "@",
                            ""
                        )[0]
                    )
                )
            showDefaultImage()
        }
    }



    fun showDefaultImage()
    {
        val textview = findViewById<Toolbar>(R.id.chat_room_tool_bar_main).findViewById<TextView>(R.id.chat_room_profile_image_label)
        if(textview!=null)
        {
            // Uppercases the first character left after removing "@", so "@ann" and "ann" both
            // give the label "A".
            textview.text = name.replace("@","")[0].toString().toUpperCase()
            textview.visibility = View.VISIBLE
        }
    }




    companion object {
        var TAG = "ChatRoom"

        /**
         * Shared across instances through the companion; this class only ever resets it, in
         * onDestroy.
         */
        var CURRENT_UID = ""
        /**
         * Extra keys used both to read this activity's Intent and to launch
         * ContactsPreviewActivity.
         */
        val CHAT_ROOM_UID = "CHAT_ROOM_UID"
        val CHAT_ROOM_USERNAME = "CHAT_ROOM_USERNAME"
        val CHAT_ROOM_NAME = "CHAT_ROOM_NAME"
        val CHAT_ROOM_IS_ADMIN = "CHAT_ROOM_IS_ADMIN"
        val CHAT_ROOM_STUDENT_EMAIL = "CHAT_ROOM_STUDENT_EMAIL"
        val CHAT_ROOM_IMAGE_URL = "CHAT_ROOM_IMAGE_URL"
        val CHAT_ROOM_BIO = "CHAT_ROOM_BIO"


        /**
         * Separate request codes keep the permission request apart from the image pick result.
         */
        private val PERMISSION_CODE = 2001

        private val IMAGE_PICK_CODE = 2000
    }

    /**
     * Assigned in onCreate once uid is known, because the factory needs it.
     */
    internal lateinit var chatsViewModel: ChatsViewModel
}
