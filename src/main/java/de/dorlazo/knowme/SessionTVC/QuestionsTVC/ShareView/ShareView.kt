/*
 * Collects a name and then either uploads the selected answers to an existing session or creates a
 * new session and shares an invite text, depending on AppHelper.shared.isForAnswer. onCreate
 * copies the mode, the answers and the session document id from AppHelper.shared once, and the
 * button stays disabled until the name field holds non-blank text. Session sharing runs makeShare,
 * then FirestoreHelper returns a code, then generateText builds the message, then shareText opens
 * the chooser. finish is overridden so that, in session mode, leaving before canFinish is set
 * first asks for confirmation.
 */
package de.dorlazo.knowme.SessionTVC.QuestionsTVC.ShareView

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import de.dorlazo.knowme.Classes.General
import de.dorlazo.knowme.FirebaseHelper.DynamicLinkHelper
import de.dorlazo.knowme.FirebaseHelper.FirestoreHelper
import de.dorlazo.knowme.FirebaseHelper.NotificationHelper
import de.dorlazo.knowme.Models.AnswerWrapper
import de.dorlazo.knowme.R
import de.dorlazo.knowme.SessionTVC.AppHelper

import io.realm.Realm

class ShareView : AppCompatActivity() {

    /**
     * Set after a failed session creation or a successful upload; while false in session mode,
     * finish asks before closing.
     */
    internal var canFinish = false
    /**
     * Once true, pressing the button again reuses code and createdText and only reopens the
     * chooser, so no second session is created.
     */
    internal var sessionIsGenerated = false
    /**
     * Session code from Firestore, used in the link request and in both share texts.
     */
    internal var code = ""
    /**
     * Text put into the share intent; it stays empty until generateText has answered.
     */
    internal var createdText = ""

    private var isForAnswer = false
    private var answers = arrayListOf<AnswerWrapper>()
    private var sessionDocId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shareview)
        Realm.init(this)

        // Read once here, so later changes in AppHelper do not reach this screen.
        AppHelper.shared.run {
            this@ShareView.isForAnswer = isForAnswer
            this@ShareView.answers = getQuestionViewtoShareView_selectedAnswer()
            this@ShareView.sessionDocId = sessionDocId
        }

        findViewById<EditText>(R.id.shareview_name_tf)!!.hint = if (isForAnswer) getText(R.string.enterYourName) else getText(R.string.enterYourSessionName)

        findViewById<EditText>(R.id.shareview_name_tf)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Whitespace-only input counts as empty, so a name like "  " keeps the button
                // disabled.
                if (s == null || s.isBlank())  {
                    findViewById<EditText>(R.id.shareview_name_tf)!!.hint = if (isForAnswer) getText(R.string.enterYourName) else getText(R.string.enterYourSessionName)
                    findViewById<Button>(R.id.shareview_share_btn)!!.isEnabled = false

                } else {
                    findViewById<Button>(R.id.shareview_share_btn)!!.isEnabled = true
                }
            }
        })

        findViewById<Button>(R.id.shareview_share_btn)!!.apply {
            text = if (isForAnswer) getText(R.string.sendTitle) else getString(R.string.shareWithFriends)
            // Starts disabled because the name field starts empty.
            isEnabled = false
            setOnClickListener {
                if (isForAnswer) {
                    uploadAnswers()
                } else {
                    makeShare()
                }
            }
        }

        NotificationHelper.shared.setUserToNotification()
    }

    private fun makeShare() {
        if (!sessionIsGenerated) {
            General.getLoadingProgress(this).let { dialog ->
                dialog.show()
                // The raw field text, untrimmed, becomes the session name.
                FirestoreHelper.shared.setAnswersForNewSession(
                    this,
                    answers,
                    findViewById<EditText>(R.id.shareview_name_tf)!!.text.toString()) { isGenerated, generatedCode ->
                    sessionIsGenerated = isGenerated
                    dialog.cancel()
                    setResult(Activity.RESULT_OK)

                    if (isGenerated) {
                        code = generatedCode

                        // The name is locked once the session exists, so later shares still match
                        // the stored session.
                        findViewById<EditText>(R.id.shareview_name_tf)!!.isEnabled = false

                        generateText { createdText ->
                            sessionIsGenerated = true
                            dialog.cancel()
                            this.createdText = createdText
                            shareText()
                        }
                    } else {
                        sessionIsGenerated = false
                        dialog.cancel()
                        Toast.makeText(this, getString(R.string.errorTitle), Toast.LENGTH_LONG).show()

                        // After a failure, canFinish lets the screen close without the
                        // cancel-session prompt.
                        canFinish = true
                        finish()
                    }
                }
            }
        } else {
            // The session already exists, so only the chooser is shown again.
            shareText()
        }
    }

    /**
     * Sends createdText as a plain-text ACTION_SEND through the system chooser.
     */
    internal fun shareText() {
        startActivity(
            Intent.createChooser(Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, createdText)
            }, getString(R.string.shareTitle)
        ))
    }

    private fun uploadAnswers() {
        val dialog = General.getLoadingProgress(this)
        dialog.show()

        // The same name goes into the upload and into the notification.
        val name = findViewById<EditText>(R.id.shareview_name_tf)!!.text.toString()
        val app = AppHelper.shared

        FirestoreHelper.shared.uploadAnswer(
            this,
            answers, sessionDocId, name
        ) { ret ->
            dialog.cancel()
            if (ret) {
                setResult(Activity.RESULT_OK)

                canFinish = true
                // Language and token are read from AppHelper at the moment the upload succeeds.
                NotificationHelper.shared.sendNotificationTo(app.lang, app.token, name)
                finish()
            } else {
                // On failure the screen stays open, so the user can press the button again.
                Toast.makeText(this, getString(R.string.errorTitle), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Asynchronous: the callback gets the dynamic-link text with the code when a link comes back,
     * otherwise the fixed fallback text from getText.
     */
    internal fun generateText(callback: (String) -> Unit) {
        DynamicLinkHelper.shared.getDynamicLinkForSessionName(code) { link ->
            if (link != null) {
                callback(getString(R.string.sharingTextDynamic, "https://share.example" + link, code))
            } else {
                callback(getText())
            }
        }
    }

    /**
     * Fills the sharingText resource with two fixed URLs and the session code.
     */
    private fun getText(): String {
        return getString(R.string.sharingText, "itms-apps://itunes.apple.com/app/id0000000000", "https://link.example/android", code)
    }

    override fun finish() {
        // Closes directly in answer mode or once canFinish is set; otherwise confirmation is
        // required, which also covers the default back handling, since that calls finish.
        if (!canFinish && !isForAnswer) {
            // The OK result is set even before the user confirms.
            setResult(Activity.RESULT_OK)

            showCancelSessionAlert { mustDismiss ->
                if (mustDismiss) super.finish()
            }
        } else {
            super.finish()
        }
    }

    /**
     * The negative button reports false; dismissing by back or by a touch outside reports nothing,
     * so the screen simply stays open.
     */
    private fun showCancelSessionAlert(callback: (Boolean) -> Unit) {
        AlertDialog.Builder(this).apply {
            setTitle(getText(R.string.cancelSessionTitle))
            setCancelable(true)

            setNegativeButton(getText(R.string.cancelTile)) { _, _ ->
                callback(false)
            }

            setPositiveButton(getText(R.string.okTitle)) { dialog, _ ->
                dialog.dismiss()
                callback(true)
            }

            create()
            // Buttons exist only after show(), so the positive button is coloured red here.
            show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
        }
    }
}
