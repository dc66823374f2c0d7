/*
 * Holds short string constants used as Firestore collection and field names, so that callers build
 * document paths and field maps from one place. The settings screens show this use: they take
 * USERS as a collection and profile_name or profile_bio as field keys. Section comments and
 * indentation group each uppercase constant with the lowercase keys listed after it. The object
 * only names things and reads or writes no data. Each value matters only in that it must match the
 * names already stored.
 */
package qjh.udkmeidku.Keys

/**
 * Each entry is a const val in an object, so its value is inlined where it is used, and changing
 * one changes the stored name for every newly compiled reader and writer.
 */
object FirestoreKeys{

    // USERS DATABASE
    const val USERS = "U"
    /**
     * Firestore matches names exactly and by case, so contacts "c" and CHATS "C", url "u" and
     * USERS "U", or admin "a" and ANSWERS "A" are all different names and must keep their case.
     */
    const val contacts = "c"
    const val contacts_array = "carr"
    const val profile_name = "pnn"
    const val profile_bio = "pbio"

    const val verifications = "veri"
    const val official = "off"
    const val isg_username = "ium"
    const val isg_access_token = "isgat"
    const val isg_uid = "iuid"
    const val isgConnected = "isgc"

    const val isContactable = "ic"
    const val location = "l"
    const val device_token = "dt"
    const val admin = "a"

    const val CONTACTS = "CT"
    const val BLOCK = "BL"
    const val block = "b"
    const val logins = "lgs"
    const val game_1 = "game_1"

        /**
         * This deeper indentation, and the indentation further down, is layout only: every
         * constant is still a direct member, reached as FirestoreKeys.NAME.
         */
        const val TODname = "nn"
        const val TODSetUp = "su"
        const val TODcourse = "co"
        const val campus_id = "cpid"
        const val TOD_campus = "camp"
        const val TODSeen = "seen"
        const val TOD_LIKES_DISLIKES = "LSDS"
        const val TODurls = "urls"
        const val TODBio = "bio"
        const val TOD_my_gender = "ge"
        const val TOD_match_gender = "mge"
        const val new_match = "nwmh"
        const val annoy = "ann"

    const val game_high_score = "ghs"
    const val reason = "n"

    // EXPLORE DATABASE
        // CONTACTS
    const val name = "name"
    const val uid = "uid"
    const val uids = "uids"
    const val school = "sch"

        // VERIFICATION
    const val campus = "cam"
    const val email_extension = "emex"


    // CHAT DATABASE
    const val BOT = "B"
        const val bot_0 = "b0"
        const val bot_1 = "b1"
        const val CONVERSATION = "CONVO"
        const val cache_id = "cid"

                // MESSAGES
            const val group_name = "gn"
            const val from = "fr"
            const val timer = "ti"
            const val segment_index = "si"
            const val isBlock = "ib"

            // LIKE THINGS
            const val REPORT = "REPORT"
            const val LIKES = "LIKES"
            const val NUMBER_OF_LIKES = "NOL"
            const val COMMENTS = "COMMENTS"

            // NOTIFICATIONS
            const val NOTIFICATION = "NOTI"

    const val GROUP_CHAT = "GC"
            const val groupChatUid = "gcuid"
            const val amount = "amt"
            const val price = "pr"
            const val createdBy = "cby"
            const val numberOfMembers = "nom"
            const val members = "mem"

    const val INFORMATION = "INFO"
        const val post_body = "pb"
        const val post_item = "pt"

        // USER DATABASE
        const val IMG_ERROR = "IMGE"

    /**
     * CHATS_1 to CHATS_4 hold "C0" to "C3", so the digit in each name is one higher than the digit
     * stored.
     */
    const val CHATS = "C"
        const val CHATS_1 = "C0"
        const val CHATS_2 = "C1"
        const val CHATS_3 = "C2"
        const val CHATS_4 = "C3"

                // ---MESSAGES & POST CARDS
            const val chat_index = "ci"
            const val index = "index"
            const val msg = "m"
            const val msg_reply = "mr"
            const val reply = "r"
            const val isChatRequest = "icr"
            /**
             * The trailing underscore is needed because when is a Kotlin keyword, and the stored
             * key is just "w".
             */
            const val when_ = "w"
            const val isAutoReply = "iA"
            const val like_or_dislike = "lod"

            const val offer_or_request = "or"


    const val QUESTIONS = "QUESTIONS"

    const val PROFILE_IMAGE = "PI"
    const val push_notification = "p"
        const val time_stamp = "t"
        const val video_description = "vdp"
        const val video_title = "vtt"
        const val video_url = "vurl"
        const val video_views = "vvw"
        const val views = "vws"
        const val ANSWERS  = "A"
        const val answer  = "ans"
        const val question = "q"
        const val likes = "li"
        const val time_to_deliver = "td"
        const val description = "des"
        const val topic_image_name = "tin"
        const val url = "u"
        const val voice_url = "vu"
        const val gcs_file_path = "fp"
        const val thumbnail_url = "tbnu"
        const val to = "to"
    const val TOPICS = "TOPICS"
        const val CONNECT = "CONNECT"
        const val about = "abt"

        // chat bot messages
            const val info = "inf"
            const val type = "ty"
        const val device = "dev"
        const val suffix_error = "sfe"
    const val HIGHSCORE = "HS"
    const val ADVERTISEMENT = "ADV"
    const val STATUS = "STATUS"

    // explore social media
    const val username = "um"
    const val uuid = "uuid"
    const val documentId = "did"
    const val my_uid = "my_uid"
    const val EXPLORE_TAG = "EXPLORE_TAG"
    const val deleted = "ddd"
    const val explore_tags = "tags"
    const val tag = "g"
    const val exploreCellType = "ect"
    /**
     * From here to Hall_16 each value is the place name itself. In the Grad and Hall entries the
     * identifier has an underscore where the value has a space, so Hall_10 holds "Hall 10".
     */
    const val Tanjong = "Tanjong"
    const val Banyan = "Banyan"
    const val Tamarind = "Tamarind"
    const val Pioneer = "Pioneer"
    const val Meranti = "Meranti"
    const val Saraca = "Saraca"
    const val Crescent = "Crescent"
    const val Binjai = "Binjai"
    const val Grad_1 = "Grad 1"
    const val Grad_2 = "Grad 2"
    const val Hall_3 = "Hall 3"
    const val Hall_4 = "Hall 4"
    const val Hall_5 = "Hall 5"
    const val Hall_6 = "Hall 6"
    const val Hall_7 = "Hall 7"
    const val Hall_8 = "Hall 8"
    const val Hall_9 = "Hall 9"
    const val Hall_10 = "Hall 10"
    const val Hall_11 = "Hall 11"
    const val Hall_12 = "Hall 12"
    const val Hall_13 = "Hall 13"
    const val Hall_14 = "Hall 14"
    const val Hall_15 = "Hall 15"
    const val Hall_16 = "Hall 16"
    /**
     * NTU holds "NTU2" rather than its own name, and SINGAPORE holds "SG", so comparisons should
     * use these constants and not the identifiers written out as text.
     */
    const val NTU = "NTU2" // location
    const val NUS = "NUS" // location
    const val SINGAPORE = "SG" // location
}
