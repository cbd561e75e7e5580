/*
 * Tests the Realm model rules of Session, Answer and Game: how ids are assigned, how answers and
 * games are looked up through their own session, and when a live sessions query notifies its
 * listener. Sessions are stored with SessionTVCTest.storeSession, and games are added by hand
 * inside a transaction.
 */
package de.dorlazo.knowme;

import de.dorlazo.knowme.DataBase.Objects.Answer;
import de.dorlazo.knowme.DataBase.Objects.Game;
import de.dorlazo.knowme.DataBase.Objects.Session;
import de.dorlazo.knowme.DataBase.RealmManager;

import io.realm.Realm;
import io.realm.RealmResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;

import static de.dorlazo.knowme.SessionTVCTest.storeSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    /**
     * Creates a Game with the next free id and links it to the session. Realm requires both steps
     * to happen between beginTransaction and commitTransaction.
     */
    private static void addGame(Session session, String deviceId, int score) {
        Realm realm = RealmManager.Companion.getRealm();
        realm.beginTransaction();
        Game game = realm.createObject(Game.class, RealmManager.Companion.getNextID(Game.class));
        game.setDeviceId(deviceId);
        game.setScore(score);
        session.getGames().add(game);
        realm.commitTransaction();
    }

    /**
     * Ids continue across sessions. The first session takes id 1 and answers 1 to 3, so the second
     * session gets id 2 and answers 4 and 5.
     */
    @Test
    public void idsCountOnInsideOneTransaction() {
        storeSession("First", "doc-1", 1, "A", 2, "B", 3, "C");
        Session second = storeSession("Second", "doc-2", 1, "D", 4, "A");
        assertEquals(2, second.getId());
        assertEquals(4, second.getAnswerBy(1).getId());
        assertEquals(5, second.getAnswerBy(4).getId());
    }

    /**
     * Lookups stay within the owning session. Question 1 gives C in the second session although
     * the first also has a question 1. A null or absent number gives null. Games sort with the
     * higher score first, and an answer links back to its session.
     */
    @Test
    public void answersAndGamesAreFoundThroughTheirOwnSession() {
        Session first = storeSession("First", "doc-1", 1, "A", 2, "B");
        Session second = storeSession("Second", "doc-2", 1, "C");
        addGame(first, "device-a", 1);
        addGame(first, "device-b", 2);

        assertEquals(2, first.sortedAnswer().size());
        assertEquals("C", second.getAnswerBy(1).getAnswer());
        assertNull(second.getAnswerBy(2));
        assertNull(second.getAnswerBy(null));
        assertEquals("device-b", first.sortedGames().get(0).getDeviceId());
        assertEquals(0, second.sortedGames().size());
        assertFalse(first.isUniqueGameDeviceId("device-a"));
        assertTrue(second.isUniqueGameDeviceId("device-a"));
        Answer answer = second.getAnswerBy(1);
        assertEquals("Second", answer.getSessioN().get(0).getName());
    }

    /**
     * The listener fires once when a new session is stored, but not when a game is added to an
     * existing session.
     */
    @Test
    public void storedSessionsStayLiveAndTellTheirListenerOnCommit() {
        storeSession("First", "doc-1", 1, "A");
        RealmResults<Session> sessions = Session.Companion.getSessions();
        int[] calls = new int[1];
        sessions.addChangeListener(it -> { calls[0]++; return Unit.INSTANCE; });

        storeSession("Second", "doc-2", 1, "A");
        assertEquals(1, calls[0]);
        assertEquals(2, sessions.size());
        addGame(sessions.get(1), "device-a", 1);
        assertEquals(1, calls[0]);
    }
}
