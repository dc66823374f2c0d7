/*
 * The app's main screen. It shows the conversation list from a ConversationViewModel, offers
 * drawer navigation, and shows network state in the toolbar title, which it checks once a second.
 * While a user is signed in, a Firestore snapshot listener on that user's "C0" subcollection
 * passes each added document to insertMessage. insertMessage writes Room chat rows and a
 * conversation preview, and queues a delete of the server document in a batch that is committed
 * once per snapshot. The listener lives in the companion object and is registered by
 * attachListener, from onCreate or after the login screen returns ATTACH_CODE, and removed in
 * onDestroy. onStart finishes student-email verification from an email sign-in link, and onResume
 * refreshes the drawer header and sends the user to login or profile setup when needed.
 */
package qjh.udkmeidku

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.andrognito.flashbar.Flashbar
import com.andrognito.flashbar.anim.FlashAnim
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.navigation.NavigationView
import com.google.firebase.Timestamp
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.WriteBatch

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import qjh.udkmeidku.Activity.Block.BlockRoomDatabase
import qjh.udkmeidku.Activity.Block.BlocksDao
import qjh.udkmeidku.Activity.Login.LoginActivity
import qjh.udkmeidku.Chats.ChatRoomActivity
import qjh.udkmeidku.Chats.Chats
import qjh.udkmeidku.Chats.ChatsDao
import qjh.udkmeidku.Chats.ChatsRoomDatabase
import qjh.udkmeidku.Contacts.ContactsActivity
import qjh.udkmeidku.Contacts.ContactsDao
import qjh.udkmeidku.Contacts.ContactsRoomDatabase
import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Conversation.ConversationListAdapter
import qjh.udkmeidku.Conversation.ConversationViewModel
import qjh.udkmeidku.Enums.EnumsConversation
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Enums.EnumsObserver
import qjh.udkmeidku.Explore.ExploreActivity
import qjh.udkmeidku.Settings.EmailVerificationActivity
import qjh.udkmeidku.Settings.SettingsForm
import qjh.udkmeidku.Settings.SetupActivity
import qjh.udkmeidku.Settings.UsernameActivity
import qjh.udkmeidku.Utility.PreferencesUtility
import qjh.udkmeidku.Utility.Utility

/**
 * Implements the navigation-view listener, so drawer item taps arrive in onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Bound to the main looper so the posted connectivity runnable can update the toolbar;
     * onDestroy clears everything queued on it.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    lateinit var conversationViewModel : ConversationViewModel

    lateinit var contactsDao : ContactsDao
    lateinit var chatsDao : ChatsDao
    lateinit var blocksDao : BlocksDao
    var isClick: Boolean = false

    /**
     * Built once in onCreate: shown at the top for 2000 ms, with a 750 ms enter animation and a
     * 400 ms exit animation.
     */
    lateinit var bar : Flashbar
    /**
     * Created from R.raw.incoming in onCreate and released in onDestroy; the incoming-message
     * sound in insertMessage is played through SoundManager, not through this player.
     */
    lateinit var mediaPlayer: MediaPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //drawable icon
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Must run before anything reads PreferencesUtility, which onStart, onResume and the
        // drawer handler all do.
        PreferencesUtility.init(this)

        // Set the support Action Bar
        toolbar.setTitle(R.string.app_name)
        setSupportActionBar(toolbar)

        //checking network
        mainHandler.post(object : Runnable {
            override fun run() {
                if(isInternetAvailable(applicationContext)){
                    toolbar.setTitle("HiUni")
                }else{
                    toolbar.setTitle("Connecting network")
                }
                mainHandler.postDelayed(this, 1000)
            }
        })

        // blocksDao is what insertMessage checks to drop messages from blocked senders;
        // contactsDao supplies fallback names and images for conversations.
        contactsDao = ContactsRoomDatabase.getDatabase(application!!).contactsDao()
        chatsDao = ChatsRoomDatabase.getDatabase(application!!).chatsDao()
        blocksDao = BlockRoomDatabase.getDatabase(application!!).blockDao()
        mediaPlayer = MediaPlayer.create(this, R.raw.incoming)


        bar = Flashbar.Builder(this)
            .gravity(Flashbar.Gravity.TOP)
            .showIcon() // show left icon
            .duration(2000L)
            .listenBarTaps(DismissOnTapListener())
            .enterAnimation(
                FlashAnim.with(this)
                    .animateBar()
                    .duration(750)
                    .alpha()
                    .overshoot()
            )
            .exitAnimation(
                FlashAnim.with(this)
                    .animateBar()
                    .duration(400)
                    .accelerateDecelerate()
            )
            .castShadow(false)
            .build()

        // The floating button opens the contacts screen, the same target as the drawer's contacts
        // item.
        fab.setOnClickListener() {
            val intent = Intent(this, ContactsActivity::class.java)
            startActivity(intent)
        }



        // Ties the drawer to the toolbar's navigation icon; syncState makes the icon match the
        // drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        //Conversation Recycler View
        main_conversation_recyclerView.layoutManager = LinearLayoutManager(this)
        // setHasFixedSize tells RecyclerView that changes to its items don't change its own size,
        // so it can skip a relayout on each update.
        main_conversation_recyclerView.itemAnimator = DefaultItemAnimator()
        main_conversation_recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
        val adapter = ConversationListAdapter()
        main_conversation_recyclerView.adapter = adapter
        main_conversation_recyclerView.setHasFixedSize(true)

        //View Model is Per UI Controller
        conversationViewModel = ViewModelProviders.of(this).get(ConversationViewModel::class.java)

        //lifecycleowner can be implemented if we have another UI controller
        //Observer is per observable so, we can have multiple for one observable
        conversationViewModel.allConversation.observe(this, ConversationListObserver(adapter))

        adapter.setOnItemClickListener(ConversationClickListener(this))
        // Called last because insertMessage reads conversationViewModel, which must already be set
        // when the first snapshot arrives.
        attachListener()
    }

    companion object {
        const val TAG = "MainActivity"
        /**
         * Kept in the companion object, so one registration is shared across activity instances;
         * attachListener adds a new one only while this is null.
         */
        var listener: ListenerRegistration? = null
        /**
         * Request code for the login screen; when it returns, onActivityResult calls
         * attachListener again.
         */
        const val ATTACH_CODE = 9
    }

    /**
     * On API 23 and above, returns true only if the active network has a Wi-Fi, cellular or
     * Ethernet transport; below that, only if the active network type is Wi-Fi or mobile. It
     * returns false when there is no ConnectivityManager or no active network, and for any other
     * transport. It checks only the transport, not whether the internet can actually be reached.
     */
    fun isInternetAvailable(context: Context): Boolean {
        var isConnected: Boolean = false // Initial Value
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            connectivityManager?.run {
                isConnected = connectivityManager?.activeNetwork?.let {
                    connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
                }?.run {
                    when {
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                        else -> false
                    }
                } ?: false

            }
        else
            connectivityManager?.run {
                connectivityManager?.activeNetworkInfo?.run {
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        isConnected = true
                    } else if (type == ConnectivityManager.TYPE_MOBILE) {
                        isConnected = true
                    }
                }
            }

        return isConnected

    }

    /**
     * Created when the activity is constructed, so attachListener and onResume can use it before
     * onCreate finishes.
     */
    var auth: FirebaseAuth = FirebaseAuth.getInstance()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs for any result code; a cancelled login leaves currentUser null, so attachListener
        // then does nothing.
        if (requestCode == ATTACH_CODE){
            attachListener()
        }
    }

    /**
     * Does nothing if a registration already exists or no user is signed in. On the first
     * snapshot, Firestore reports every existing "C0" document as ADDED, so any backlog is stored
     * and deleted at once. Later snapshots carry only new arrivals, and the REMOVED events caused
     * by those deletes are just logged.
     */
    fun attachListener(){
        if(listener == null && auth.currentUser != null){
            Log.d(TAG, "adding listener")

            val roomChatsDao = ChatsRoomDatabase.getDatabase(application!!).chatsDao()
            val db = FirebaseFirestore.getInstance().collection("U")
            listener = db.document(auth.currentUser!!.uid).collection("C0")
                .addSnapshotListener(object: EventListener<QuerySnapshot> {
                    override fun onEvent(
                        snapshots: QuerySnapshot?,
                        e: FirebaseFirestoreException?
                    ) {
                        if (e != null) {
                            Log.w(TAG, "Listen failed.", e)
                            return
                        }
                        // One batch per snapshot, committed after the loop, so all deletes queued
                        // by insertMessage for this snapshot go to the server together; an empty
                        // batch is committed too.
                        val batch = FirebaseFirestore.getInstance().batch()
                        for (dc in snapshots!!.documentChanges) {
                            when (dc.type) {
                                DocumentChange.Type.ADDED -> {
                                    Log.w(TAG, "insert msg")
                                    insertMessage(roomChatsDao, dc.document, batch)
                                }
                                DocumentChange.Type.MODIFIED -> {
                                    Log.d(TAG, "Modified document: ${dc.document.data}")
                                }
                                DocumentChange.Type.REMOVED -> {
                                    Log.d(TAG, "Removed document: ${dc.document.data}")
                                }
                            }
                        }
                        batch.commit().addOnCompleteListener(DeleteAllCompleteListener)
                    }
                })
        }
    }

    /**
     * The server only holds messages still pending in C0, so this fetches the ones from uid and
     * stores and deletes them the same way the C0 listener does.
     */
    fun downloadChatRoomMessages(uid: String) {
        // Uses the activity's chatsDao field rather than a new DAO; the batch holds one delete per
        // fetched document, queued inside insertMessage.
        FirebaseFirestore.getInstance().collection("U").document(auth.currentUser!!.uid).collection("C0")
            .whereEqualTo("uid", uid).get()
            .addOnSuccessListener { snapshots ->
                val batch = FirebaseFirestore.getInstance().batch()
                for (doc in snapshots) insertMessage(chatsDao, doc, batch)
                batch.commit()
            }
    }

    override fun onStop() {
        super.onStop()
        isClick = false
    }

    override fun onStart() {
        super.onStart()

        // Runs only while the stored student email is unverified; once is_verified is set below,
        // later starts skip the dynamic-link lookup.
        if(!PreferencesUtility.is_verified && PreferencesUtility.student_email != null){
            FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this, object : OnSuccessListener<PendingDynamicLinkData> {
                    override fun onSuccess(pendingDynamicLinkData: PendingDynamicLinkData?) {
                        if(pendingDynamicLinkData != null){
                            val auth = FirebaseAuth.getInstance()

                            // The full link comes from the launching intent's data, not from
                            // pendingDynamicLinkData, which is only used to check that a link is
                            // present.
                            val emailLink = this@MainActivity.intent.data?.toString()

                            if(emailLink == null){
                                Toast.makeText(this@MainActivity,"No Email",Toast.LENGTH_LONG).show()
                                return
                            }

                            // Confirm the link is a sign-in with email link.
                            if(auth.isSignInWithEmailLink(emailLink)){
                                val student_email = PreferencesUtility.student_email!!

                                val credential = EmailAuthProvider.getCredential(student_email, emailLink)
                                // Links the email-link credential to the already signed-in user,
                                // so the account keeps its uid and gains the verified email.
                                auth.currentUser!!.linkWithCredential(credential)
                                    .addOnSuccessListener(this@MainActivity) {
                                        // The text after the first "@", or the whole string if it
                                        // has no "@"; Utility uses it to look up the campus.
                                        val email_extension = student_email.substringAfter("@")
                                        val campus_id = Utility.getCampusId(email_extension)
                                        Utility.getSchoolId(campus_id)

                                        val db =
                                            FirebaseFirestore.getInstance()
                                                .collection("U").document(
                                                FirebaseAuth.getInstance().currentUser!!.uid
                                            )

                                        // Writes both fields onto the user's document under "U";
                                        // the result isn't awaited before the flag below is set
                                        // and the next screen opens.
                                        db.update(
                                            mapOf(
                                                "veri" to student_email,
                                                "emex" to email_extension
                                            )
                                        )

                                        PreferencesUtility.is_verified = true
                                        val intent = Intent(
                                            this@MainActivity,
                                            EmailVerificationActivity::class.java
                                        )
                                        startActivity(intent)
                                    }
                                    .addOnFailureListener(this@MainActivity) { e -> Log.w(TAG, "linkWithCredential:onFailure", e) }
                            }
                        }
                    }
                })
                .addOnFailureListener(this, DynamicLinkFailureListener)
        }

    }

    /**
     * Returns true when no chat row is written: missing sender, blocked sender, or the
     * BLOCKING_INFO, UPDATE_PHOTO and UNMATCH types. Returns false when a message row and
     * conversation preview are stored. Room inserts run on GlobalScope, so they may finish after
     * this returns. The callers shown ignore the result.
     */
    fun insertMessage(chatsDao: ChatsDao, doc: QueryDocumentSnapshot, batch: WriteBatch): Boolean {
        val ref = FirebaseFirestore.getInstance().collection("U").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("C0").document(doc.id)
        // Queued before any early return, so malformed messages, messages from blocked senders and
        // control messages are also cleared from "C0" when the caller commits the batch.
        batch.delete(ref)

        val sender = doc.getString("uid") ?: return true
        // A sender counts as blocked only when a block row exists whose uid equals the sender.
        if(blocksDao.getBlock(sender)?.uid == sender) return true


        // Defaults: a missing "ty" is handled as a plain MSG, a missing "t" as the current time,
        // and a missing "m" as empty text.
        val type = doc.getLong("ty")?.toInt() ?: EnumsMsg.MSG.type
        val timestamp = doc.getTimestamp("t") ?: Timestamp.now()
        val username = doc.getString("um") ?: "opps error"
        val msg = doc.getString("m") ?: ""
        val image_url = doc.getString("u")
        val media_reference = doc.getString("mr")
        // Converts to epoch milliseconds, truncating below one millisecond: 10 seconds plus
        // 250,000,000 nanoseconds gives 10000 + 250 = 10250.
        val latest_time_stamp = 1000L * timestamp.seconds + (timestamp.nanoseconds/1000000L)

        var newNoti : Int
        var oldName : String?
        var oldImage : String?
        var is_admin : Boolean
        var old_student_email : String?

        val conversation_old: Conversation? = conversationViewModel.repository.getConversation(sender)

        // First message from this sender: the unread count starts at 1, a "CONVO" document keyed
        // by the sender is created with a server timestamp, and the name and image come from
        // contacts if a contact exists.
        if(conversation_old == null){
            newNoti = 1
            oldName = null
            oldImage = null
            is_admin = false
            old_student_email = null

            FirebaseFirestore.getInstance().collection("U").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("CONVO").document(sender)
                .set(
                    mapOf(
                        "ty" to EnumsConversation.NORMAL.type,"ci" to 0,"si" to 0,
                        "t" to FieldValue.serverTimestamp(), "uid" to sender, "um" to username
                    )
                )
            val contact = contactsDao.getContacts(sender)
            if(contact != null){
                oldName = contact.name
                oldImage = contact.image_url
            }

        }else{
            val contact = contactsDao.getContacts(sender)
            // Existing conversation: the unread count goes up by one. The conversation's own name
            // and image are kept, and contacts fill in only where they are null. The admin flag
            // and student email carry over unchanged.
            newNoti = conversation_old.notification+1
            oldName = if(conversation_old.name != null) conversation_old.name else {
                if(contact != null) contact.name else null
            }
            old_student_email = conversation_old.student_email
            is_admin = conversation_old.isAdmin

            oldImage = if(conversation_old.image_url != null) conversation_old.image_url else {
                if(contact != null) contact.image_url else null
            }
        }

        // When ChatRoomActivity.CURRENT_UID equals the sender, the unread count is stored as 0
        // instead.
        if(ChatRoomActivity.CURRENT_UID == sender){ newNoti = 0 }

        // True for a first or empty conversation, or when at least one whole day has passed since
        // the last stored time. With integer division, a gap of 86,399,999 ms gives 0, so no new
        // session; 86,400,000 ms gives 1, so a new session. A negative gap never counts.
        val new_session : Boolean = (conversation_old == null || conversation_old.msg == null || conversation_old.msg == "")
                || (((latest_time_stamp - conversation_old.time_stamp) / DateUtils.DAY_IN_MILLIS) >= 1)

        // Each stored type writes one Chats row, plays the incoming sound, adds a NEW_SESSION row
        // when new_session is set, and writes a conversation preview. MSG and WARNING use the
        // message text as preview text. Image, voice and self-destruct messages use fixed text.
        // Only MSG keeps "mr", and only IMAGE_URL keeps "u".
        return if(type == EnumsMsg.MSG.type){
            val chats = Chats(0,sender,type,false,-1,msg,null,null,null,media_reference,null,latest_time_stamp,null,null,EnumsObserver.INSERT.type)
            SoundManager(this).playSound(R.raw.incoming)
            val new_conversation = Conversation(sender, EnumsConversation.NORMAL.type, msg,
                oldImage, oldName, username, latest_time_stamp, is_admin, old_student_email, newNoti)

            // The message row is inserted before the NEW_SESSION row, and both carry the same
            // timestamp; the preview below is written without waiting for this coroutine.
            GlobalScope.launch {
                chatsDao.insert(chats)

                if(new_session){
                    chatsDao.insert(
                        Chats(0L, sender, EnumsMsg.NEW_SESSION.type,
                        false, -1, msg, null, null, null, null,
                        null, latest_time_stamp, null, null, EnumsObserver.INSERT.type)
                    )
                }
            }

            // Writes the preview with the new text, time and unread count; the conversation list
            // observer then refreshes the adapter.
            conversationViewModel.insert(new_conversation)
            false
        }
        else if(type == EnumsMsg.WARNING.type){
            val new_chats = Chats(0,sender,type,false,-1,msg,null,null,null,null,null,latest_time_stamp,null,null,EnumsObserver.INSERT.type)
            SoundManager(this).playSound(R.raw.incoming)
            val new_conversation = Conversation(sender, EnumsConversation.NORMAL.type, msg,
                oldImage, oldName, username, latest_time_stamp, is_admin, old_student_email, newNoti)

            GlobalScope.launch {
                chatsDao.insert(new_chats)

                if(new_session){
                    chatsDao.insert(Chats(0L, sender, EnumsMsg.NEW_SESSION.type,
                        false, -1, msg, null, null, null, null,
                        null, latest_time_stamp, null, null, EnumsObserver.INSERT.type))
                }
            }

            conversationViewModel.insert(new_conversation)
            false
        }
        else if(type == EnumsMsg.IMAGE_URL.type){
            // The text slot is null here and the URL goes in the image slot; the preview shows
            // fixed text instead.
            val new_chats = Chats(0,sender,type,false,-1,null,null,image_url,null,null,null,latest_time_stamp,null,null,EnumsObserver.INSERT.type)
            SoundManager(this).playSound(R.raw.incoming)
            val new_conversation = Conversation(sender, EnumsConversation.NORMAL.type, "send you a photo",
            oldImage, oldName, username, latest_time_stamp, is_admin, old_student_email, newNoti)

            GlobalScope.launch {
                chatsDao.insert(new_chats)

                if(new_session){
                    chatsDao.insert(Chats(0L, sender, EnumsMsg.NEW_SESSION.type,
                        false, -1, msg, null, null, null, null,
                        null, latest_time_stamp, null, null, EnumsObserver.INSERT.type))
                }
            }

            conversationViewModel.insert(new_conversation)
            false
        }
        else if(type == EnumsMsg.VOICE_URL.type){
            // Voice messages are stored as fixed text only; the media fields stay null.
            val new_chats = Chats(0,sender,type,false,-1,"Voice message is currently not supported",
                null,null,null,null,null,latest_time_stamp,null,null,EnumsObserver.INSERT.type)
            SoundManager(this).playSound(R.raw.incoming)
            val new_conversation = Conversation(sender, EnumsConversation.NORMAL.type, "Voice message is currently not supported",
                oldImage, oldName, username, latest_time_stamp, is_admin, old_student_email, newNoti)

            GlobalScope.launch {
                chatsDao.insert(new_chats)

                if(new_session){
                    chatsDao.insert(Chats(0L, sender, EnumsMsg.NEW_SESSION.type,
                        false, -1, msg, null, null, null, null,
                        null, latest_time_stamp, null, null, EnumsObserver.INSERT.type))
                }
            }

            conversationViewModel.insert(new_conversation)
            false
        }
        else if(type == EnumsMsg.SELF_DESTRUCT.type){
            val new_chats = Chats(0,sender,type,false,-1,"Self-destruct photo currently not supported",
                null,null,null,null,null,latest_time_stamp,null,null,EnumsObserver.INSERT.type)
            SoundManager(this).playSound(R.raw.incoming)
            val new_conversation = Conversation(sender, EnumsConversation.NORMAL.type, "Self-destruct photo currently not supported",
                oldImage, oldName, username, latest_time_stamp, is_admin, old_student_email, newNoti)

            GlobalScope.launch {
                chatsDao.insert(new_chats)

                if(new_session){
                    chatsDao.insert(Chats(0L, sender, EnumsMsg.NEW_SESSION.type,
                        false, -1, msg, null, null, null, null,
                        null, latest_time_stamp, null, null, EnumsObserver.INSERT.type))
                }
            }

            conversationViewModel.insert(new_conversation)
            false
        }
        else if(type == EnumsMsg.BLOCKING_INFO.type){
            true
        }else if(type == EnumsMsg.UPDATE_PHOTO.type){
            true
        }else if(type == EnumsMsg.UNMATCH.type){
            true
        }else{
            //Currently Not Supported
            val new_chats = Chats(0,sender,type,false,-1,
                "Please update your version",null,null,null,null,null,latest_time_stamp,null,null,EnumsObserver.INSERT.type)
            SoundManager(this).playSound(R.raw.incoming)

            val new_conversation = Conversation(sender, EnumsConversation.NORMAL.type, "Please update your version",
                oldImage, oldName, username, latest_time_stamp, is_admin, old_student_email, newNoti)

            GlobalScope.launch {
                chatsDao.insert(new_chats)

                if(new_session){
                    chatsDao.insert(Chats(0L, sender, EnumsMsg.NEW_SESSION.type,
                        false, -1, msg, null, null, null, null,
                        null, latest_time_stamp, null, null, EnumsObserver.INSERT.type))
                }
            }

            conversationViewModel.insert(new_conversation)
            false
        }
    }


    override fun onResume() {
        super.onResume()

        // Cancels all push notifications
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears every notification this app has posted, each time the screen comes to the front.
        notificationManager.cancelAll()

        //Update profile image url and profile preferences
        val profileImageLabel = nav_view.getHeaderView(0).findViewById<TextView>(R.id.profile_image_label)
        val profileImageView = nav_view.getHeaderView(0).findViewById<CircleImageView>(R.id.profile_image_view)
        val defaultProfileImageView = nav_view.getHeaderView(0).findViewById<CircleImageView>(R.id.default_profile_image_view)

        // The letter label is shown by default; the image loads into a separate view only when a
        // URL is stored.
        profileImageLabel.visibility = View.VISIBLE

        val image_url = PreferencesUtility.image_url
        if(image_url != null){
            Glide.with(this.applicationContext).load(image_url).into(profileImageView)
        }

         val profile_name = PreferencesUtility.profile_name
         if(profile_name != null){
             nav_view.getHeaderView(0).findViewById<TextView>(R.id.nav_header_name).text = profile_name
             // The default avatar colour comes from the first character of the name, and the label
             // shows that character in upper case.
             defaultProfileImageView.setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(profile_name[0]))
             profileImageLabel.text = Character.toUpperCase(profile_name[0]).toString()
         }

         val username = PreferencesUtility.username
         if(username != null){
             nav_view.getHeaderView(0).findViewById<TextView>(R.id.nav_header_username).text = "@$username"
         }

        // No user means login, started for a result so attachListener runs when it returns. A
        // signed-in user with no profile name goes to setup, then one with no username goes to the
        // username screen. Because this runs on every resume, the redirects repeat until both
        // values are stored.
        if(auth.currentUser == null){
            startActivityForResult(Intent(this, LoginActivity::class.java), ATTACH_CODE)
        }else{
           if(PreferencesUtility.profile_name == null){
               //Already login but profile name not setup
               startActivity(Intent(this, SetupActivity::class.java))
           }else if(PreferencesUtility.username == null){
               //Already login but username not setup
               startActivity(Intent(this, UsernameActivity::class.java))
           }
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        // Setting the shared field to null lets the next attachListener call register again.
        listener?.remove()
        listener = null
        // Stops the network check that reposts itself every second, and frees the player.
        mainHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return when (item.itemId) {
            // The settings action is consumed with no further effect; the drawer's settings item
            // is what opens SettingsForm.
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_contacts -> {
                val intent = Intent(this, ContactsActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_explore -> {
                // Explore requires a stored student email, verified or not; otherwise a toast asks
                // the user to verify it.
                if(PreferencesUtility.student_email != null ){
                    val intent = Intent(this, ExploreActivity::class.java)
                    startActivity(intent)
                }else{
                    Toast.makeText(applicationContext,"Please verify your student email", Toast.LENGTH_LONG).show()
                }

            }
            R.id.nav_settings -> {
                val intent = Intent(this, SettingsForm::class.java)
                startActivity(intent)
            }
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        // Closes the drawer after any item, and returning false leaves the tapped item unmarked as
        // selected.
        return false
    }




}
