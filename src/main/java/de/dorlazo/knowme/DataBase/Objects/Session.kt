/*
 * Realm model for a saved session, which holds its answers and the games played against it. The
 * instance queries reach child records through their sessioN back-link, filter on this session's
 * id and run on RealmManager's default instance. The companion creates a session with all its
 * answers inside one write transaction and lists sessions newest first by createdAt.
 */
package de.dorlazo.knowme.DataBase.Objects

import de.dorlazo.knowme.DataBase.RealmManager
import de.dorlazo.knowme.Models.AnswerWrapper

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Session(

    @PrimaryKey
    var id: Long = 0,

    var name: String? = null,

    var sessionDoc: String? = null,

    var createdAt: Long? = 0,

    var games: RealmList<Game> = RealmList(),

    var answers: RealmList<Answer> = RealmList()

) : RealmObject() {

    /**
     * Games linked to this session, with the highest score first.
     */
    fun sortedGames(): RealmResults<Game> {
        return RealmManager.realm.where(Game::class.java)
                .equalTo("sessioN.id", id).sort("score", Sort.DESCENDING).findAll()
    }

    fun sortedAnswer(): RealmResults<Answer> {
        return RealmManager.realm.where(Answer::class.java)
                .equalTo("sessioN.id", id).findAll()
    }

    /**
     * True when no game of this session already carries the given device id.
     */
    fun isUniqueGameDeviceId(deviceId: String): Boolean {
        return RealmManager.realm.where(Game::class.java).equalTo("sessioN.id", id)
                .equalTo("deviceId", deviceId).findFirst() == null
    }

    /**
     * A null question number returns null without querying; otherwise returns this session's first
     * answer with that number, or null.
     */
    fun getAnswerBy(questionNumber: Int?): Answer? {
        return questionNumber?.let {
            RealmManager.realm.where(Answer::class.java).equalTo("sessioN.id", id)
                    .equalTo("questionNumber", it).findFirst()
        }
    }

    companion object {

        /**
         * Ids come from getNextID, so if stored sessions go up to id 3, the new session gets 4.
         */
        fun addSession(realm: Realm, answers: ArrayList<AnswerWrapper>, sessionName: String, sessionDoc: String) {
            realm.beginTransaction()
            val session = RealmManager.realm.createObject(Session::class.java, RealmManager.getNextID(Session::class.java))
            session.name = sessionName
            session.sessionDoc = sessionDoc

            session.createdAt = System.currentTimeMillis()

            for (answerWr: AnswerWrapper in answers) {

                val answer = RealmManager.realm.createObject(Answer::class.java, RealmManager.getNextID(Answer::class.java))
                // Only the first key of the wrapper's answer map is stored; an empty map throws
                // NoSuchElementException.
                answer.answer = answerWr.answer.keys.first()
                answer.questionNumber = answerWr.questionNumber
                session.answers.add(answer)
            }
            realm.commitTransaction()
        }

        fun getSessions(): RealmResults<Session> {
            return RealmManager.realm.where(Session::class.java).sort("createdAt", Sort.DESCENDING).findAll()
        }
    }

}
