// Stand-in for Realm's model and configuration types (io.realm); the store itself is in Realm.kt.
package io.realm

interface RealmModel

abstract class RealmObject : RealmModel

class RealmList<E> : ArrayList<E>()

enum class Sort { ASCENDING, DESCENDING }

class DynamicRealm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class RealmConfiguration private constructor(val name: String, val schemaVersion: Long, val migration: RealmMigration?) {

    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(name: String) = apply { this.name = name }
        /**
         * This accepts any number, where real Realm rejects a negative schema version.
         */
        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }
        fun migration(migration: RealmMigration) = apply { this.migration = migration }
        fun build() = RealmConfiguration(name, schemaVersion, migration)
    }
}
