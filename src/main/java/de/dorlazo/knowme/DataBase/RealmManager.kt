/*
 * Central access to the Realm database. setConficOnce installs the default configuration, and
 * after that every read of realm opens the default instance. Helpers compute the next primary key
 * and copy objects in and out. writeModus begins a transaction and save commits it.
 */
package de.dorlazo.knowme.DataBase

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmModel
import io.realm.RealmObject

class RealmManager {

    companion object {

        fun setConficOnce(){
            Realm.setDefaultConfiguration(getRealmConfig())
        }

        fun getRealmConfig(): RealmConfiguration {
            return RealmConfiguration.Builder()
                    .name("model.realm")
                    .schemaVersion(4)
                    .migration(RealmMig())
                    .build()
        }

        /**
         * Each access calls getDefaultInstance, which adds one open reference on the current
         * thread; close releases one.
         */
        val realm: Realm
            get() = Realm.getDefaultInstance()

        // Next free primary key: highest stored id plus one, or 1 when the table is empty
        fun <T : RealmModel> getNextID(realmClass: Class<T>): Long {
            val instance = realm
            val result = instance.where(realmClass).max("id")
            instance.close()
            return (result?.toLong() ?: 0L) + 1L
        }

        fun copyFromRealmOBJ(obj: RealmObject): RealmObject {
            return realm.copyFromRealm(obj)
        }

        fun copyOrUpdateRealmOBJ(obj: RealmObject) {
            realm.copyToRealmOrUpdate(obj)
        }

        fun writeModus() {
            realm.beginTransaction()
        }

        /**
         * Must follow writeModus on the same thread; commits the transaction and then closes one
         * instance reference.
         */
        fun save() {
            realm.commitTransaction()
            close()
        }

        fun close() {
            realm.close()
        }

    }

}
