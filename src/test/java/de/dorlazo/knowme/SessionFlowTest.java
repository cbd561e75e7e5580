/*
 * Robolectric tests that drive whole user flows across the activities: creating and sharing a
 * session, joining one by code or by link, and rejecting bad codes. The helpers chain screens the
 * way the system would. They take the intent each activity started for a result, build that
 * activity from it, and feed its result code back to the caller. After each step the main looper
 * is idled so asynchronous callbacks have run. Outcomes are checked in the local Realm sessions,
 * in the Firestore documents written and in the visible list rows.
 */
package de.dorlazo.knowme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import de.dorlazo.knowme.DataBase.Objects.Session;
import de.dorlazo.knowme.FirebaseHelper.DynamicLinkHelper;
import de.dorlazo.knowme.FirebaseHelper.FirestoreHelper;
import de.dorlazo.knowme.SessionTVC.AppHelper;
import de.dorlazo.knowme.SessionTVC.QuestionsTVC.AnswerView.AnswerView;
import de.dorlazo.knowme.SessionTVC.QuestionsTVC.QuestionsTVC;
import de.dorlazo.knowme.SessionTVC.QuestionsTVC.ShareView.ShareView;
import de.dorlazo.knowme.SessionTVC.SessionTVC;
import de.dorlazo.knowme.SessionTVC.SettingTVC.AppPreference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static de.dorlazo.knowme.SessionTVCTest.idle;
import static de.dorlazo.knowme.SessionTVCTest.rows;
import static de.dorlazo.knowme.SessionTVCTest.storeSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionFlowTest {

    /**
     * Fails unless the next activity started for a result is the expected screen, then builds that
     * screen from the same intent so its extras reach it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The child must already be finishing. Its recorded result code is delivered to the parent's
     * onActivityResult, with the child's own intent and no data.
     */
    private static void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), null);
    }

    /** Taps a question, then in AnswerView the answer at that grid position, or Deselect. */
    private static void choose(QuestionsTVC questions, int row, int answer) {
        RecyclerView list = questions.findViewById(R.id.sessionview_tableview);
        // rows lays the list out first, because view holders exist only for rows that have been
        // laid out.
        rows(list);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AnswerView answerView = next(questions, AnswerView.class);
        // A negative answer index means Deselect, which removes the stored choice for that
        // question.
        if (answer < 0) {
            shadowOf(answerView).clickMenuItem(R.id.answerview_menu_deselect);
        } else {
            RecyclerView grid = answerView.findViewById(R.id.answerview_recyclerview);
            rows(grid);
            grid.findViewHolderForAdapterPosition(answer).itemView.performClick();
        }
        returnResult(answerView, questions);
    }

    private static ShareView goOn(QuestionsTVC questions, String name) {
        shadowOf(questions).clickMenuItem(R.id.questionstvc_menu_next);
        ShareView share = next(questions, ShareView.class);
        ((EditText) share.findViewById(R.id.shareview_name_tf)).setText(name);
        return share;
    }

    private static Map<String, Object> document(DocumentReference reference) {
        DocumentSnapshot snapshot = reference.get().getResult();
        return snapshot.getData();
    }

    /**
     * Writes a session under a fresh auto id, as another device would have created it, in German
     * and with a known creator token; the id it returns serves as the share code.
     */
    private static String storeRemoteSession(Integer... questions) {
        DocumentReference reference = FirestoreHelper.Companion.getShared().getRef().collection("sessions").document();
        HashMap<String, Object> data = new HashMap<>();
        data.put("questions", new java.util.ArrayList<>(Arrays.asList(questions)));
        data.put("lang", "de");
        data.put("token", "creator-token");
        reference.set(data);
        return reference.getId();
    }

    /**
     * ANDROID_ID is set before the activity starts, so this device id is in place from the first
     * read.
     */
    private static SessionTVC start(Intent intent, String deviceId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        SessionTVC main = Robolectric.buildActivity(SessionTVC.class, intent).setup().get();
        idle();
        return main;
    }

    /**
     * The search bar lives in the options menu. A RoboMenu is filled through onCreateOptionsMenu,
     * and the query is submitted with submit set to true, as pressing enter would.
     */
    private static void search(SessionTVC activity, String code) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.sessiontvc_menu_my_searchbar).getActionView()).setQuery(code, true);
        idle();
    }

    /**
     * Row 0 is answered and then deselected, so only rows 1 and 2 keep their picks. Grid positions
     * 2 and 0 become keys C and A under question numbers 2 and 3, and the server session lists
     * just [2, 3].
     */
    @Test
    public void createSharesASessionWithTheChosenAnswers() {
        SessionTVC main = start(null, "creating-device");
        shadowOf(main).clickMenuItem(R.id.sessiontvc_menu_add_buttonn);
        QuestionsTVC questions = next(main, QuestionsTVC.class);

        choose(questions, 0, 1);
        choose(questions, 2, 0);
        choose(questions, 0, -1);
        choose(questions, 1, 2);
        // Each row reads its question text followed by the chosen answer's text; the deselected
        // first row shows only its question.
        assertEquals(Arrays.asList("What do I like to drink most?",
                "Where would I rather spend a holiday? In a big city",
                "What do I do on a free evening? Read a book",
                "Which pet would I choose?"), rows(questions.findViewById(R.id.sessionview_tableview)));

        // A name made only of spaces leaves the share button disabled, so whitespace does not
        // count as a name.
        ShareView share = goOn(questions, "  ");
        Button button = share.findViewById(R.id.shareview_share_btn);
        assertFalse(button.isEnabled());
        ((EditText) share.findViewById(R.id.shareview_name_tf)).setText("Trip");
        button.performClick();
        idle();

        Session session = Session.Companion.getSessions().get(0);
        assertEquals("Trip", session.getName());
        assertEquals("C", session.getAnswerBy(2).getAnswer());
        assertEquals("A", session.getAnswerBy(3).getAnswer());
        assertEquals(2, session.sortedAnswer().size());
        // The server session keeps the creator's language and push token; the join test shows
        // answerers' notifications carry exactly these.
        Map<String, Object> remote = document(FirestoreHelper.Companion.getShared().getRef().collection("sessions").document(session.getSessionDoc()));
        assertEquals(Arrays.asList(2, 3), remote.get("questions"));
        assertEquals("en", remote.get("lang"));
        assertEquals(AppPreference.Companion.getToken(main), remote.get("token"));

        // Sharing opens a chooser whose text carries both the full link and the plain code, so
        // either one can be used to join.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("https://share.example/?link=") && text.contains("Code: " + session.getSessionDoc()));

        // Leaving asks first; OK closes ShareView, and QuestionsTVC with it.
        share.finish();
        assertFalse(share.isFinishing());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // ShareView's RESULT_OK reaches QuestionsTVC under request code 2, which finishes it.
        returnResult(share, questions);
        assertTrue(questions.isFinishing());
    }

    /**
     * The stored session asks questions 2 and 4. Picking grid positions 0 and 3 stores keys A and
     * D under this device's id, and one notification document carries the creator's token and
     * language together with the answerer's name.
     */
    @Test
    public void joinByCodeSendsTheAnswerAndTellsTheCreator() {
        String code = storeRemoteSession(2, 4);
        SessionTVC main = start(null, "joining-device");
        search(main, code);
        QuestionsTVC questions = next(main, QuestionsTVC.class);
        // isForAnswer is set when a code is found, and the ShareView tap then writes an answer
        // document under the session.
        assertTrue(AppHelper.Companion.getShared().isForAnswer());

        choose(questions, 0, 0);
        choose(questions, 1, 3);
        ShareView share = goOn(questions, "Mia");
        share.findViewById(R.id.shareview_share_btn).performClick();
        idle();

        Map<String, Object> answer = document(FirestoreHelper.Companion.getShared().getRef()
                .collection("sessions").document(code).collection("answer").document("joining-device"));
        assertEquals("Mia", answer.get("name"));
        assertEquals(SessionTVCTest.map("2", "A", "4", "D"), answer.get("questionAndAnswer"));
        boolean told = false;
        // The notification has an auto id, so the collection is scanned for one whose data matches
        // exactly.
        for (DocumentSnapshot notification : FirestoreHelper.Companion.getShared().getRef().collection("notifications").get().getResult()) {
            told |= notification.getData().equals(SessionTVCTest.map("token", "creator-token", "lang", "de", "name", "Mia"));
        }
        assertTrue(told);
        returnResult(share, questions);
        assertTrue(questions.isFinishing());
    }

    /**
     * Neither code has a session document on the server, and one of them is also stored locally;
     * each shows the error toast and starts no screen.
     */
    @Test
    public void unknownOrStoredCodesShowTheErrorToast() {
        storeSession("Mine", "stored-code", 1, "A");
        SessionTVC main = start(null, "some-device");
        for (String code : new String[] {"no-such-session", "stored-code"}) {
            // Resetting the toast record for each code keeps the earlier toast from satisfying the
            // next check.
            ShadowToast.reset();
            search(main, code);
            assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(main).getNextStartedActivity());
        }
    }

    /**
     * The link helper's path is appended to the same host and opened as an ACTION_VIEW intent.
     * SessionTVC takes the session code from it and loads questions 3 and 1, sorted as 1, 3.
     */
    @Test
    public void aSharedLinkOpensThatSessionsQuestions() {
        String code = storeRemoteSession(3, 1);
        String[] link = new String[1];
        DynamicLinkHelper.Companion.getShared().getDynamicLinkForSessionName(code, it -> { link[0] = it; return Unit.INSTANCE; });
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example" + link[0]));
        SessionTVC main = start(intent, "link-device");
        next(main, QuestionsTVC.class);
        assertEquals(code, AppHelper.Companion.getShared().getSessionDocId());
        assertEquals(1, AppHelper.Companion.getShared().getQuestions().get(0).getQuestionNumber());
        assertEquals(3, AppHelper.Companion.getShared().getQuestions().get(1).getQuestionNumber());
    }
}
