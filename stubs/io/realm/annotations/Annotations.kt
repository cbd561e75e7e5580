// Stand-in for Realm's model annotations (io.realm.annotations); read by the in-memory store in ../Realm.kt.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

@Target(AnnotationTarget.CLASS)
annotation class RealmClass

/** The field holds the objects of its element type whose list field `value` contains this object. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class LinkingObjects(val value: String)
