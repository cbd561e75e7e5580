/*
 * Realm record for one player's game score, keyed by id; Realm fills sessioN with the Session
 * objects listing it in games.
 */
package de.dorlazo.knowme.DataBase.Objects

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Game(

    @PrimaryKey
    var id: Long = 0,

    var score: Int? = null,

    var deviceId: String? = null,

    var playerName: String? = null,

    @LinkingObjects("games")
    val sessioN: RealmResults<Session>? = null

) : RealmObject()
