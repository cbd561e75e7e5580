// Stand-in for Realm (io.realm): an in-memory object store, one per configuration name and app files
// folder. It keeps the app's own model objects and reads their fields by reflection in queries.
package io.realm

import android.content.Context
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType

internal class Store {
    val tables = HashMap<Class<*>, MutableList<Any>>()
    val listeners = ArrayList<() -> Unit>()

    fun table(clazz: Class<*>) = tables.getOrPut(clazz) { ArrayList() }
}

class Realm private constructor(private val store: Store, private val key: String) {

    private var openCount = 0

    fun <E : RealmModel> where(clazz: Class<E>) = RealmQuery(store, clazz)

    fun <E : RealmModel> createObject(clazz: Class<E>, primaryKeyValue: Any): E {
        // Neither an open transaction nor an existing key is checked, so a second object with the
        // same key is simply added; real Realm throws in both cases.
        val obj = clazz.getDeclaredConstructor().newInstance()
        fields(clazz).first { it.isAnnotationPresent(PrimaryKey::class.java) }.set(obj, primaryKeyValue)
        return add(obj)
    }

    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E {
        val primaryKey = fields(obj.javaClass).first { it.isAnnotationPresent(PrimaryKey::class.java) }
        // The passed object itself is stored and returned, rather than the managed copy that real
        // Realm returns.
        store.table(obj.javaClass).removeAll { primaryKey.get(it) == primaryKey.get(obj) }
        return add(obj)
    }

    fun <E : RealmModel> copyFromRealm(obj: E): E {
        // This is a shallow copy: lists and linked objects are shared with the stored object,
        // where real Realm makes a deep, detached copy.
        val copy = obj.javaClass.getDeclaredConstructor().newInstance()
        fields(obj.javaClass).filter { !it.isAnnotationPresent(LinkingObjects::class.java) }.forEach { it.set(copy, it.get(obj)) }
        return copy
    }

    // Objects are live from createObject on, so queries inside the transaction already see them.
    fun beginTransaction() {}

    fun commitTransaction() {
        ArrayList(store.listeners).forEach { it() }
    }

    fun close() {
        if (--openCount == 0) instances.get().remove(key)
    }

    // Fills each @LinkingObjects field with the live list of the objects whose named list holds obj.
    private fun <E : Any> add(obj: E): E {
        for (field in fields(obj.javaClass)) {
            val link = field.getAnnotation(LinkingObjects::class.java) ?: continue
            val source = (field.genericType as ParameterizedType).actualTypeArguments[0] as Class<*>
            val list = fields(source).first { it.name == link.value }
            field.set(obj, RealmResults(store) { store.table(source).filter { (list.get(it) as List<*>).contains(obj) } })
        }
        store.table(obj.javaClass).add(obj)
        return obj
    }

    companion object {
        private var filesDir = ""
        private var configuration = RealmConfiguration.Builder().build()
        private val stores = HashMap<String, Store>()
        private val instances = ThreadLocal.withInitial { HashMap<String, Realm>() }

        fun init(context: Context) {
            filesDir = context.filesDir.path
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            this.configuration = configuration
        }

        // One open instance per thread and store, counted like Realm's own references.
        fun getDefaultInstance(): Realm {
            // This works without init, keying the store on an empty files path, whereas real Realm
            // throws until init has been called.
            val key = filesDir + "/" + configuration.name
            val realm = instances.get().getOrPut(key) { Realm(stores.getOrPut(key) { Store() }, key) }
            realm.openCount++
            return realm
        }

        internal fun fields(clazz: Class<*>): List<Field> =
            generateSequence(clazz) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) }.onEach { it.isAccessible = true }.toList()

        // The values at a dotted path; a list on the way gives the values of each of its elements.
        internal fun values(obj: Any?, path: List<String>): List<Any?> {
            if (obj == null || path.isEmpty()) return listOf(obj)
            val value = fields(obj.javaClass).first { it.name == path[0] }.get(obj)
            return if (value is List<*>) value.flatMap { values(it, path.drop(1)) } else values(value, path.drop(1))
        }
    }
}

class RealmQuery<E : RealmModel> internal constructor(private val store: Store, private val clazz: Class<E>) {

    private val filters = ArrayList<(Any) -> Boolean>()
    private var order: Comparator<E>? = null

    fun equalTo(fieldName: String, value: Any?) = apply {
        filters.add { value in Realm.values(it, fieldName.split('.')) }
    }

    fun sort(fieldName: String, sortOrder: Sort) = apply {
        val ascending = compareBy<E> { Realm.values(it, listOf(fieldName)).first() as Comparable<*>? }
        order = if (sortOrder == Sort.ASCENDING) ascending else ascending.reversed()
    }

    fun findAll() = RealmResults(store) { evaluate() }

    fun findFirst(): E? = evaluate().firstOrNull()

    fun max(fieldName: String): Number? =
        evaluate().mapNotNull { Realm.values(it, listOf(fieldName)).first() as Number? }.maxByOrNull { it.toDouble() }

    @Suppress("UNCHECKED_CAST")
    private fun evaluate(): List<E> {
        val found = store.table(clazz).filter { obj -> filters.all { it(obj) } } as List<E>
        return order?.let { found.sortedWith(it) } ?: found
    }
}

/** A live list: each read runs its query again, so it shows every object stored since it was made. */
class RealmResults<E> internal constructor(private val store: Store, private val query: () -> List<E>) : AbstractList<E>() {

    override val size: Int
        get() = query().size

    override fun get(index: Int): E = query()[index]

    private val changeListeners = ArrayList<() -> Unit>()

    // Called after each commit that changes what the list holds.
    fun addChangeListener(listener: (RealmResults<E>) -> Unit) {
        var last = query()
        val changeListener = {
            val now = query()
            if (now != last) {
                last = now
                listener(this)
            }
        }
        changeListeners.add(changeListener)
        store.listeners.add(changeListener)
    }

    fun removeAllChangeListeners() {
        store.listeners.removeAll(changeListeners)
        changeListeners.clear()
    }
}
