// Stand-in for Firebase Instance ID (com.google.firebase.iid): one token for this app install, made
// on first use and kept.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {

    /**
     * The token is never null and is new in each process, unlike the real token, which is stored.
     */
    val token: String? by lazy { UUID.randomUUID().toString() }

    companion object {
        private val instance = FirebaseInstanceId()

        fun getInstance() = instance
    }
}
