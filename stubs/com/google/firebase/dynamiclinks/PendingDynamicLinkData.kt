// Stand-in for Firebase Dynamic Links (a deep-link service, not served here): the link an intent
// carried.
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData internal constructor(val link: Uri?)
