/*
 * Migration hook that Realm calls on a schema version change; it alters nothing.
 */
package de.dorlazo.knowme.DataBase

import io.realm.DynamicRealm
import io.realm.RealmMigration

class RealmMig : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {

    }
}
