package de.dorlazo.knowme.Models

/**
 * The answer chosen for a question: a map holding the chosen answer key → answer text.
 */
class AnswerWrapper(val questionNumber: Int, val answer: HashMap<String, String>)
