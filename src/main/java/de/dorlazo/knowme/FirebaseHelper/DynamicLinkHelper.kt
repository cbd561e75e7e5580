/*
 * Builds, through the callback, the path-and-query part of a share link whose percent-encoded link
 * parameter carries the session code; an empty code gives null.
 */
package de.dorlazo.knowme.FirebaseHelper

import android.net.Uri

class DynamicLinkHelper {

    companion object {
        val shared: DynamicLinkHelper = DynamicLinkHelper()
    }

    /**
     * The path and query of a dynamic link on https://share.example whose deep link carries
     * session=code; null for an empty code.
     */
    fun getDynamicLinkForSessionName(code: String, callback: (String?) -> Unit) {
        if (code.isEmpty()) {
            callback(null)
        } else {
            callback("/?link=" + Uri.encode("https://share.example/?session=$code"))
        }
    }
}
