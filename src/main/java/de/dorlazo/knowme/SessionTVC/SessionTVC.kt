/*
 * Shows the locally stored sessions as a sectioned list, with one header per session and one row
 * per recorded game, and keeps that list in sync with Firestore. On create it opens Realm, loads
 * the sessions, registers Firestore snapshot listeners on each recent session's answer collection,
 * builds the adapter and checks the launching intent for a dynamic link that carries a session
 * code. Each added answer document becomes a scored Game saved into its session, and the list is
 * then redrawn. A change to the session results re-registers the listeners and rebuilds the
 * adapter. Menu actions and code searches hand questions to AppHelper and open QuestionsTVC, and
 * onDestroy removes the listeners again.
 */
package de.dorlazo.knowme.SessionTVC

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.android.gms.ads.MobileAds
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.iid.FirebaseInstanceId
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter

import de.dorlazo.knowme.R
import de.dorlazo.knowme.Classes.General
import de.dorlazo.knowme.DataBase.Objects.Game
import de.dorlazo.knowme.DataBase.Objects.Session
import de.dorlazo.knowme.DataBase.RealmManager
import de.dorlazo.knowme.FirebaseHelper.FirestoreHelper
import de.dorlazo.knowme.Models.GameWrapper
import de.dorlazo.knowme.Models.QuestionWrapper
import de.dorlazo.knowme.SessionTVC.QuestionsTVC.QuestionsTVC
import de.dorlazo.knowme.SessionTVC.SettingTVC.AppPreference
import de.dorlazo.knowme.SessionTVC.SettingTVC.SettingTVC

import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.sessiontvc_cellview.*
import kotlinx.android.synthetic.main.sessiontvc_cell.view.*
import kotlinx.android.synthetic.main.sessionview_cell_header.view.*

import kotlin.math.roundToInt

class SessionTVC : AppCompatActivity() {

    /**
     * Live Realm results, assigned in fetchSession before setUI and setLisener read them; because
     * the property is lateinit, reading it before that throws.
     */
    private lateinit var sessions : RealmResults<Session>
    /**
     * Held so the question fetch in fetchData can enable the add item; it stays null until the
     * menu is inflated, and the enable step is skipped while it is null.
     */
    private var menu_addButton: MenuItem? = null
    /**
     * Questions loaded by FirestoreHelper.getQuestions; the add action refuses to open
     * QuestionsTVC while this list is empty.
     */
    private var questions: ArrayList<QuestionWrapper> = arrayListOf()
    /**
     * Every active Firestore snapshot listener is kept here so setLisener and onDestroy can remove
     * them all.
     */
    private val registrations = arrayListOf<ListenerRegistration>()

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.sessiontvc_menu, menu)

        menu_addButton = menu?.findItem(R.id.sessiontvc_menu_add_buttonn)

        val item = menu?.findItem(R.id.sessiontvc_menu_my_searchbar)
        // The search view is built in code rather than from the menu resource; submitting a
        // non-blank code looks up that session.
        item?.actionView = SearchView(this).apply {
            queryHint = getString(R.string.enterCodeTitle)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener{
                override fun onQueryTextSubmit(query: String?): Boolean {
                    if ((query != null) && (!query.isBlank())) {
                        searchFor(query)
                    }
                    // Returning false leaves the SearchView's default submit handling in place.
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    return false
                }
            })
        }

        return true
    }

    /**
     * Looks up a session code on Firestore and, when questions come back, hands them to AppHelper
     * with the flag true, the code, the language and the token, then opens QuestionsTVC for
     * request code 1. A code that matches a locally stored sessionDoc stops early with the error
     * toast, so a session already kept on this device is not fetched again.
     */
    private fun searchFor(searchText: String) {
        // True when no stored session has this code; with stored sessions A1 and B2, a search for
        // B2 gives false.
        val isUniquSession = sessions.filter { it.sessionDoc == searchText }.isEmpty()
        if (isUniquSession) {
            val progressMessage = General.getLoadingProgress(this)
            // The dialog stays up until the Firestore callback runs and cancels it, whatever the
            // result.
            progressMessage.show()
            FirestoreHelper.shared.getQuestionsFor(this, searchText) { qes, language, token ->
                progressMessage.cancel()
                if (qes != null) {
                    if (qes.isNotEmpty()) {
                        val intent = Intent(this, QuestionsTVC::class.java)
                        AppHelper.shared.setData(qes, true, searchText, language, token)
                        startActivityForResult(intent, 1)
                    } // wrong code, or session is not here
                    else { Toast.makeText(this,  getText(R.string.errorTitle), Toast.LENGTH_LONG).show() }
                } //didn't found session in database
                else { Toast.makeText(this,  getText(R.string.errorTitle), Toast.LENGTH_LONG).show() }
            }

        } // we have already this session
        else { Toast.makeText(this, getString(R.string.errorTitle), Toast.LENGTH_LONG).show() }
    }

    /**
     * The add item reuses the questions prefetched in fetchData, with the flag false and no code,
     * and the settings item opens SettingTVC under request code 3; every item is then passed on to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.sessiontvc_menu_add_buttonn) {
            if (questions.isNotEmpty()) {
                AppHelper.shared.setData(questions, false, "")
                val intent = Intent(this, QuestionsTVC::class.java)
                startActivityForResult(intent, 1)

            } else { Toast.makeText(this, getString(R.string.errorTitle), Toast.LENGTH_LONG).show() }
        } else if (item.itemId == R.id.sessiontvc_menu_setting_buttonn) {
            val settingView = Intent(this, SettingTVC::class.java)
            startActivityForResult(settingView, 3)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The theme is set before super.onCreate and the content view, and Realm is initialised and
     * configured before fetchData, because fetchSession reads Realm straight away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sessiontvc_cellview)
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        Realm.init(this)
        RealmManager.setConficOnce()

        // fetchData must run before setUI, since the adapter is built from the sessions that
        // fetchData assigns.
        fetchData()
        setUI()

        setDynamicLink()

        // The current instance ID token is stored in the preferences, or an empty string when none
        // exists yet.
        FirebaseInstanceId.getInstance().token.apply {
            AppPreference.setToken(if(this != null) {this} else {""}, this@SessionTVC)
        }
    }

    /**
     * Both the Realm change listener and the Firestore listeners are detached so no callback
     * reaches this activity after it is gone.
     */
    override fun onDestroy() {
        sessions.removeAllChangeListeners()
        registrations.forEach { it.remove() }
        super.onDestroy()
    }

    private fun setUI() {
        sessionview_tableview.layoutManager = LinearLayoutManager(this)
        sessionview_tableview.adapter = MyAdapter(this, sessions)
    }

    /**
     * The question list arrives asynchronously, so the add item is only enabled once a non-empty
     * list has come in.
     */
    private fun fetchData() {
        fetchSession()
        setLisener()
        FirestoreHelper.shared.getQuestions() {
            this@SessionTVC.questions = it
            if (it.isNotEmpty()) {
                this@SessionTVC.menu_addButton?.isEnabled = true
            }
        }
    }

    private fun fetchSession() {

        // Any change to the stored sessions, such as one added after a search, rebuilds the
        // Firestore listeners and replaces the adapter so that the sections match the new results.
        sessions = Session.getSessions()
        sessions.addChangeListener { _ ->
            setLisener()
            sessionview_tableview.adapter = MyAdapter(this, sessions)
        }

    }

    /**
     * Subscribes to the answer subcollection of each recent session's Firestore document.
     */
    private fun setLisener() {
        // The listeners set before are removed first, so each session has one at a time.
        registrations.forEach { it.remove() }
        registrations.clear()
        for (session in sessions) {
            // only sessions created within the last ten days are listened to
            if ((session.createdAt ?: 0L) + 864000000 > System.currentTimeMillis()) {
                registrations += FirestoreHelper.shared.ref.collection("sessions").document(session.sessionDoc ?: "a").collection("answer")
                        .addSnapshotListener(object: EventListener<QuerySnapshot>{
                            override fun onEvent(snapshots: QuerySnapshot?, error: FirebaseFirestoreException?) {
                                if (error == null) {
                                    // Only ADDED changes are handled; the first snapshot reports
                                    // every existing document as added, so the device-id check
                                    // keeps games that are already stored from being saved twice.
                                    for (dc in snapshots!!.documentChanges) {
                                        when (dc.type) {
                                            DocumentChange.Type.ADDED -> {
                                                if (session.isUniqueGameDeviceId(dc.document.id)) {
                                                    // Documents that GameWrapper cannot turn into a game
                                                    // are dropped.
                                                    val gameWr = GameWrapper.create(dc.document.data)
                                                    if (gameWr != null) {
                                                        saveGame(session, gameWr, dc.document.id)
                                                    }
                                                }
                                            }
                                            else -> {}
                                        }
                                    }
                                }
                            }
                        })
            }
        }
    }

    /**
     * Creates a Game with the next free id inside one Realm transaction, using the answer document
     * id as its deviceId, scores it against the session and appends it to the session's games; the
     * adapter is told to redraw after the commit.
     */
    fun saveGame(session: Session, gameWr: GameWrapper, docId: String) {
        val realm = RealmManager.realm
        realm.beginTransaction()
        val game = RealmManager.realm.createObject(Game::class.java, RealmManager.getNextID(Game::class.java))
        game?.deviceId = docId
        game?.playerName = gameWr.name
        game?.score = checkForGameScore(session, gameWr.questionAndAnswer)
        session.games.add(game)
        realm.commitTransaction()
        sessionview_tableview.adapter!!.notifyDataSetChanged()
    }

    /**
     * Counts the answers that equal the session's stored answer for the same question number; for
     * example, answers {1: yes, 2: no} checked against stored 1 = yes and 2 = yes give 1. When
     * getAnswerBy yields no answer, an empty string is compared instead, so that entry only counts
     * if the given answer is also empty.
     */
    private fun checkForGameScore(session: Session, questionAndAnswer: HashMap<String, String>): Int {
        var trueQes = 0
        for ((question, answer) in questionAndAnswer) {
            val realCurrentAnswer = session.getAnswerBy(question.toIntOrNull())?.answer ?: ""
            if (realCurrentAnswer == answer) {
                trueQes++
            }
        }
        return trueQes
    }


    /**
     * Reads a dynamic link from the launching intent and, when its URL has a session query
     * parameter, searches that code as if it had been typed; a failed link lookup shows the error
     * toast.
     */
    private fun setDynamicLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(this.intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData ->
                    if (pendingDynamicLinkData != null) {
                      val sessionCode =  pendingDynamicLinkData.link.getQueryParameter("session")
                        if (sessionCode != null) {
                            searchFor(sessionCode)
                        }
                    }
                }
                .addOnFailureListener(this) {
                    Toast.makeText(this, getString(R.string.errorTitle), Toast.LENGTH_LONG).show()
                }
    }

    class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view)

    class ItemViewHolder(view: View): RecyclerView.ViewHolder(view)

    class FooterViewHolder(view: View): RecyclerView.ViewHolder(view)

    /**
     * Each session is one section, with a header showing its name and one row per game in
     * sortedGames order; no section has a footer.
     */
    class MyAdapter(private val myContext: Activity, private val sessions:  RealmResults<Session>): SectionedRecyclerViewAdapter<HeaderViewHolder, ItemViewHolder, FooterViewHolder>() {
        override fun hasFooterInSection(section: Int): Boolean {
            return false
        }

        override fun onBindSectionFooterViewHolder(holder: FooterViewHolder?, section: Int) {
        }

        override fun onCreateSectionFooterViewHolder(parent: ViewGroup?, viewType: Int): FooterViewHolder {
            // Footers are never shown, so an empty View is enough to satisfy the adapter.
            return FooterViewHolder(View(myContext))
        }

        override fun getSectionCount(): Int {
            return  sessions.size
        }

        override fun getItemCountForSection(section: Int): Int {
            // A null entry gives an empty section.
            return if (sessions[section] != null) {
                sessions[section]?.sortedGames()?.size ?: 0
            } else 0
        }

        override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(myContext).inflate(R.layout.sessiontvc_cell, parent, false)
            return ItemViewHolder(view)
        }

        override fun onCreateSectionHeaderViewHolder(parent: ViewGroup?, viewType: Int): HeaderViewHolder {
            val view = LayoutInflater.from(myContext).inflate(R.layout.sessionview_cell_header, parent, false)
            return HeaderViewHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindItemViewHolder(holder: ItemViewHolder?, section: Int, position: Int) {
            if (sessions[section] != null) {
                val game =
                sessions[section]?.sortedGames()?.get(position)
                holder?.itemView?.sessiontvc_username_tf?.text = game?.playerName ?: ""
                // The percentage is the score divided by the number of stored answers of the
                // game's first linked session; for example, a score of 3 with 4 answers gives 25.0
                // × 3 = 75%.
                val percentPerAnswer = 100.0 / (game?.sessioN?.first()?.sortedAnswer()?.size?.toDouble() ?: 0.0)
                val percent =  percentPerAnswer * (game?.score?.toDouble() ?: 0.0)
                // A session without stored answers makes percentPerAnswer infinite; it shows 0%.
                val percentInt = if (percentPerAnswer.isInfinite()) 0 else percent.roundToInt()
                holder?.itemView?.sessiontvc_userpercent_tf?.text = "$percentInt%"
            }

        }

        override fun onBindSectionHeaderViewHolder(holder: HeaderViewHolder?, section: Int) {
            if (sessions[section] != null) {
                // A session without a name shows the error title text instead.
                holder?.itemView?.sessiontvc_cell_header_textfield?.text = sessions[section]?.name ?: myContext.getText(R.string.errorTitle)

            }
        }
    }

}
