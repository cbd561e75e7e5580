/*
 * Shows a settings screen as a sectioned list. The first section has three rows (app description,
 * rating, feedback) and the second has two (terms of use, information), with a footer under the
 * last section holding the version text. The adapter takes row counts from sections and labels
 * from section0 and section1, which must stay the same lengths. Tapping a row flashes its
 * background, then opens a page in WebViewActivity, opens the store listing, or starts an email to
 * support.
 */
package de.dorlazo.knowme.SessionTVC.SettingTVC

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter

import de.dorlazo.knowme.R
import de.cketti.mailto.EmailIntentBuilder

import io.realm.Realm

import java.util.Locale

class SettingTVC : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sessiontvc_cellview)

        Realm.init(this)

        val tableView = findViewById<RecyclerView>(R.id.sessionview_tableview)!!
        tableView.layoutManager = LinearLayoutManager(this)
        // The adapter keeps this activity to read strings, inflate rows and start other
        // activities.
        tableView.adapter = MyAdapter(this)
    }

    class MyAdapter(private val myContext: Activity) :
            SectionedRecyclerViewAdapter<HeaderViewHolder, ItemViewHolder, FooterViewHolder>() {
        /**
         * Row counts per section, indexed by section number. Each entry must match the length of
         * section0 or section1, since a larger count would index past the label array when
         * binding.
         */
        private val sections = arrayOf(3, 2)

        /**
         * Labels are resolved once, when the adapter is built, in the locale active at that
         * moment.
         */
        private val section0 = arrayOf(myContext.getString(R.string.appDescription), myContext.getString(R.string.rating), myContext.getString(R.string.feedback))
        private val section1 = arrayOf(myContext.getString(R.string.termsOfUse), myContext.getString(R.string.information))

        /**
         * With two sections this is true only for section 1, so a single footer closes the list.
         */
        override fun hasFooterInSection(section: Int): Boolean {
            return section == sections.size - 1
        }

        override fun getSectionCount(): Int {
            return sections.size
        }

        override fun getItemCountForSection(section: Int): Int {
            return sections[section]
        }

        override fun onCreateSectionHeaderViewHolder(parent: ViewGroup?, viewType: Int): HeaderViewHolder {
            val view = LayoutInflater.from(myContext).inflate(R.layout.sessionview_cell_header, parent, false)
            return HeaderViewHolder(view)
        }

        override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(myContext).inflate(R.layout.sessiontvc_cell, parent, false)
            return ItemViewHolder(view)
        }

        override fun onCreateSectionFooterViewHolder(parent: ViewGroup?, viewType: Int): FooterViewHolder {
            val view = LayoutInflater.from(myContext).inflate(R.layout.sessionview_cell_header, parent, false)
            return FooterViewHolder(view)
        }

        /**
         * Headers are blanked, so they only act as spacing between sections.
         */
        override fun onBindSectionHeaderViewHolder(holder: HeaderViewHolder?, section: Int) {
            holder?.itemView?.findViewById<TextView>(R.id.sessiontvc_cell_header_textfield)?.text = ""
        }

        /**
         * Each bind sets the label and replaces the click listener, so a recycled view always acts
         * for the row it currently shows.
         */
        override fun onBindItemViewHolder(holder: ItemViewHolder?, section: Int, position: Int) {
            when (section) {
                0 -> {
                    holder?.itemView?.findViewById<TextView>(R.id.sessiontvc_username_tf)?.text =
                            section0[position]
                    holder?.itemView?.setOnClickListener {
                        // Flashes the tapped row red, then the Handler, created on the main
                        // thread, restores the light color 500 ms later.
                        it.setBackgroundResource(R.color.appRedColor)
                        Handler().postDelayed({
                            it.setBackgroundResource(R.color.appLightColor)
                        }, 500)


                        when (position) {
                            0 -> {
                                val currentLocale = Locale.getDefault()
                                // German devices get the German page; every other language, not
                                // only English, falls back to the English page.
                                val urlString = when (currentLocale.language) {
                                    "de" -> "app_dsc_de.html"
                                    "en" -> "app_dsc_en.html"
                                    else -> "app_dsc_en.html"
                                }
                                startActivityToWebViewWith("file:///android_asset/$urlString")
                            }
                            1 -> launchMarket()
                            2 -> onEmailSupportButtonPressed()
                            else -> {
                            }
                        }
                    }
                }
                1 -> {
                    holder?.itemView?.findViewById<TextView>(R.id.sessiontvc_username_tf)?.text =
                            section1[position]
                    holder?.itemView?.setOnClickListener {
                        it.setBackgroundResource(R.color.appRedColor)
                        Handler().postDelayed({
                            it.setBackgroundResource(R.color.appLightColor)
                        }, 500)

                        when (position) {
                            0 -> startActivityToWebViewWith("https://www.app-maker.example/datenschutzerkla%CC%88rung/")
                            1 -> startActivityToWebViewWith("https://www.app-maker.example/impressum/")
                            else -> return@setOnClickListener
                        }
                    }
                }
                else -> return

            }

        }

        override fun onBindSectionFooterViewHolder(holder: FooterViewHolder?, section: Int) {
            // The last section's footer shows the app version
            if (section == sections.size - 1) {
                // Fixed text, not read from the package, so it changes only when this line is
                // edited.
                holder?.itemView?.findViewById<TextView>(R.id.sessiontvc_cell_header_textfield)?.text = "v1.1.1"
                holder?.itemView?.findViewById<TextView>(R.id.sessiontvc_cell_header_textfield)?.textAlignment =
                        View.TEXT_ALIGNMENT_CENTER
            }
        }

        /**
         * Tries the store app through the market scheme. If no app handles it, startActivity
         * throws ActivityNotFoundException and the same listing opens as a Play Store web URL
         * instead.
         */
        private fun launchMarket() {
            val packageName = myContext.packageName
            try {
                myContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (anfe: android.content.ActivityNotFoundException) {
                myContext.startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                )
            }

        }

        private fun onEmailSupportButtonPressed() {
            // Opens an email composer addressed to support, with no subject or body set here.
            EmailIntentBuilder.from(myContext)
                    .to("support@app-maker.example")
                    .start()
        }

        private fun startActivityToWebViewWith(urlString: String) {
            // The URL travels as an extra under urlStringKey, which WebViewActivity requires to be
            // present.
            val intent = Intent(myContext, WebViewActivity::class.java)
            intent.putExtra(WebViewActivity.urlStringKey, urlString)
            myContext.startActivity(intent)
        }
    }

    /**
     * The holders keep no view references, so binding looks up the TextViews by id every time.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
