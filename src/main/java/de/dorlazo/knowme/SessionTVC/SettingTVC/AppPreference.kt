/*
 * Keeps one token string in a private shared-preferences file. A static writer and a static reader
 * share the same file name and key.
 */
package de.dorlazo.knowme.SessionTVC.SettingTVC

import android.content.Context

class AppPreference {

    companion object {

        private val standartName = "httpTokenUserDefault"
        private val tokenId = "userToken"

        fun getToken(context: Context): String {
            val sharedPreferences = context.getSharedPreferences(standartName,Context.MODE_PRIVATE)
            // Returns an empty string when no token has been saved yet.
            return sharedPreferences.getString(tokenId,"")!!
        }

        fun setToken(token: String, context: Context) {
            val sharedPreferences = context.getSharedPreferences(standartName,Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString(tokenId,token)
            editor.apply()
        }
    }
}
