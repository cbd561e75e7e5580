/*
 * Shows one question, read from AppHelper.shared, with its possible answers in a two-column grid,
 * and returns the user's choice through AppHelper.shared rather than through the result intent.
 * Tapping an answer stores that single key and value pair, sets RESULT_OK and closes the screen. A
 * deselect menu item, shown only when AppHelper reports an earlier selection, stores an empty map
 * with a true flag instead. If no question is available when the screen is created, it closes at
 * once.
 */
package de.dorlazo.knowme.SessionTVC.QuestionsTVC.AnswerView

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import de.dorlazo.knowme.Models.QuestionWrapper
import de.dorlazo.knowme.R
import de.dorlazo.knowme.SessionTVC.AppHelper

import io.realm.Realm

class AnswerView : AppCompatActivity() {

    class AnswerViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    class AnswerViewAdapter(private val myContext: Activity, private val question: QuestionWrapper): RecyclerView.Adapter<AnswerViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
            val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.answerview_cell, parent, false)
            return AnswerViewHolder(cellForRow)
        }

        override fun getItemCount(): Int {
            return question.answer.size
        }

        override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
            // A position is turned into an entry by converting values and keys into two separate
            // arrays, so both must come out in the same order; for {a=Yes, b=No}, position 1 gives
            // key b and the text No.
            val answer = question.answer.values.toTypedArray()[position]
            val key = question.answer.keys.toTypedArray()[position]

            // Only the tapped entry is handed back, as a one-entry map, not the whole answer set.
            val selectedAnswer = hashMapOf<String, String>().apply {
                this[key] = answer
            }

            holder.itemView.findViewById<TextView>(R.id.answerview_cell_answer_tf)!!.text = answer
            holder.itemView.setOnClickListener {

                // The result code carries no data; the caller has to read the selection from
                // AppHelper.shared.
                myContext.setResult(Activity.RESULT_OK)
                AppHelper.shared.setAnswerViewtoQuestionTVC_answer(selectedAnswer)

                myContext.finish()

                // Brief tap feedback: red for 500 ms, then back to the light colour, even though
                // finish was already requested.
                it.setBackgroundResource(R.color.appRedColor)
                Handler().postDelayed({
                    it.setBackgroundResource(R.color.appLightColor)
                }, 500)
            }
        }
    }

    private var currentQuestion: QuestionWrapper? = null

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.answerview_menu, menu)
        // The deselect item is shown only when AppHelper reports that this question already has an
        // answer.
        menu?.findItem(R.id.answerview_menu_deselect)?.let {
            it.isVisible = AppHelper.shared.getQuestionTVCtoAnswerView_isAlreadySelected()
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.let {
            when (it.itemId) {
                R.id.answerview_menu_deselect -> {
                    // An empty map with the true flag marks the answer as removed; the screen then
                    // closes with the same OK result as a tap.
                    AppHelper.shared.setAnswerViewtoQuestionTVC_answer(hashMapOf(), true)

                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.answerview)

        Realm.init(this)

        currentQuestion = AppHelper.shared.getQuestionTVCtoAnswerView_question()
        // Without a question there is nothing to show, so the screen closes instead of showing an
        // empty grid.
        if (currentQuestion != null) {
            findViewById<TextView>(R.id.anwerview_question_tf)!!.text = currentQuestion?.question
            findViewById<RecyclerView>(R.id.answerview_recyclerview)!!.apply {
                layoutManager = GridLayoutManager(this@AnswerView, 2)
                adapter = AnswerViewAdapter(this@AnswerView, currentQuestion!!)
            }
        } else {
            finish()
        }
    }
}
