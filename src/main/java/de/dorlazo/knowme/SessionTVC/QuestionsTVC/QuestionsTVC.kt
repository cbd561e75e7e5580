/*
 * Shows the current question set as a list, lets the user pick one answer per question in
 * AnswerView, and passes the picks on to ShareView. Data moves through AppHelper.shared. The
 * question list is read there on create. Before AnswerView starts, the tapped question and whether
 * it is already answered are stored there. In onActivityResult, the chosen answer or a deselect
 * flag is read back. Request code 1 marks AnswerView and 2 marks ShareView; when ShareView returns
 * RESULT_OK, this screen closes as well.
 */
package de.dorlazo.knowme.SessionTVC.QuestionsTVC

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup

import de.dorlazo.knowme.Models.AnswerWrapper
import de.dorlazo.knowme.Models.QuestionWrapper
import de.dorlazo.knowme.R
import de.dorlazo.knowme.SessionTVC.AppHelper
import de.dorlazo.knowme.SessionTVC.QuestionsTVC.AnswerView.AnswerView
import de.dorlazo.knowme.SessionTVC.QuestionsTVC.ShareView.ShareView
import de.dorlazo.knowme.SessionTVC.SessionTVC

import io.realm.Realm

import kotlinx.android.synthetic.main.sessiontvc_cellview.*
import kotlinx.android.synthetic.main.sessiontvc_cell.view.*

class QuestionsTVC : AppCompatActivity() {

    private var questions: ArrayList<QuestionWrapper> = arrayListOf()
    // The chosen answer (key → text) by position in questions.
    private val answers = HashMap<Int, HashMap<String, String>>()
    // The row tapped last. The request-1 result is stored under this position, so it must not
    // change while AnswerView is open.
    private var currentPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sessiontvc_cellview)
        Realm.init(this)

        questions = AppHelper.shared.questions
        sessionview_tableview.layoutManager = LinearLayoutManager(this)
        sessionview_tableview.adapter = QuestionsAdapter()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.questionstvc_menu, menu)
        // Going on needs at least one chosen answer.
        menu?.findItem(R.id.questionstvc_menu_next)?.isEnabled = answers.isNotEmpty()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.questionstvc_menu_next && answers.isNotEmpty()) {
            // Keys are sorted so the wrapped answers follow list order; for example, picks at
            // positions 2 and 0 become answers for questions[0], then questions[2].
            val selectedAnswers = answers.keys.sorted().map { AnswerWrapper(questions[it].questionNumber, answers[it]!!) }
            AppHelper.shared.setQuestionViewtoShareView(ArrayList(selectedAnswers))
            startActivityForResult(Intent(this, ShareView::class.java), 2)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result changes nothing, so the stored picks stay as they were.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 1) {
            if (AppHelper.shared.getAnswerViewtoQuestionTVC_hasDeselected()) {
                answers.remove(currentPosition)
            } else {
                answers[currentPosition] = AppHelper.shared.getAnswerViewtoQuestionTVC_answer()
            }
            // Rebinding the row shows the new answer text, and invalidateOptionsMenu re-runs
            // onCreateOptionsMenu so that Next follows whether any answer remains.
            sessionview_tableview.adapter!!.notifyItemChanged(currentPosition)
            invalidateOptionsMenu()
        } else if (requestCode == 2) {
            // ShareView is done, so the user goes back to SessionTVC.
            finish()
        }
    }

    inner class QuestionsAdapter : RecyclerView.Adapter<SessionTVC.ItemViewHolder>() {

        override fun getItemCount(): Int {
            return questions.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionTVC.ItemViewHolder {
            val view = LayoutInflater.from(this@QuestionsTVC).inflate(R.layout.sessiontvc_cell, parent, false)
            return SessionTVC.ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: SessionTVC.ItemViewHolder, position: Int) {
            holder.itemView.sessiontvc_username_tf.text = questions[position].question
            // The second text shows the stored answer's text through first(), or stays empty for a
            // question with no answer yet.
            holder.itemView.sessiontvc_userpercent_tf.text = answers[position]?.values?.first() ?: ""
            holder.itemView.setOnClickListener {
                currentPosition = position
                AppHelper.shared.setQuestionTVCtoAnswerView(questions[position], answers.containsKey(position))
                startActivityForResult(Intent(this@QuestionsTVC, AnswerView::class.java), 1)
            }
        }
    }
}
