// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks): reads the deep link that a
// long dynamic link carries in its `link` query parameter, from the intent that started the activity.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * getDynamicLink returns an already finished task, where the real client resolves the link
 * asynchronously.
 */
class FirebaseDynamicLinks private constructor() {

    // Null data when the intent carries no dynamic link.
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> =
        Tasks.forResult(intent.data?.getQueryParameter("link")?.let { PendingDynamicLinkData(Uri.parse(it)) })

    companion object {
        private val instance = FirebaseDynamicLinks()

        fun getInstance() = instance
    }
}

class PendingDynamicLinkData internal constructor(val link: Uri)
