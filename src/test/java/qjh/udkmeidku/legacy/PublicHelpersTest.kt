/*
 * Checks public helpers outside the activities. These are the insertMessage4 to insertMessage8
 * variants, the LiveData add extension, and Utility's campus, school, day-count and profile-colour
 * rules. Each test calls the helper directly and compares its output with expected values or
 * database rows. Only the insertMessage test touches the Room database.
 */
package qjh.udkmeidku.legacy

import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import qjh.udkmeidku.AppRun
import qjh.udkmeidku.Chats.Chats
import qjh.udkmeidku.Chats.ChatsRoomDatabase
import qjh.udkmeidku.Enums.EnumsCampus
import qjh.udkmeidku.Enums.EnumsExtension
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Enums.EnumsObserver
import qjh.udkmeidku.Enums.EnumsSchool
import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.Utility
import qjh.udkmeidku.extension.add
import qjh.udkmeidku.insertMessage4
import qjh.udkmeidku.insertMessage5
import qjh.udkmeidku.insertMessage6
import qjh.udkmeidku.insertMessage7
import qjh.udkmeidku.insertMessage8
import java.util.Calendar
import java.util.GregorianCalendar
import kotlin.jvm.internal.Ref

/** J28: the public helpers and Utility's rules. */
class PublicHelpersTest : AppRun() {
    @Test
    fun insertMessageVariantsWriteTheDateRowFirstOnlyWhenAsked() {
        val database = ChatsRoomDatabase.getDatabase(app)
        // The five variants are called through one signature: flag, dao, uid, date text, date time
        // stamp, chat.
        val variants = listOf(::insertMessage4, ::insertMessage5, ::insertMessage6, ::insertMessage7, ::insertMessage8)
        runBlocking(Dispatchers.IO) {
            variants.forEachIndexed { n, insert ->
                for (withDate in listOf(true, false)) {
                    // Each variant and flag pair gets its own uid, so the rows from different
                    // calls never mix.
                    val uid = "u$n$withDate"
                    val chat = Chats(0, uid, EnumsMsg.MSG.type, true, 0, "hello", null, null, null, null, null, 9L, null, null, EnumsObserver.INSERT.type)
                    // The BooleanRef carries the flag that asks for a date row.
                    insert(Ref.BooleanRef().apply { element = withDate }, database.chatsDao(), uid, "1 January", 5L, chat)
                    // Ordering by id returns the rows in the order they were inserted.
                    val rows = database.query("SELECT type, msg, time_stamp FROM Chats WHERE uid = ? ORDER BY id", arrayOf(uid)).use { c ->
                        generateSequence { if (c.moveToNext()) listOf(c.getInt(0), c.getString(1), c.getLong(2)) else null }.toList()
                    }
                    val message = listOf(EnumsMsg.MSG.type, "hello", 9L)
                    // With the flag set, the date row (type DATE, the date text, time stamp 5)
                    // comes before the message; without it, only the message row is written.
                    assertEquals("insertMessage${n + 4}", if (withDate) listOf(listOf(EnumsMsg.DATE.type, "1 January", 5L), message) else listOf(message), rows)
                }
            }
        }
    }

    @Test
    fun liveDataAddAppendsAndNotifies() {
        // An ArrayList is used so that add has a mutable list to extend.
        val live = MutableLiveData<List<String>>(arrayListOf("a"))
        val seen = ArrayList<List<String>>()
        // observeForever delivers the current value at once, and each list is copied so a later
        // change cannot alter an earlier snapshot.
        live.observeForever { seen.add(ArrayList(it)) }
        live.add("b")
        // Two deliveries: the initial ["a"], then ["a", "b"] after add.
        assertEquals(listOf(listOf("a"), listOf("a", "b")), seen)
    }

    @Test
    fun campusAndSchoolFromEmailDomain() {
        // A subdomain in front of the extension still matches, and each extension maps to the
        // campus with the same name.
        for (extension in EnumsExtension.values()) {
            assertEquals(extension.name, Utility.getCampusId("student." + extension.extension).name)
        }
        // An unmatched domain falls back to OTHERS.
        assertEquals(EnumsCampus.OTHERS, Utility.getCampusId("gmail.com"))
        val universities = setOf(EnumsCampus.NTU, EnumsCampus.NUS, EnumsCampus.SMU, EnumsCampus.SIT, EnumsCampus.SIM, EnumsCampus.SUSS, EnumsCampus.NAFA)
        for (campus in EnumsCampus.values()) {
            // The seven listed campuses are universities, OTHERS stays OTHERS, and every other
            // campus is a polytechnic.
            val expected = when (campus) {
                in universities -> EnumsSchool.UNIVERSITY
                EnumsCampus.OTHERS -> EnumsSchool.OTHERS
                else -> EnumsSchool.POLYTECHNIC
            }
            assertEquals(campus.name, expected, Utility.getSchoolId(campus))
        }
    }

    @Test
    fun daysBetweenCountsCalendarDaysAcrossYears() {
        // The hours differ, so this shows that only calendar days count: the 1st to the 11th gives
        // 10.
        val morning = GregorianCalendar(2021, Calendar.MARCH, 1, 8, 0)
        val evening = GregorianCalendar(2021, Calendar.MARCH, 11, 23, 0)
        val leapYearEnd = GregorianCalendar(2020, Calendar.DECEMBER, 25)
        val nextJanuary = GregorianCalendar(2021, Calendar.JANUARY, 10)
        val twoYearsOn = GregorianCalendar(2022, Calendar.JANUARY, 10)
        // The order of the arguments does not matter. Six days left in December plus ten in
        // January gives 16, and adding a full year of 365 days gives 381.
        assertEquals(listOf(10, 10, 16, 16, 381), listOf(Utility.daysBetween(morning, evening), Utility.daysBetween(evening, morning),
            Utility.daysBetween(leapYearEnd, nextJanuary), Utility.daysBetween(nextJanuary, leapYearEnd), Utility.daysBetween(twoYearsOn, leapYearEnd)))
        // Checks that daysBetween leaves its argument's year as it was built.
        assertEquals(2022, twoYearsOn.get(Calendar.YEAR))
    }

    @Test
    fun profileColourByInitialIgnoresCase() {
        // Letters map to colours in bands, and the digit '7' gets the same colour as 'a'.
        val colours = mapOf('a' to R.color.profile_1, 'D' to R.color.profile_2, 'e' to R.color.profile_3, 'J' to R.color.profile_5,
            'k' to R.color.profile_6, 'O' to R.color.profile_7, 'p' to R.color.profile_8, 'S' to R.color.profile_9,
            'u' to R.color.profile_10, 'Z' to R.color.profile_11, '7' to R.color.profile_1)
        assertEquals(colours, colours.mapValues { Utility.getDefaultProfileImageColor(it.key) })
        // Upper and lower case of one letter give the same colour.
        assertEquals(Utility.getDefaultProfileImageColor('r'), Utility.getDefaultProfileImageColor('R'))
    }
}
