/*
 * Shows one page in a WebView, using the URL passed in the intent extra under urlStringKey. It
 * hides the action bar's back button once the options menu is created.
 */
package de.dorlazo.knowme.SessionTVC.SettingTVC

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.webkit.WebView

import de.dorlazo.knowme.Classes.General
import de.dorlazo.knowme.R

import io.realm.Realm

class WebViewActivity: AppCompatActivity() {

    companion object {
        val urlStringKey = "urlStringKey"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview)

        Realm.init(this)

        val web = findViewById<WebView>(R.id.id_WebView)!!
        // A missing extra fails here; an empty one loads the site's home page.
        val urlString = this.intent.getStringExtra(urlStringKey)!!

        web.loadUrl(if(urlString.isEmpty()) {"https://www.app-maker.example"} else urlString)

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        General.hideBackButton(supportActionBar)

        return super.onCreateOptionsMenu(menu)
    }
}
