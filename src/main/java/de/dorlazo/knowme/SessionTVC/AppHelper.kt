package de.dorlazo.knowme.SessionTVC

import de.dorlazo.knowme.Models.AnswerWrapper
import de.dorlazo.knowme.Models.QuestionWrapper

class AppHelper {

    companion object {

        /**
         * One shared instance carries values between screens; they stay until overwritten.
         */
        val shared: AppHelper = AppHelper()
    }

    // QUESTION TVC -> ANSWER VC
    private var currentQuestion: QuestionWrapper? = null
    private var isAlreadySelected: Boolean = false

    // ANSWER VC -> QUESTION TVC
    private var answer: HashMap<String, String> = hashMapOf()
    private var hasDeselected: Boolean = false


    // QUESTION TVC -> QUESTION VC
    var questions: ArrayList<QuestionWrapper> = arrayListOf()
    var isForAnswer: Boolean = false

    // QUESTION VC -> ANSWER VIEW
    var sessionDocId: String = ""
    var token: String = ""
    var lang: String = ""


    // QUESTION VIEW -> SHARE VIEW
    private var selectedAnswers: ArrayList<AnswerWrapper> = arrayListOf()


    /**
     * Each omitted argument resets its field to false or "", so passing only questions clears any
     * session id, language and token set earlier.
     */
    fun setData(questions: ArrayList<QuestionWrapper>,
                isForAnswer: Boolean = false,
                sessionId: String = "",
                lang: String = "",
                token: String = "")
    {
        // The caller's list is kept by reference, not copied, so later changes to it show up here.
        this.questions = questions
        this.isForAnswer = isForAnswer
        sessionDocId = sessionId
        this.lang = lang
        this.token = token
    }


    /**
     * 질문/답변에 대한 WorkLoad 전달용 Getter/Setter
     * (View 간 데이터 전달 시에만 필요한 데이터)
     */
    // QUESTION TVC -> ANSWER VC
    fun setQuestionTVCtoAnswerView(question: QuestionWrapper, isAlreadySelected: Boolean = false) {
        currentQuestion = question
        this.isAlreadySelected = isAlreadySelected
    }
    fun getQuestionTVCtoAnswerView_question() = currentQuestion
    fun getQuestionTVCtoAnswerView_isAlreadySelected() = isAlreadySelected

    // ANSWER VC -> QUESTION TVC
    fun setAnswerViewtoQuestionTVC_answer(answer: HashMap<String, String>, hasDeselected: Boolean = false) {
        // Omitting hasDeselected stores false, so each hand-off must restate it.
        this.answer = answer
        this.hasDeselected = hasDeselected
    }
    fun getAnswerViewtoQuestionTVC_answer() = answer
    fun getAnswerViewtoQuestionTVC_hasDeselected() = hasDeselected

    // QUESTION VIEW -> SHARE VIEW
    fun setQuestionViewtoShareView(selectedAnswers: ArrayList<AnswerWrapper>) {
        this.selectedAnswers = selectedAnswers
    }
    fun getQuestionViewtoShareView_selectedAnswer() = selectedAnswers
}
