/*
 * Keeps this device's Instance ID token in a shared field, and queues a push request by writing
 * the token, language and name as a new auto-id document in the notifications collection.
 */
package de.dorlazo.knowme.FirebaseHelper

import com.google.firebase.iid.FirebaseInstanceId

class NotificationHelper {

    companion object {
        val shared: NotificationHelper = NotificationHelper()
    }

    var token: String = ""

    /**
     * Registers this device for push messages under its Instance ID token.
     */
    fun setUserToNotification() {
        // A missing token is stored as an empty string, so token is never null.
        token = FirebaseInstanceId.getInstance().token ?: ""
    }

    /**
     * Tells the session's creator, in the creator's language, that name answered: the notifications
     * document is delivered by Firebase's messaging to the device with that token.
     */
    fun sendNotificationTo(lang: String, token: String, name: String) {
        val hash = HashMap<String, Any>()
        hash["token"] = token
        hash["lang"] = lang
        hash["name"] = name
        FirestoreHelper.shared.ref.collection("notifications").document().set(hash)
    }
}
