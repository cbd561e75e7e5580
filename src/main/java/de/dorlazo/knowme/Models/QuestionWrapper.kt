/*
 * Checks one Firestore question document and turns it into a numbered question with its answers,
 * or gives null for a document that cannot be shown.
 */
package de.dorlazo.knowme.Models

/**
 * One question of a question set: its number (the Firestore document id), its text and its answers
 * as answer key → answer text.
 */
class QuestionWrapper(val questionNumber: Int, val question: String, val answer: HashMap<String, String>) {

    companion object {

        /**
         * Null when the document id is not a number, or the text or the answers are missing.
         */
        @Suppress("UNCHECKED_CAST")
        fun create(data: Map<String, Any>?, documentId: String): QuestionWrapper? {
            // An id such as "x" fails here, so documents without a number are dropped before any
            // sorting by number.
            val number = documentId.toIntOrNull() ?: return null
            val question = data?.get("question") as? String ?: return null
            val answer = data["answer"] as? HashMap<String, String> ?: return null
            // A question with an empty answer map is rejected as well, since there would be
            // nothing to pick.
            if (answer.isEmpty()) return null
            return QuestionWrapper(number, question, answer)
        }
    }
}
