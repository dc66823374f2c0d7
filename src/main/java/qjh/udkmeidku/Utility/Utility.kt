/*
 * Holds shared helpers used across screens: a calendar day-distance calculation, lookups that turn
 * an email extension into a campus and a campus into a school category, a launcher that opens the
 * chat room screen with a user's details as extras, a report dialog that writes a Firestore
 * document only after a non-blank reason is entered, and a mapping from an initial to a default
 * profile color resource. The helpers share no state, so each can be called on its own.
 */
package qjh.udkmeidku.Utility

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import qjh.udkmeidku.Chats.ChatRoomActivity
import qjh.udkmeidku.Enums.EnumsCampus
import qjh.udkmeidku.Enums.EnumsExtension
import qjh.udkmeidku.Enums.EnumsSchool
import qjh.udkmeidku.R
import java.util.Calendar

object Utility {

    /**
     * Returns the absolute number of calendar days between the two dates, in either order; both
     * are cloned, so the caller's calendars are never shifted by the loop below.
     */
    fun daysBetween(day1: Calendar, day2: Calendar): Int {
        var dayOne: Calendar? = day1.clone() as Calendar
        var dayTwo: Calendar? = day2.clone() as Calendar

        // Within one year the answer is just the gap in day-of-year.
        return if (dayOne!!.get(Calendar.YEAR) == dayTwo!!.get(Calendar.YEAR)) {
            Math.abs(dayOne.get(Calendar.DAY_OF_YEAR) - dayTwo.get(Calendar.DAY_OF_YEAR))
        } else {
            // After this, dayOne is the later year, so the loop only ever walks backwards.
            if (dayTwo.get(Calendar.YEAR) > dayOne.get(Calendar.YEAR)) {
                //swap them
                val temp = dayOne
                dayOne = dayTwo
                dayTwo = temp
            }
            var extraDays = 0

            // Read before the loop, because the loop moves dayOne back into earlier years.
            val dayOneOriginalDayOfYear = dayOne!!.get(Calendar.DAY_OF_YEAR)

            // Each step moves dayOne back a year and adds that year's full length, so extraDays
            // ends as the days from the start of dayTwo's year to the start of dayOne's original
            // year.
            while (dayOne!!.get(Calendar.YEAR) > dayTwo!!.get(Calendar.YEAR)) {
                dayOne.add(Calendar.YEAR, -1)
                // getActualMaximum() important for leap years
                extraDays += dayOne.getActualMaximum(Calendar.DAY_OF_YEAR)
            }

            // Example: dayOne is the 2nd day of a year and dayTwo is day 364 of a 365-day previous
            // year; one loop pass gives 365, then 365 - 364 + 2 = 3.
            extraDays - dayTwo.get(Calendar.DAY_OF_YEAR) + dayOneOriginalDayOfYear
        }
    }

    /**
     * The when lists every campus, so adding an EnumsCampus constant stops compilation until it is
     * mapped here.
     */
    fun getSchoolId(campus: EnumsCampus) : EnumsSchool{
        return when(campus){
            EnumsCampus.NTU -> EnumsSchool.UNIVERSITY
            EnumsCampus.NUS -> EnumsSchool.UNIVERSITY
            EnumsCampus.SMU -> EnumsSchool.UNIVERSITY
            EnumsCampus.SIT -> EnumsSchool.UNIVERSITY
            EnumsCampus.SIM -> EnumsSchool.UNIVERSITY
            EnumsCampus.SUSS -> EnumsSchool.UNIVERSITY
            EnumsCampus.NAFA -> EnumsSchool.UNIVERSITY
            EnumsCampus.NYP -> EnumsSchool.POLYTECHNIC
            EnumsCampus.TP -> EnumsSchool.POLYTECHNIC
            EnumsCampus.RP -> EnumsSchool.POLYTECHNIC
            EnumsCampus.NP -> EnumsSchool.POLYTECHNIC
            EnumsCampus.SP -> EnumsSchool.POLYTECHNIC
            EnumsCampus.ITE -> EnumsSchool.POLYTECHNIC
            EnumsCampus.OTHERS -> EnumsSchool.OTHERS
        }
    }

     /**
      * Checks extensions in EnumsExtension declaration order and returns the first whose text is a
      * substring of the input, so if one extension contains another, order decides the match;
      * input matching none gives OTHERS.
      */
     fun getCampusId(email_extension: String) : EnumsCampus{
        for(i in EnumsExtension.values()){
            if (email_extension.contains(i.extension))
                return when(i){
                    EnumsExtension.NTU -> EnumsCampus.NTU
                    EnumsExtension.NUS -> EnumsCampus.NUS
                    EnumsExtension.SMU -> EnumsCampus.SMU
                    EnumsExtension.SIT -> EnumsCampus.SIT
                    EnumsExtension.SIM -> EnumsCampus.SIM
                    EnumsExtension.SUSS -> EnumsCampus.SUSS
                    EnumsExtension.NAFA -> EnumsCampus.NAFA
                    EnumsExtension.RP -> EnumsCampus.RP
                    EnumsExtension.NP -> EnumsCampus.NP
                    EnumsExtension.NYP -> EnumsCampus.NYP
                    EnumsExtension.SP -> EnumsCampus.SP
                    EnumsExtension.TP -> EnumsCampus.TP
                    EnumsExtension.ITE -> EnumsCampus.ITE
                }
        }
        return EnumsCampus.OTHERS
    }


    /**
     * Each argument is stored as an extra under the ChatRoomActivity key of the same meaning; null
     * strings are stored as null extras.
     */
    fun openChatRoom(
        context: Context,
        uid: String?,
        username: String?,
        name: String?,
        image_url: String?,
        student_email: String?,
        isAdmin: Boolean
    ){
        val intent = Intent(context, ChatRoomActivity::class.java)
        intent.putExtra(ChatRoomActivity.CHAT_ROOM_UID, uid)
        intent.putExtra(ChatRoomActivity.CHAT_ROOM_USERNAME, username)
        intent.putExtra(ChatRoomActivity.CHAT_ROOM_NAME, name)
        intent.putExtra(ChatRoomActivity.CHAT_ROOM_IMAGE_URL, image_url)
        intent.putExtra(ChatRoomActivity.CHAT_ROOM_STUDENT_EMAIL, student_email)
        intent.putExtra(ChatRoomActivity.CHAT_ROOM_IS_ADMIN, isAdmin)
        context.startActivity(intent)
    }

    fun openReportDialog(uid: String, context: Context){
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle("Report user")
        val alertLayout = LayoutInflater.from(context).inflate(R.layout.dialog_chat_request, null)
        val txt = alertLayout.findViewById<EditText>(R.id.categoryEditText)
        txt.hint = "Write a reason"

        alertDialogBuilder.setView(alertLayout)
        // Runs on each Report click; a blank reason shows an error and leaves the dialog open,
        // otherwise the report is added and the dialog closes.
        val onReport = DialogInterface.OnClickListener { dialog, _ ->
            val reason = txt.text
            // isBlank already covers the empty string, so the second test never changes the
            // result.
            val isSuccess = !(reason.isBlank() || reason.toString() == "")
            if (isSuccess){
                val db = FirebaseFirestore.getInstance().collection("REPORT")
                val mAuth = FirebaseAuth.getInstance()
                // Throws if no user is signed in when Report is pressed.
                val mCurrentUser = mAuth.currentUser!!
                // The write is not awaited, so the dialog closes whether or not the add succeeds.
                db.add(mapOf(
                    "n" to reason.toString(), "t" to FieldValue.serverTimestamp(),
                    "uid" to uid, "ty" to 0, "my_uid" to mCurrentUser.uid
                ))
            }else{
                txt.error = "Write something"
            }
            if (isSuccess) {
                dialog.dismiss()
            }
        }
        // The button's own handler would dismiss the dialog even for an empty reason, so the click
        // is taken over once the dialog is shown.
        alertDialogBuilder.setPositiveButton("Report", null)
        alertDialogBuilder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
        // The positive button exists only once the dialog is shown, so show must come before
        // getButton.
        val shown = alertDialogBuilder.show()
        shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onReport.onClick(shown, AlertDialog.BUTTON_POSITIVE) }
    }



    /**
     * Returns a color resource ID, not a color value; the initial is lowercased first, and any
     * character not listed, such as a digit, falls to profile_1.
     */
    fun getDefaultProfileImageColor(initial: Char) : Int{
        return when (initial.lowercaseChar()) {
            'a', 'b' -> {
                R.color.profile_1
            }
            'c', 'd' -> {
                R.color.profile_2
            }
            'e', 'f' -> {
                R.color.profile_3
            }
            'g', 'h', 'i', 'j' -> {
                R.color.profile_5
            }
            'k', 'n' -> {
                R.color.profile_6
            }
            'm', 'o' -> {
                R.color.profile_7
            }
            'p', 'q' -> {
                R.color.profile_8
            }
            'r', 's' -> {
                R.color.profile_9
            }
            't', 'u' -> {
                R.color.profile_10
            }
            'v', 'w', 'x', 'y', 'z' -> {
                R.color.profile_11
            }
            else -> {
                R.color.profile_1
            }
        }
    }
}
