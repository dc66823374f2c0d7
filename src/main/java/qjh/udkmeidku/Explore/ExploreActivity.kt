/*
 * Shows a two-column grid of posts read from Firestore, loaded in pages of up to `limit`
 * documents, newest first, filtered by the signed-in student's school or email domain. `getPost`
 * is the single loader: a first-page load (from `onCreate` or pull-to-refresh) clears the grid,
 * puts entries from the "ADV" collection first and fills the rest of the page from "NTU2", while
 * later loads append older posts when the list is scrolled to its bottom. `last_time_stamp` is the
 * shared cursor, and every query asks only for documents whose "t" is strictly older than it.
 * `isLoading` keeps two loads from running at once, and `isClicked` does the same for post
 * lookups.
 */
package qjh.udkmeidku.Explore

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.util.Date
import kotlinx.android.synthetic.main.activity_explore.*
import qjh.udkmeidku.Enums.EnumsCampus
import qjh.udkmeidku.Enums.EnumsExplore
import qjh.udkmeidku.Enums.EnumsSchool
import qjh.udkmeidku.Model.ExploreModel
import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.PreferencesUtility
import qjh.udkmeidku.Utility.Utility

/**
 * Acts as its own pull-to-refresh listener, so `onRefresh` below is the entry point for swipe
 * gestures.
 */
class ExploreActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var layoutManager: GridLayoutManager
    lateinit var adapter: PostAdapter
    lateinit var db: FirebaseFirestore

    /**
     * Paging cursor: each query filters on "t" < this value, so it must move to the oldest fetched
     * timestamp after each page, or the same page would come back again.
     */
    private var last_time_stamp = Timestamp.now()
    /**
     * Set while a tapped post is being re-read, so repeated taps only show a toast instead of
     * starting more lookups.
     */
    private var isClicked = false

    // limit query
    val limit: Int = 10
    /**
     * True from the start of a `getPost` until its last query completes, and every exit path
     * resets it; scroll events that arrive meanwhile are dropped.
     */
    private var isLoading = false

    companion object {
        val TAG: String = "ExploreActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore)

        // Must run before `getPost`, which reads `student_email` from these preferences.
        PreferencesUtility.init(this)

        with(supportActionBar){
            this?.setDisplayHomeAsUpEnabled(true)
            this?.setDisplayShowTitleEnabled(true)
            this?.title = "Explore"
        }
        
        db = FirebaseFirestore.getInstance()
        layoutManager = GridLayoutManager(this, 2)
        adapter =
            PostAdapter(this)


        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS

        //remove the space between grid
        val largePadding = resources.getDimensionPixelSize(R.dimen.grid_layout_margin)
        // A negative spacing equal to the grid margin pulls the cells together, which cancels the
        // margin each cell carries.
        val itemDecoration = GridSpacingItemDecoration( 2, largePadding*-1, true, 0)
        mRecyclerView.addItemDecoration(itemDecoration)

        mRecyclerView.adapter = adapter

        val swipeRefreshLayout: SwipeRefreshLayout = findViewById(R.id.refresh)
        swipeRefreshLayout.setOnRefreshListener(this)



        // Re-reads the tapped post by its uid before opening the preview, so posts removed since
        // the list loaded are reported rather than opened.
        adapter.setOnItemClickListener(object : PostAdapter.OnItemClickListener {
            override fun onItemClick(exploreModel: ExploreModel) {

                if (isClicked){
                    Toast.makeText(this@ExploreActivity, "Please wait...", Toast.LENGTH_SHORT).show()
                    return
                }

                isClicked = true
                // Both listeners reset `isClicked`, so a failed read never leaves taps blocked.
                db.collection("NTU2").document(exploreModel.uid).get().addOnSuccessListener {
                    isClicked = false
                    // A deleted post reads successfully as a document that doesn't exist.
                    if (!it.exists()) {
                        Toast.makeText(this@ExploreActivity, "Does not exist anymore", Toast.LENGTH_LONG).show()
                        return@addOnSuccessListener
                    }

                    // The preview gets the values already held in the list item, not the ones just
                    // re-read; the read only confirms that the document still exists.
                    val intentExplorePreview = Intent(applicationContext, ExplorePreviewActivity::class.java)
                    intentExplorePreview.putExtra(ExplorePreviewActivity.UID, exploreModel.uid)
                    intentExplorePreview.putExtra(ExplorePreviewActivity.TITLE, exploreModel.title)
                    intentExplorePreview.putExtra(ExplorePreviewActivity.DESCRIP, exploreModel.description)
                    intentExplorePreview.putExtra(ExplorePreviewActivity.IMAGE_URL, exploreModel.image_url)
                    intentExplorePreview.putExtra(ExplorePreviewActivity.SCHOOL_INFO, exploreModel.school_info)
                    intentExplorePreview.putExtra(ExplorePreviewActivity.NUMBER_OF_VIEWS, exploreModel.view_number)


                    startActivity(intentExplorePreview)

                }.addOnFailureListener {
                    isClicked = false
                    Toast.makeText(this@ExploreActivity, "Does not exist anymore", Toast.LENGTH_LONG).show()

                }

            }
        })

        // `canScrollVertically(1)` is false once the list can't move further down, and it stays
        // false for every scroll event at the bottom, so `getPost` relies on `isLoading` to drop
        // repeats.
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!recyclerView.canScrollVertically(1)) {

                    findViewById<ProgressBar>(R.id.explore_acitivty_spinner).visibility = View.VISIBLE
                    getPost(false)
                }
            }
        })

        // load the first page of posts
        getPost(true)
    }

    /**
     * Returns null only when `uid` is null. Both callers pass `uid!!`, so for them the result is
     * never null. The sixth constructor argument is always null here.
     */
    fun convertDocToExploreModel(uid: String?, title: String, body: String, username: String, email_extension: String, isContactable : Boolean, time_stamp : Timestamp, image_url: String?, campus_id: Int, number_of_views: Int) : ExploreModel?{
        return if (uid != null) {
            ExploreModel(uid, title, body, username, isContactable, null, number_of_views, time_stamp, email_extension, image_url, campus_id)
        } else
            null
    }


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    /**
     * With `isTop` true, this runs the ads query and then the regular query chained in its
     * callback; with false, it runs only the regular query and appends the results. The cursor it
     * reads must already be set: `onRefresh` resets it to now before a first-page load.
     */
    private fun getPost(isTop : Boolean) {

        if (isLoading){
            // A refresh that can't run now stops its spinner.
            if (isTop) findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            return
        }

        isLoading = true

        val docRef = db.collection("NTU2")

        // Nothing loads without a student email, so the flag and the refresh spinner are cleared.
        PreferencesUtility.student_email ?: run {
            isLoading = false
            findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            return
        }

        // `substringAfter` returns the text after the first "@", or the whole string if there is
        // none, and this domain part picks the campus and school.
        val email_extension = PreferencesUtility.student_email!!.substringAfter("@")
        val campus_id = Utility.getCampusId(email_extension)
        val schoolId = Utility.getSchoolId(campus_id)

        //split up the query into university and other/polytechnic
        val query = when(schoolId){
            EnumsSchool.UNIVERSITY ->{
                docRef.whereLessThan("t", last_time_stamp).whereEqualTo("sch", EnumsSchool.UNIVERSITY.type)
            }
            EnumsSchool.POLYTECHNIC ->{
                docRef.whereLessThan("t", last_time_stamp).whereEqualTo("sch", EnumsSchool.POLYTECHNIC.type)
            }
            EnumsSchool.OTHERS ->{
                docRef.whereLessThan("t", last_time_stamp).whereEqualTo("emex", email_extension)
            }
        }

        // A first page replaces the grid: the items are cleared and the adapter notified before
        // either query runs, so old posts don't stay on screen during a refresh.
        if (isTop){

            var listExploreModel = ArrayList<ExploreModel>()
            adapter.dataSet.clear()
            adapter.notifyDataSetChanged()

            loading_explore.text = "Loading..."
            loading_explore.visibility = View.VISIBLE

            //get the adv post first
            db.collection("ADV")
                .whereLessThan("t", last_time_stamp)
                .orderBy("t", Query.Direction.DESCENDING)
                .limit(limit.toLong())
                .get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null) {
                        loading_explore.visibility = View.GONE

                        for (document in task.result!!) {
                            Log.d(TAG, document.id)
                            val uid = document.getString("uid")
                            val title: String = document.getString("pt") ?: ""
                            val body : String = document.getString("pb") ?: ""
                            val isContactable = document.getBoolean("ic") ?: false
                            val username : String = document.getString("um") ?: "error"
                            val email_extension : String = document.getString("emex") ?: "error"
                            val timestamp = document.getTimestamp("t") ?: Timestamp.now()
                            val image_url : String? = document.getString("u")
                            // A missing "vws" field, or one that isn't a list, gives null here and
                            // so counts as 0 views.
                            val list = document["vws"]  as? ArrayList<*>
                            val number_of_views = list?.size ?: 0

                            // Ads carry campus id 0 and no "ty" check, so every returned ad
                            // document is shown.
                            convertDocToExploreModel(uid!!, title, body, username, email_extension,
                                isContactable, timestamp, image_url, 0, number_of_views)?.let {
                                listExploreModel.add(it)
                            }
                        }

                        // Ads take up part of the first page. For example, 3 ads leave room for 10
                        // - 3 = 7 regular posts; 10 ads still ask for one, as Firestore refuses a
                        // limit of 0.
                        val new_limit = maxOf(1, limit - listExploreModel.size)

                        adapter.dataSet.addAll(listExploreModel)

                        // Runs only after the ads arrive, because `new_limit` depends on how many
                        // came back.
                        query.orderBy("t", Query.Direction.DESCENDING).limit(new_limit.toLong())
                            .get()
                            .addOnCompleteListener { task ->

                                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                                // On the first-page path, isLoading is cleared here, after the
                                // second query completes, or when the ads query fails.
                                isLoading = false
                                if (task.isSuccessful && task.result != null) {

                                    Log.d(TAG, "getting documents successfully")
                                    val listExploreModel = ArrayList<ExploreModel>()

                                    for (document in task.result!!) {
                                        // A missing "ty" counts as `VERSION_1`; any other type is
                                        // skipped, so a page can show fewer than it fetched.
                                        val explore_type = document.getLong("ty")?.toInt() ?: EnumsExplore.VERSION_1.type
                                        if (explore_type != EnumsExplore.VERSION_1.type){ //if valid show else not
                                            continue
                                        }
                                        val uid = document.getString("uid")
                                        val title: String = document.getString("pt") ?: ""
                                        val body : String = document.getString("pb") ?: ""
                                        val isContactable = document.getBoolean("ic") ?: false
                                        val username : String = document.getString("um") ?: "error"
                                        val email_extension : String = document.getString("emex") ?: ""
                                        val timestamp = document.getTimestamp("t") ?: Timestamp.now()
                                        val image_url : String? = document.getString("u")
                                        // A missing "cam" falls back to `EnumsCampus.NTU`.
                                        val campus_id : Int = document.getLong("cam")?.toInt() ?: EnumsCampus.NTU.type //ntu default
                                        val list = document["vws"]  as? ArrayList<*>
                                        val number_of_views = list?.size ?: 0

                                        convertDocToExploreModel(uid!!, title, body, username, email_extension,
                                            isContactable, timestamp, image_url, campus_id, number_of_views)?.let {
                                            listExploreModel.add(it)
                                        }
                                    }

                                    adapter.dataSet.addAll(listExploreModel)
                                    adapter.notifyDataSetChanged()
                                    Log.d(TAG, "adapter size: ${adapter.dataSet.size}")

                                    // This sets the cursor from the last item in the grid, which
                                    // can be an ad when no regular post was fetched. The line
                                    // below overrides it whenever the regular query returned
                                    // documents.
                                    if (adapter.dataSet.size != 0){
                                        last_time_stamp =  adapter.dataSet[adapter.dataSet.size -1].time_stamp
                                    }
                                    // Skipped posts count too, so the next page starts below
                                    // every fetched document.
                                    task.result!!.documents.lastOrNull()?.getTimestamp("t")?.let { last_time_stamp = it }

                                } else {
                                    // The ads were already added to the data set before this
                                    // query, so on failure they stay there without a refresh of
                                    // the grid.
                                    Toast.makeText(applicationContext, "Try again!", Toast.LENGTH_LONG).show()
                                    Log.d(TAG, "Error getting documents: ", task.exception)
                                }


                            }

                    }else {
                        // If the ads query fails, the regular query never runs, so the spinner and
                        // `isLoading` are cleared here instead.
                        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        isLoading = false
                        Toast.makeText(applicationContext, "Try again!", Toast.LENGTH_LONG).show()
                        loading_explore.text = "Error"
                        Log.d(TAG, "Error getting documents: ", task.exception)
                    }

                }


        }else{
            // Next-page path: no ads, the full `limit`, and the results are appended after the
            // items already shown.
            query.
                orderBy("t", Query.Direction.DESCENDING).limit(
                limit.toLong()
            )
                .get()
                .addOnCompleteListener { task ->

                    findViewById<ProgressBar>(R.id.explore_acitivty_spinner).visibility = View.INVISIBLE
                    isLoading = false
                    if (task.isSuccessful && task.result != null) {


                        val listExploreModel = ArrayList<ExploreModel>()

                        for (document in task.result!!) {
                            val explore_type = document.getLong("ty")?.toInt() ?: EnumsExplore.VERSION_1.type
                            if (explore_type != EnumsExplore.VERSION_1.type){ //if valid show else not
                                continue
                            }
                            val uid = document.getString("uid")
                            val title: String = document.getString("pt") ?: ""
                            val body : String = document.getString("pb") ?: ""
                            val isContactable = document.getBoolean("ic") ?: false
                            val username : String = document.getString("um") ?: "error"
                            val email_extension : String = document.getString("emex") ?: "error"
                            val timestamp = document.getTimestamp("t") ?: Timestamp.now()
                            val image_url : String? = document.getString("u")
                            val campus_id : Int = document.getLong("cam")?.toInt() ?: EnumsCampus.NTU.type //ntu default
                            val list = document["vws"]  as? ArrayList<*>
                            val number_of_views = list?.size ?: 0

                            convertDocToExploreModel(uid!!, title, body, username, email_extension,
                                isContactable, timestamp, image_url, campus_id,  number_of_views)?.let {
                                listExploreModel.add(it)
                            }


                        }

                        // The old size is the first new position. For example, 10 shown items plus
                        // 7 new ones notify positions 10 to 16, so the existing cells aren't
                        // rebound.
                        val size = adapter.dataSet.size
                        adapter.dataSet.addAll(listExploreModel)

                        adapter.notifyItemRangeInserted(size, listExploreModel.size)

                        if (listExploreModel.size != 0){
                            // Scrolls down 56 pixels so the newly added rows come into view; an
                            // empty page doesn't scroll.
                            mRecyclerView.smoothScrollBy(0 , 56)
                        }
                        // The cursor moves below every fetched document, shown or skipped, so
                        // the next scroll to the bottom asks for older ones. An empty page leaves
                        // it unchanged.
                        task.result!!.documents.lastOrNull()?.getTimestamp("t")?.let { last_time_stamp = it }

                    } else
                        Log.d(TAG, "Error getting documents: ", task.exception)


                }
        }




    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_explore, menu)
        return true
    }


    /**
     * The add action opens `ExploreForm`; other items go to the default handling, which also
     * covers the up arrow.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add -> {
                val intentExploreForm = Intent(this, ExploreForm::class.java)
                startActivity(intentExploreForm)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * The cursor is reset before `getPost` so the first page starts from the newest posts. If a
     * load is already running, `getPost` only stops the refresh spinner, but the cursor has
     * already been moved to now.
     */
    override fun onRefresh() {
        last_time_stamp = Timestamp(Date())
        getPost(true)
        Log.d(TAG, "On refresh")
    }


}
