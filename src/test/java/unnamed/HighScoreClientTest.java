/*
 * Runs HighScoreClient against a ScoreServer on a loopback port: each test sets the game's static
 * race fields, submits the score and its recorded run, then fetches rankings or a ghost run back
 * into Game's static arrays. The one server is shared by the first two tests, which use different
 * circuits so their rankings stay apart.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scoreserver.ScoreServer;

/**
 * HighScoreClient against the score server stand-in, on a free loopback port.
 */
public class HighScoreClientTest {

    private static ScoreServer server;
    private static String url;
    private final HighScoreClient client = new HighScoreClient(null, null);

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ScoreServer();
        // Port 0 lets the system pick a free port; start returns the bound port, which forms the
        // client's base URL.
        url = "http://127.0.0.1:" + server.start(0) + "/ranking";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Sets what the game holds after a time-trial race on the circuit, as submitScore finds it. */
    private static void race(int circuit, String name, int time, short[] frames, byte[] actions) {
        GameRenderer.playerName = name;
        GameRenderer.playerCode = "600123456";
        Game.circuit = circuit;
        Game.raceTime = (short) time;
        Game.tyreType = 2;
        Game.gearbox = 1;
        // The record arrays are 500 long with only the leading entries filled; recordCount tells
        // how many are used.
        Game.recordFrames = new short[500];
        Game.recordActions = new byte[500];
        System.arraycopy(frames, 0, Game.recordFrames, 0, frames.length);
        System.arraycopy(actions, 0, Game.recordActions, 0, actions.length);
        Game.recordCount = (short) frames.length;
    }

    private boolean submit() {
        // Short-circuits, so the run is sent only after the score is accepted.
        return client.sendScore() && client.sendRun();
    }

    @Test
    public void submittedBestTimesAreRankedFastestFirst() {
        System.setProperty("scoreserver.url", url);
        race(4, "ANA", 1900, new short[]{3}, new byte[]{0});
        assertTrue(submit());
        race(4, "BOB", 1700, new short[]{5}, new byte[]{0});
        assertTrue(submit());
        race(5, "CAL", 1500, new short[]{5}, new byte[]{0});
        assertTrue(submit());
        Game.circuit = 4;
        assertTrue(client.fetchScores());
        // CAL's time is on circuit 5, so circuit 4 holds 2 entries, BOB's 1700 ahead of ANA's
        // 1900; columns 3 and 4 hold the tyre type 2 and gearbox 1 that race sets.
        assertEquals(2, Game.onlineScoreCounts[4]);
        assertEquals(2, Game.onlineScoreTotals[4]);
        assertEquals("BOB", Game.onlineScores[4][0][1]);
        assertEquals("1700", Game.onlineScores[4][0][2]);
        assertEquals("2", Game.onlineScores[4][0][3]);
        assertEquals("1", Game.onlineScores[4][0][4]);
        assertEquals("ANA", Game.onlineScores[4][1][1]);
        assertEquals("1900", Game.onlineScores[4][1][2]);
    }

    @Test
    public void aChosenScoreDownloadsItsRunAsTheGhost() {
        System.setProperty("scoreserver.url", url);
        short[] frames = {0, 12, 300, 301};
        byte[] actions = {0, 2, 4, 1};
        race(7, "DEV", 2100, frames, actions);
        assertTrue(submit());
        race(7, "EVA", 2500, new short[]{9}, new byte[]{3});
        assertTrue(submit());
        assertTrue(client.fetchScores());
        // Column 0 of the fastest entry, DEV's 2100, is the score id that picks which run
        // downloads.
        Game.selectedScoreId = Long.parseLong(Game.onlineScores[7][0][0]);
        Game.replayFrames = new short[500];
        Game.replayActions = new byte[500];
        assertTrue(client.requestGhost() && client.receiveGhost());
        // The downloaded run fills the 500-entry replay arrays with the four sent values and zeros
        // after them.
        short[] expectedFrames = new short[500];
        byte[] expectedActions = new byte[500];
        System.arraycopy(frames, 0, expectedFrames, 0, frames.length);
        System.arraycopy(actions, 0, expectedActions, 0, actions.length);
        assertArrayEquals(expectedFrames, Game.replayFrames);
        assertArrayEquals(expectedActions, Game.replayActions);
    }

    @Test
    public void withTheServerStoppedEachCallFails() throws Exception {
        ScoreServer stopped = new ScoreServer();
        // A server started and stopped at once leaves a port nothing listens on, so every call
        // fails.
        System.setProperty("scoreserver.url", "http://127.0.0.1:" + stopped.start(0) + "/ranking");
        stopped.stop();
        race(8, "FAY", 1800, new short[]{1}, new byte[]{0});
        assertFalse(client.sendScore());
        assertFalse(client.sendRun());
        assertFalse(client.fetchScores());
        assertEquals(0, Game.onlineScoreCounts[8]);
        Game.selectedScoreId = 0;
        assertFalse(client.requestGhost());
    }
}
