/*
 * Shared test helpers plus tests of SessionTVC's session list. storeSession writes a session into
 * Realm, rows lays out a RecyclerView and reads each row's texts, and map and idle are reused by
 * the other tests. The tests check list order, how friends' answers become scored games, and that
 * listening stops once the activity is destroyed.
 */
package de.dorlazo.knowme;

import android.content.Context;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dorlazo.knowme.DataBase.Objects.Session;
import de.dorlazo.knowme.DataBase.RealmManager;
import de.dorlazo.knowme.FirebaseHelper.FirestoreHelper;
import de.dorlazo.knowme.Models.AnswerWrapper;
import de.dorlazo.knowme.Models.GameWrapper;
import de.dorlazo.knowme.SessionTVC.AppHelper;
import de.dorlazo.knowme.SessionTVC.QuestionsTVC.QuestionsTVC;
import de.dorlazo.knowme.SessionTVC.SessionTVC;
import de.dorlazo.knowme.SessionTVC.SettingTVC.AppPreference;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTVCTest {

    /**
     * Runs every task queued on the main looper; tests call it after each asynchronous step and
     * before asserting.
     */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Builds a map from alternating keys and values; for example, map("1", "A", "2", "C") gives
     * {1=A, 2=C}. A trailing key without a value throws an ArrayIndexOutOfBoundsException.
     */
    static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A session stored as ShareView stores it after the server write: question number → answer key. */
    static Session storeSession(String name, String sessionDoc, Object... numbersAndKeys) {
        Context context = RuntimeEnvironment.getApplication();
        // Realm is initialised and configured before the first getRealm, so this helper works
        // before any activity has started.
        Realm.Companion.init(context);
        RealmManager.Companion.setConficOnce();
        ArrayList<AnswerWrapper> answers = new ArrayList<>();
        for (int i = 0; i < numbersAndKeys.length; i += 2) {
            // Only the question number and the key matter here; every answer gets the same text.
            answers.add(new AnswerWrapper((Integer) numbersAndKeys[i], map((String) numbersAndKeys[i + 1], "text")));
        }
        Session.Companion.addSession(RealmManager.Companion.getRealm(), answers, name, sessionDoc);
        // The stored session is looked up again by its document id; the result is null when none
        // matches.
        for (Session session : Session.Companion.getSessions()) {
            if (session.getSessionDoc().equals(sessionDoc)) return session;
        }
        return null;
    }

    /** The texts of each row the list shows, one string a row. */
    static List<String> rows(RecyclerView list) {
        // A fixed layout 1080 wide and up to 10000 tall lets every row of a short list be laid
        // out, so each view holder exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 10000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(text(list.findViewHolderForAdapterPosition(i).itemView).trim());
        }
        return rows;
    }

    /**
     * Joins the text of every TextView below the view in child order, each followed by a space;
     * for example, "Ben" and "75%" give "Ben 75% " before trimming.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * Newer sessions are listed first, each followed by its games with the best score first. Ben
     * matches 3 of the 4 stored keys (75%) and Ann matches 1 (25%).
     */
    @Test
    public void startListsSessionsNewestFirstWithPlayersBestFirst() throws Exception {
        Session older = storeSession("Holiday", "doc-older", 1, "A", 2, "B", 3, "C", 4, "D");
        // The pause keeps the two sessions' creation times apart, so their order is fixed.
        Thread.sleep(5);
        storeSession("Party", "doc-newer", 1, "A");

        SessionTVC activity = Robolectric.buildActivity(SessionTVC.class).setup().get();
        idle();
        activity.saveGame(older, new GameWrapper("Ann", map("1", "A", "2", "C")), "device-a");
        activity.saveGame(older, new GameWrapper("Ben", map("1", "A", "2", "B", "3", "C")), "device-b");

        RecyclerView list = activity.findViewById(R.id.sessionview_tableview);
        assertEquals(Arrays.asList("Party", "Holiday", "Ben 75%", "Ann 25%"), rows(list));
        assertFalse(AppPreference.Companion.getToken(activity).isEmpty());

        // The English question set is loaded: adding a session hands it to QuestionsTVC.
        shadowOf(activity).clickMenuItem(R.id.sessiontvc_menu_add_buttonn);
        assertEquals(QuestionsTVC.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, AppHelper.Companion.getShared().getQuestions().size());
        assertEquals("What do I like to drink most?", AppHelper.Companion.getShared().getQuestions().get(0).getQuestion());
    }

    /**
     * A friend's uploaded answer to doc-live becomes one game. One of the two keys matches, giving
     * 50%, and the game keeps the uploading device's id.
     */
    @Test
    public void anArrivingAnswerBecomesOneScoredGame() {
        Session session = storeSession("Live", "doc-live", 1, "A", 2, "B");
        ActivityController<SessionTVC> controller = Robolectric.buildActivity(SessionTVC.class).setup();
        SessionTVC activity = controller.get();
        idle();

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "friend-device");
        ArrayList<AnswerWrapper> answers = new ArrayList<>(Arrays.asList(
                new AnswerWrapper(1, map("A", "text")), new AnswerWrapper(2, map("C", "text"))));
        FirestoreHelper.Companion.getShared().uploadAnswer(activity, answers, "doc-live", "Cleo", ok -> Unit.INSTANCE);
        idle();

        RecyclerView list = activity.findViewById(R.id.sessionview_tableview);
        assertEquals(Arrays.asList("Live", "Cleo 50%"), rows(list));
        assertEquals(1, session.sortedGames().size());
        assertEquals("friend-device", session.sortedGames().get(0).getDeviceId());

        // A new session sets the listeners again, which hand over the stored answer once more.
        storeSession("Next", "doc-next", 1, "A");
        idle();
        // Still one game: a repeated hand-over from the same device adds nothing.
        assertEquals(1, session.sortedGames().size());

        // A destroyed list stops listening; the next start picks up what arrived meanwhile.
        controller.destroy();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "late-device");
        FirestoreHelper.Companion.getShared().uploadAnswer(activity, answers, "doc-live", "Dora", ok -> Unit.INSTANCE);
        idle();
        assertEquals(1, session.sortedGames().size());
        Robolectric.buildActivity(SessionTVC.class).setup();
        idle();
        assertEquals(2, session.sortedGames().size());
    }

    /**
     * Only entries whose number is stored and whose key equals the stored key count. 1→A scores,
     * 2→A is wrong, and 7 and x are unknown, so the score is 1.
     */
    @Test
    public void aGameScoresOnlyAnswersEqualToTheStoredKeys() {
        Session session = storeSession("Score", "doc-score", 1, "A", 2, "B");
        Session empty = storeSession("Empty", "doc-empty");
        SessionTVC activity = Robolectric.buildActivity(SessionTVC.class).setup().get();
        idle();
        // Unknown question, non-numeric key, and a wrong key score nothing.
        activity.saveGame(session, new GameWrapper("Dan", map("1", "A", "2", "A", "7", "A", "x", "B")), "device-d");
        assertEquals(Integer.valueOf(1), session.sortedGames().get(0).getScore());
        // A session without stored answers shows 0%.
        activity.saveGame(empty, new GameWrapper("Eve", map()), "device-e");
        assertTrue(rows(activity.findViewById(R.id.sessionview_tableview)).contains("Eve 0%"));
    }
}
