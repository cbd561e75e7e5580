/*
 * Turns a friend's answer document into a name plus a question-number-to-answer-key map, and
 * rejects documents whose fields are absent or of the wrong type.
 */
package de.dorlazo.knowme.Models

/**
 * A friend's answer document: the name and question number (as text) → answer key.
 */
class GameWrapper(val name: String, val questionAndAnswer: HashMap<String, String>) {

    companion object {

        /**
         * Reads a document as FirestoreHelper.uploadAnswer writes it; null when a field is missing.
         */
        @Suppress("UNCHECKED_CAST")
        fun create(data: Map<String, Any>?): GameWrapper? {
            val name = data?.get("name") as? String ?: return null
            // Generics are erased at runtime, so this cast checks only that the value is a
            // HashMap, not the types of its entries.
            val questionAndAnswer = data["questionAndAnswer"] as? HashMap<String, String> ?: return null
            return GameWrapper(name, questionAndAnswer)
        }
    }
}
