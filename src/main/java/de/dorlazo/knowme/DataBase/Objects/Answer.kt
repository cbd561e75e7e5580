/*
 * Realm record for one stored answer, keyed by id; Realm fills sessioN with every Session whose
 * answers list holds it.
 */
package de.dorlazo.knowme.DataBase.Objects

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Answer(

    @PrimaryKey
    var id: Long = 0,

    var questionNumber: Int? = null,

    var answer: String? = null,

    @LinkingObjects("answers")
    val sessioN: RealmResults<Session>? = null

) : RealmObject()
