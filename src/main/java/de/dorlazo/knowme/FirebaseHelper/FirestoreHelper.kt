/*
 * Reads and writes question sets, sessions and answers in Firestore. Questions live under
 * questions/<language>/questions/<number>, and sessions live under sessions/<id>, with each
 * device's answer in that session's answer subcollection. The no-argument getQuestions first
 * settles langCode through getLanguageCode, and both the id-based getQuestions and
 * setAnswersForNewSession then use whatever langCode the last lookup left, which is "en" at first.
 * getQuestionsFor chains three reads: the device's answer, then the session, then the session's
 * questions by id. Every result arrives through callbacks run from Firestore listeners.
 */
package de.dorlazo.knowme.FirebaseHelper

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

import com.google.firebase.firestore.FirebaseFirestore

import de.dorlazo.knowme.DataBase.Objects.Session
import de.dorlazo.knowme.DataBase.RealmManager
import de.dorlazo.knowme.Models.AnswerWrapper
import de.dorlazo.knowme.Models.QuestionWrapper
import de.dorlazo.knowme.R
import de.dorlazo.knowme.SessionTVC.SettingTVC.AppPreference

import java.util.Date
import java.util.Locale

class FirestoreHelper {

    companion object {
        /**
         * One shared instance, so the langCode chosen by one call carries over to later calls made
         * through it.
         */
        val shared: FirestoreHelper = FirestoreHelper()
    }

    /**
     * Language segment of question paths. Only getLanguageCode changes it; the id-based
     * getQuestions and setAnswersForNewSession read it.
     */
    var langCode: String = "en"

    val ref: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * An English or German device locale is taken without any read. Any other locale, say "fr", is
     * used only if the document questions/fr exists. The callback runs exactly once with the
     * resulting code.
     */
    private fun getLanguageCode(callback: ((String) -> Unit)){
        val deviceLanguageCode = Locale.getDefault().language
        if (deviceLanguageCode != "en" && deviceLanguageCode != "de"){
            ref.collection("questions")
                    .document(deviceLanguageCode)
                    .get()
                    .addOnFailureListener {
                        // A failed lookup leaves langCode unchanged.
                        callback(langCode)
                    }
                    .addOnSuccessListener {
                        // langCode moves to the device language only if a question set exists for
                        // it; otherwise it keeps its previous value, "en" at first, and that set is read.
                        if (it.exists()) langCode = deviceLanguageCode
                        callback(langCode)
                    }
        } else {
            langCode = deviceLanguageCode
            callback(deviceLanguageCode)
        }
    }

    /**
     * Starts one read per id at once, so results can arrive in any order. Successes collect in
     * returnValue, and the callback fires when their count equals withIds.size, with the list
     * sorted by questionNumber. With an empty withIds no read starts and the callback never runs.
     */
    fun getQuestions(withIds: ArrayList<Int>,
                     callback: (ArrayList<QuestionWrapper>) -> Unit) {
        val returnValue = arrayListOf<QuestionWrapper>()
        // A failed or rejected read answers with an empty list, once for the whole request.
        var failed = false
        // After any failure returnValue can no longer reach withIds.size, so the full list and the
        // empty list are never both delivered.
        fun fail() {
            if (!failed) callback(arrayListOf<QuestionWrapper>())
            failed = true
        }
        for (i in withIds) {
            ref.collection("questions")
                   .document(langCode)
                   .collection("questions")
                   .document(i.toString())
                   .get()
                   .addOnFailureListener{
                       fail()
                   }
                   .addOnSuccessListener {
                       val hash = it.data
                       val document = it.id
                       // A document that QuestionWrapper.create turns into null fails the whole
                       // request, not just that entry.
                       val newElement = QuestionWrapper.create(hash, document) ?: return@addOnSuccessListener fail()
                       returnValue.add(newElement)
                       // For ids [3, 1, 2], the third success to arrive triggers the callback,
                       // whichever id it belongs to.
                       if (withIds.size == returnValue.size) {
                           if (returnValue.size > 1) {
                               returnValue.sortBy { it.questionNumber }
                           }
                           callback(returnValue)
                       }
                   }
        }
    }
    /**
     * Reads every question of the settled language. Documents that create rejects are dropped
     * here, whereas the id-based overload fails entirely on them. A failed read yields an empty
     * list.
     */
    fun getQuestions(callback: (ArrayList<QuestionWrapper>) -> Unit) {
        this.getLanguageCode {
            val returnValue = arrayListOf<QuestionWrapper>()
            ref.collection("questions").document(it).collection("questions")
                    .get()
                    .addOnFailureListener {
                        callback(arrayListOf<QuestionWrapper>())
                    }
                    .addOnSuccessListener { array ->
                        array.forEach { element ->
                            val hash = element.data
                            val document = element.id
                            val newElement = QuestionWrapper.create(hash, document) ?: return@forEach
                            returnValue.add(newElement)
                        }
                        if (returnValue.size > 1)
                            returnValue.sortBy {
                                it.questionNumber
                            }
                        callback(returnValue)
                    }

        }
    }
    /**
     * The callback gets the questions plus the session's lang and token. It gets null and two
     * empty strings if the device already answered, if any read fails, or if the session has no
     * questions list.
     */
    @SuppressLint("HardwareIds")
    fun getQuestionsFor(context: Context, docCode: String,
                        callback: (ArrayList<QuestionWrapper>?, String, String) -> Unit) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val sessionRef = ref.collection("sessions").document(docCode)
        // A device that already answered this session gets no questions
        sessionRef.collection("answer").document(androidId).get()
                .addOnFailureListener {
                    callback(null, "", "")
                }
                .addOnSuccessListener {
                    if (it.exists()) {
                        callback(null, "", "")
                    } else {
                        sessionRef.get()
                                .addOnFailureListener {
                                    callback(null, "", "")
                                }
                                .addOnSuccessListener {
                                    val hash = it.data
                                    val questions = hash?.get("questions") as? ArrayList<Int>
                                    if (questions == null) {
                                        callback(null, "", "")
                                    } else {
                                        // A missing lang falls back to "en" and a missing token to
                                        // "".
                                        val lang = hash.get("lang") as? String ?: "en"
                                        val token = hash.get("token") as? String ?: ""
                                        // Questions are fetched in the current langCode; the
                                        // session's lang is only handed on to the callback.
                                        this.getQuestions(questions) {
                                            callback(it, lang, token)
                                        }
                                    }
                                }
                    }
                }
    }

    fun setAnswersForNewSession(context: Context,
                                answers: ArrayList<AnswerWrapper>,
                                sessionName: String,
                                callback: (Boolean, String) -> Unit) {
        val questionsIdList = answers.map{ it.questionNumber }
        val sessionRef = ref.collection("sessions")
                .document()
        val hash = HashMap<String, Any>()
        hash["questions"] = questionsIdList
        hash["date"] = Date().toString()
        // Seconds since the epoch, with the milliseconds dropped by integer division.
        hash["timestamp"]= System.currentTimeMillis() / 1000
        hash["token"] = AppPreference.getToken(context)
        hash["lang"] = langCode
        sessionRef.set(hash)
                .addOnFailureListener {
                    callback(false, context.getString(R.string.errorTitle))
                }
                .addOnSuccessListener {
                    val realm = RealmManager.realm
                    Session.addSession(realm,
                            answers,
                            sessionName,
                            sessionRef.id)
                    // The realm is closed right after the local session is added.
                    realm.close()
                    callback(true, sessionRef.id)
                }
    }

    /**
     * The answer document's id is the device's ANDROID_ID, so a second upload from the same device
     * replaces the first. It is also the document getQuestionsFor checks to refuse a repeat.
     */
    @SuppressLint("HardwareIds")
    fun uploadAnswer(context: Context,
                     answers: ArrayList<AnswerWrapper>,
                     sessionDocId: String,
                     userName: String,
                     callback: (Boolean) -> Unit) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val questionHash = HashMap<String, Any>()
        answers.forEach {
            val key = it.questionNumber.toString()
            // Only the first key of each answer map is stored, and an empty map makes first()
            // throw NoSuchElementException. Two answers with the same questionNumber share a key,
            // so the later one wins.
            val value = it.answer.keys.first()
            questionHash.set(key, value)
        }
        val hash = HashMap<String, Any>()
        hash["name"] = userName
        hash["questionAndAnswer"] = questionHash
        hash["date"] = Date().toString()
        hash["timestamp"]= System.currentTimeMillis() / 1000
        ref.collection("sessions").document(sessionDocId)
            .collection("answer")
            .document(androidId)
            .set(hash)
            .addOnFailureListener {
                callback(false)
            }
            .addOnSuccessListener {
                callback(true)
            }
    }

}
