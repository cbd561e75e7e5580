// Stand-in for the Firestore client (com.google.firebase.firestore): an in-memory document store that
// starts with the question sets of questions.tsv beside this file. Results and snapshot events are
// delivered on the main thread, as the real client delivers them.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap
import java.util.UUID

class FirebaseFirestore private constructor() {

    internal val documents = TreeMap<String, Map<String, Any>>()
    internal val listeners = HashMap<String, MutableList<EventListener<QuerySnapshot>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun snapshot(path: String) = DocumentSnapshot(path.substringAfterLast('/'), documents[path])

    internal fun children(collectionPath: String) = documents.keys
        .filter { it.startsWith("$collectionPath/") && !it.substring(collectionPath.length + 1).contains('/') }
        .map { snapshot(it) }

    internal fun deliver(listener: EventListener<QuerySnapshot>, collectionPath: String, changes: List<DocumentChange>) {
        Handler(Looper.getMainLooper()).post {
            if (listeners[collectionPath]?.contains(listener) == true) listener.onEvent(QuerySnapshot(children(collectionPath), changes), null)
        }
    }

    companion object {
        private val firestore by lazy {
            FirebaseFirestore().apply {
                // Each line: language, question number, question text, then one key=text per answer.
                FirebaseFirestore::class.java.getResourceAsStream("questions.tsv")!!.bufferedReader().forEachLine { line ->
                    val cells = line.split('\t')
                    documents["questions/${cells[0]}"] = HashMap()
                    documents["questions/${cells[0]}/questions/${cells[1]}"] = hashMapOf(
                        "question" to cells[2],
                        "answer" to HashMap(cells.drop(3).associate { it.substringBefore('=') to it.substringAfter('=') }))
                }
            }
        }

        fun getInstance() = firestore
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")

    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))

    /**
     * The task is already finished on return, whereas the real client completes it asynchronously.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(firestore.children(path), emptyList()))

    // The documents already there arrive first as ADDED, then each document as it is set, until removed.
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        firestore.listeners.getOrPut(path) { ArrayList() }.add(listener)
        firestore.deliver(listener, path, firestore.children(path).map { DocumentChange(DocumentChange.Type.ADDED, it) })
        return object : ListenerRegistration {
            override fun remove() {
                firestore.listeners[path]?.remove(listener)
            }
        }
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.snapshot(path))

    fun set(data: Map<String, Any>): Task<Void> {
        val type = if (firestore.documents.containsKey(path)) DocumentChange.Type.MODIFIED else DocumentChange.Type.ADDED
        firestore.documents[path] = HashMap(data)
        val collectionPath = path.substringBeforeLast('/')
        firestore.listeners[collectionPath]?.forEach {
            firestore.deliver(it, collectionPath, listOf(DocumentChange(type, firestore.snapshot(path))))
        }
        // This task is also returned already finished and the in-memory write cannot fail, where
        // the real client reports failures through the task.
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any>?) {
    fun exists() = data != null
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>, val documentChanges: List<DocumentChange>) :
    Iterable<DocumentSnapshot> by documents

class DocumentChange internal constructor(val type: Type, val document: DocumentSnapshot) {
    /**
     * There is no REMOVED kind, which the real client also reports, and nothing here deletes
     * documents.
     */
    enum class Type { ADDED, MODIFIED }
}

interface ListenerRegistration {
    fun remove()
}

interface EventListener<T> {
    /**
     * The stub always calls this with a null error, while the real client can pass a
     * FirebaseFirestoreException instead of snapshots.
     */
    fun onEvent(snapshots: T?, error: FirebaseFirestoreException?)
}

class FirebaseFirestoreException(message: String) : Exception(message)
