/*
 * Robolectric tests of FirestoreHelper's question loading and of QuestionWrapper's checks. Each
 * test seeds Firestore documents or uses existing ones. It then starts a load whose callback
 * records the results, and runs the main looper with idle() so the callbacks have fired before
 * anything is asserted. Loading follows the device language, falls back to English, keeps only
 * valid questions and sorts them by number.
 */
package de.dorlazo.knowme;

import android.provider.Settings;

import com.google.firebase.firestore.FirebaseFirestore;

import de.dorlazo.knowme.FirebaseHelper.FirestoreHelper;
import de.dorlazo.knowme.Models.QuestionWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import kotlin.Unit;

import static de.dorlazo.knowme.SessionTVCTest.idle;
import static de.dorlazo.knowme.SessionTVCTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FirestoreHelperTest {

    private final FirestoreHelper helper = FirestoreHelper.Companion.getShared();
    /**
     * One entry per callback run, each holding the question numbers in the order delivered, so
     * tests also check how often a callback fires.
     */
    private final List<List<Integer>> answers = new ArrayList<>();

    /**
     * Returns Unit.INSTANCE because the Kotlin callback type expects a result, even when it is
     * called from Java.
     */
    private Unit collect(List<QuestionWrapper> questions) {
        List<Integer> numbers = new ArrayList<>();
        for (QuestionWrapper question : questions) numbers.add(question.getQuestionNumber());
        answers.add(numbers);
        return Unit.INSTANCE;
    }

    private static HashMap<String, Object> question(String text, HashMap<String, String> answer) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("question", text);
        data.put("answer", answer);
        return data;
    }

    /**
     * Under the fr qualifier the fr set is read. Ids 10, 2 and 1 come back in numeric order as 1,
     * 2, 10 rather than the text order 1, 10, 2. Id x (not a number) and id 3 (empty answers) are
     * dropped.
     */
    @Test
    @Config(qualifiers = "fr")
    public void questionsOfTheDeviceLanguageComeSortedWithoutRejectedEntries() {
        FirebaseFirestore ref = helper.getRef();
        ref.collection("questions").document("fr").set(new HashMap<>());
        for (String id : new String[] {"10", "2", "1"}) {
            ref.collection("questions").document("fr").collection("questions").document(id).set(question("Q" + id, map("A", "Oui")));
        }
        ref.collection("questions").document("fr").collection("questions").document("x").set(question("Qx", map("A", "Oui")));
        ref.collection("questions").document("fr").collection("questions").document("3").set(question("Q3", map()));

        helper.getQuestions(this::collect);
        idle();
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 10)), answers);
    }

    /**
     * Ids 3, 1 and 2 arrive as one sorted list. With 98 and 99 unknown, the whole second request
     * gives one empty list, not just question 1.
     */
    @Test
    public void questionsByIdAnswerOnceSortedOrOnceEmptyForRejectedOnes() {
        helper.setLangCode("en");
        helper.getQuestions(new ArrayList<>(Arrays.asList(3, 1, 2)), this::collect);
        idle();
        helper.getQuestions(new ArrayList<>(Arrays.asList(98, 1, 99)), this::collect);
        idle();
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 3), Arrays.<Integer>asList()), answers);
    }

    /**
     * A session whose answer subcollection already holds this device's ANDROID_ID, and a code with
     * no session document, both hand the callback null questions.
     */
    @Test
    public void aDeviceThatAnsweredOrAMissingSessionGetsNoQuestions() {
        // The device id is read from Settings.Secure, so it is planted there before the lookup.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "answered-device");
        HashMap<String, Object> session = new HashMap<>();
        session.put("questions", new ArrayList<>(Arrays.asList(1)));
        helper.getRef().collection("sessions").document("answered").set(session);
        helper.getRef().collection("sessions").document("answered").collection("answer").document("answered-device").set(new HashMap<>());

        List<Object> results = new ArrayList<>();
        for (String code : new String[] {"answered", "missing"}) {
            helper.getQuestionsFor(RuntimeEnvironment.getApplication(), code, (questions, lang, token) -> {
                results.add(questions);
                return Unit.INSTANCE;
            });
            // Idling inside the loop lets each lookup finish before the next one starts, which
            // keeps the results in code order.
            idle();
        }
        assertEquals(Arrays.asList(null, null), results);
    }

    /**
     * Italian has no set, so the English one is read, while German reads its own. The default
     * Locale decides this even though the language code was set to en.
     */
    @Test
    public void aDeviceLanguageWithoutASetGetsTheEnglishOneAndGermanTheGermanSet() {
        List<String> texts = new ArrayList<>();
        helper.setLangCode("en");
        for (Locale locale : new Locale[] {Locale.ITALIAN, Locale.GERMAN}) {
            Locale.setDefault(locale);
            helper.getQuestions(questions -> {
                texts.add(questions.get(0).getQuestion());
                return Unit.INSTANCE;
            });
            idle();
        }
        assertEquals(Arrays.asList("What do I like to drink most?", "Was trinke ich am liebsten?"), texts);
    }

    /**
     * Each missing piece gives null: a non-numeric id, null text, empty answers or null data. Only
     * the complete document builds a question.
     */
    @Test
    public void aQuestionNeedsANumberATextAndAnswers() {
        assertNull(QuestionWrapper.Companion.create(question("Q", map("A", "a")), "one"));
        assertNull(QuestionWrapper.Companion.create(question(null, map("A", "a")), "1"));
        assertNull(QuestionWrapper.Companion.create(question("Q", map()), "1"));
        assertNull(QuestionWrapper.Companion.create(null, "1"));
        assertEquals("a", QuestionWrapper.Companion.create(question("Q", map("A", "a")), "1").getAnswer().get("A"));
    }
}
